/*
 * Fetches one page of reviews for a product, 20 reviews from offset 0 unless other values are
 * given, and posts them on the event bus together with the requested offset.
 */
package com.evvotor.quickshop.product.detail.job

import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.base.BaseJob

class GetProductReviewsJob @JvmOverloads constructor(
        private val productId: String, private val limit: Int = 20, private val offset: Int = 0
) : BaseJob(1) {

    override fun onRun() {
        val response = app.restClient.getReviews(productId, limit, offset)
        app.eventBus.post(Success(response, offset))
    }

    /**
     * Cancellation posts a JobErrorEvent that carries the throwable's message when there is one.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        if (throwable != null) {
            app.eventBus.post(JobErrorEvent(throwable.message))
        } else {
            app.eventBus.post(JobErrorEvent())
        }
    }

    class Success(val reviewResponse: ReviewResponse, val offset: Int)
}
