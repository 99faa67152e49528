package com.evvotor.quickshop.product.detail.job

import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.base.BaseJob

/**
 * Fetches one page of questions with their answers. A paged request posts Success with its offset;
 * otherwise NoLimitSuccess.
 */
class GetProductQnAJob(
        private val productId: String?, private val sort: String, private val paged: Boolean,
        private val limit: Int, private val offset: Int
) : BaseJob(1) {

    override fun onRun() {
        val response = app.restClient.getQnA(productId!!, sort, limit, offset)
        app.eventBus.post(if (paged) Success(response, offset) else NoLimitSuccess(response))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        if (throwable != null) {
            app.eventBus.post(JobErrorEvent(throwable.message))
        } else {
            app.eventBus.post(JobErrorEvent())
        }
    }

    class Success(val qnaResponse: ReviewResponse, val offset: Int)

    class NoLimitSuccess(val qnaResponse: ReviewResponse)

    /**
     * In the order of the sort options shown to the user. MOST_RECENT_ANSWER sorts answers;
     * ANSWERED_QUESTION goes with the HasAnswers filter.
     */
    enum class SortType(val value: String) {
        MOST_RECENT_QUESTION("SubmissionTime:desc"),
        MOST_RECENT_ANSWER("SubmissionTime:desc"),
        OLDEST_QUESTION("SubmissionTime:asc"),
        MOST_ANSWERED_QUESTION("TotalAnswerCount:desc"),
        ANSWERED_QUESTION("LastApprovedAnswerSubmissionTime:desc");

        companion object {
            fun getValueForInt(index: Int): String = values()[index].value
        }
    }
}
