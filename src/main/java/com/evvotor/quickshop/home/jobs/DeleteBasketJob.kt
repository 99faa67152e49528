/*
 * Background job that empties the server basket. It maps every product line's commerceId to the
 * value "0" and sends that map in one blocking call. On success it clears the basket cached on the
 * application. On failure it reports the request and response to Crashlytics and records an
 * exception.
 */
package com.evvotor.quickshop.home.jobs

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.base.BaseJob
import retrofit2.Call
import retrofit2.Response

class DeleteBasketJob(private val basket: BasketResponse) : BaseJob() {
    private val TAG = "Delete"
    public override fun onRun() {
        // With no trolley or no products, the request is sent with an empty map.
        val products: List<BasketResponse.TrolleyResponse.ProductResponse> = basket.trolley?.products ?: ArrayList()
        // associate keeps one entry per key, so duplicate commerceIds collapse into a single
        // entry. A null commerceId becomes a null key.
        val mappedIds = products.associate { p -> Pair(p.commerceId, "0") }
        Log.d(TAG, "mappedIds: $mappedIds")
        val deleteBasket: Call<BasketResponse> = app.restClient.loggedInApiService
            .deleteUsersBasket(mappedIds)
        // execute() blocks the job's thread until the server answers.
        val response: Response<BasketResponse> = deleteBasket.execute()
        if (response.isSuccessful) {
            app.webBasket = null
        } else {
            RestClient.reportCrashlytics(deleteBasket.request(), response)
            FirebaseCrashlytics.getInstance().recordException(Exception("Delete Basket Job Failed"))
        }
        Log.d(TAG, response.toString())
    }

}
