/*
 * Loads the detailed description of one product in a background job and posts the
 * ProductDetailResponse itself on the event bus, so subscribers receive it by its type. A failed
 * HTTP status is reported to Crashlytics. That case and cancellation both end in a JobErrorEvent
 * without a message.
 */
package com.evvotor.quickshop.product.detail.job

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.base.BaseJob

import retrofit2.Call
import retrofit2.Response

class GetProductDetailJob(private val productId: String) : BaseJob(1) {
    override fun onRun() {
        val call: Call<ProductDetailResponse> = app!!.getRestClient().getApiService().getDetailedProductDescription(productId)
        val response: Response<ProductDetailResponse> = call.execute()
        if (response.isSuccessful) {
            app!!.eventBus.post(response.body()!!)
        } else {
            RestClient.reportCrashlytics(call.request(), response)
            FirebaseCrashlytics.getInstance().recordException(Exception("Get Production Detail Job Failed"))
            app!!.eventBus.post(JobErrorEvent())
        }
    }

    override fun onCancel(cancelReason: Int, t: Throwable?) {
        app!!.eventBus.post(JobErrorEvent())
    }
}
