/*
 * Tells the server which store was picked, sending the store's code as both request arguments.
 * GetStoreDetailJob queues it after the store is selected locally. Success is only logged, and an
 * HTTP failure is reported to Crashlytics and logged without posting any event. No network or
 * cancellation posts GetStoreDetailJob's failure event.
 */
package com.evvotor.quickshop.store.jobs

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.store.StoreModel

class SetSelectedStoreJob(private val store: StoreModel) : BaseJob(1, true) {


    override fun onRun() {
        if (!app.isNetworkAvailable) {
            app.eventBus.post(GetStoreDetailJob.GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Connectivity))
            return
        }

        var call = app.restClient.getApiService().setSelectedStore(store.getCode(), store.getCode());
        var response = call.execute();
        // isSuccessful accepts any 2xx code, unlike the strict 200 check in GetStoreDetailJob.
        if(response.isSuccessful) {
            Log.d("SelectedStore", "success")
        } else {
            RestClient.reportCrashlytics(call.request(), response)
            FirebaseCrashlytics.getInstance().recordException(Exception("Set Selected Store Job Failed"))
            Log.d("SelectedStore", "failure")
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(GetStoreDetailJob.GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Other));
    }
}
