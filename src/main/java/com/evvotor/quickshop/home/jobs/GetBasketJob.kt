/*
 * Fetches the user's basket with a blocking call. A basket that contains products is cached on the
 * application, and a WebBasket event is posted on the event bus. A successful response with no
 * products is reported to Crashlytics and clears the cache.
 */
package com.evvotor.quickshop.home.jobs

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.base.BaseJob
import retrofit2.Call
import retrofit2.Response

class GetBasketJob : BaseJob() {

    /**
     * Event payload. cost comes from total(), and count is the summed item quantity from
     * totalProducts().
     */
    data class WebBasket(val cost: Double, val count: Int, val response: BasketResponse?)

    public override fun onRun() {
        val getBasket: Call<BasketResponse> = app.restClient.loggedInApiService
            .usersBasket
        val response: Response<BasketResponse> = getBasket.execute()
        /**
         * An unsuccessful HTTP response posts nothing and leaves the cached basket as it was.
         */
        if (response.isSuccessful) {
            val basket = response.body()
            if (basket!!.trolley != null && basket.hasProducts()) {
                app.webBasket = basket
                app.eventBus.post(WebBasket(basket.total(), basket.totalProducts(), basket))
            } else {
                RestClient.reportCrashlytics(getBasket.request(), response)
                FirebaseCrashlytics.getInstance().recordException(Exception("Get Basket Job Failed"))
                app.webBasket = null
            }
        }
    }

}
