/*
 * Fetches one store's details from the API by the incoming model's id. On a 200 reply with at
 * least one trade counter, it builds a StoreModel from the first counter, makes it the app's
 * selected store, posts it on the event bus and queues SetSelectedStoreJob on the network queue.
 * No network, an empty result, any other status code or cancellation instead posts
 * GetStoreDetailFailure, so listeners hear either a store or a failure.
 */
package com.evvotor.quickshop.store.jobs

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.store.StoreModel

class GetStoreDetailJob(private val model: StoreModel) : BaseJob(1) {

    override fun onRun() {
        Log.d("StoreList", "GetStoreDetailJob running")
        // Checked before building the request, so an offline device reports Connectivity rather
        // than Other.
        if (!app.isNetworkAvailable) {
            app.eventBus.post(GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Connectivity))
            return
        }

        var call = app.restClient.getApiService().getStoreDetail(model.storeId)
        val response = call.execute()
        // Only status 200 counts as success; any other code, including other 2xx codes, takes the
        // failure branch.
        if (response.code() == 200) {
            val stores = response.body() as StoresFoundResponse
            // A 200 with a null or empty counter list is treated as store not found and is
            // reported without a response object.
            if (stores.tradeCounters != null && stores.tradeCounters.isNotEmpty()) {
                val storeModel = formatStoreResponse(stores)
                // The distance is carried over from the incoming model onto the newly built one.
                storeModel.distance = model.distance
                // The store is selected locally and announced before the server is told;
                // SetSelectedStoreJob's later outcome does not undo this.
                app.selectedStore = storeModel
                app.eventBus.post(storeModel)
                app.getJobManager(JobQueueName.Network).addJobInBackground(SetSelectedStoreJob(storeModel));
            } else {
                RestClient.reportCrashlytics(call.request(), null)
                FirebaseCrashlytics.getInstance().recordException(Exception("Get Store Detail Job Failed: Details not found"))
                app.eventBus.post(GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Other))
            }
        } else {
            RestClient.reportCrashlytics(call.request(), response)
            FirebaseCrashlytics.getInstance().recordException(Exception("Get Store Detail Job Failed"))
            app.eventBus.post(GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Other))
        }
    }

    /**
     * Runs when the job gives up, for example when execute throws, and always reports Other.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(GetStoreDetailFailure(BaseJob.NetworkJobErrorType.Other))
    }

    /**
     * Only the first trade counter is used; any others in the response are ignored.
     */
    private fun formatStoreResponse(storeResponse: StoresFoundResponse): StoreModel {
        return StoreModel(storeResponse.tradeCounters[0]);
    }

    data class GetStoreDetailFailure(val fail: BaseJob.NetworkJobErrorType)
}
