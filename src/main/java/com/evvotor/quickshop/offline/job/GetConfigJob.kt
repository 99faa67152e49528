/*
 * Background job that fetches the offline config synchronously, stores it on app and posts it on
 * the event bus. A failed response is reported to Crashlytics and posts a JobErrorEvent, the same
 * event that cancellation posts.
 */
package com.evvotor.quickshop.offline.job

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.offline.OfflineConfigResponse

class GetConfigJob : BaseJob(1) {

    override fun onRun() {
        val config = app.restClient.offlineConfigApiService.getConfig()
        // execute blocks the job's thread until the response arrives.
        val response = config.execute()
        if (response.isSuccessful) {
            val configResponse = response.body() as OfflineConfigResponse
            // The config is stored before the post, so it is already held on app when bus
            // subscribers receive the event.
            app.setOfflineJson(configResponse)
            app.eventBus.post(configResponse)
        } else {
            RestClient.reportCrashlytics(config.request(), response)
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("Failed to fetch offline config file"))
            app.eventBus.post(JobErrorEvent())
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(JobErrorEvent())
    }
}
