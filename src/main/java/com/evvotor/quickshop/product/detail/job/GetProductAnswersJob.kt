/*
 * Runs on the job queue: onRun posts Success with the response on the app's event bus. Since
 * BaseJob cancels on any throwable, a failed call reaches onCancel instead.
 */
package com.evvotor.quickshop.product.detail.job

import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.base.BaseJob

/**
 * Fetches up to 100 of the product's answers in the given sort order.
 */
class GetProductAnswersJob(private val productId: String, private val sort: String) : BaseJob(1) {

    override fun onRun() {
        val response = app.restClient.getAnswers(productId, sort, LIMIT)
        app.eventBus.post(Success(response))
    }

    /**
     * Replaces BaseJob's JobFailed with a JobErrorEvent that carries the throwable's message,
     * which is empty when there is none.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        if (throwable != null) {
            app.eventBus.post(JobErrorEvent(throwable.message))
        } else {
            app.eventBus.post(JobErrorEvent())
        }
    }

    class Success(val qnaResponse: ReviewResponse)

    companion object {
        private const val LIMIT = 100
    }
}
