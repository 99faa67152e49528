package com.evvotor.quickshop.product.detail.job

import com.google.gson.annotations.SerializedName
import com.evvotor.quickshop.R
import java.util.Date

/**
 * Filled by Gson from a reviews, questions or answers response. Results hold reviews, questions or
 * answers; answers to listed questions come in includes, keyed by answer id.
 */
class ReviewResponse {
    @SerializedName("TotalResults")
    val totalResults: Int = 0

    @SerializedName("Results")
    val results: List<ReviewResult> = emptyList()

    @SerializedName("Includes")
    val includes: Includes = Includes()

    /**
     * The included product's average rating, 0 when there is none.
     */
    val averageRating: Float
        get() = includes.products?.values?.firstOrNull()?.reviewStatistics?.averageOverallRating ?: 0f

    /**
     * How many of the included product's reviewers recommend it, 0 when unknown.
     */
    val recommendedCount: Int
        get() = includes.products?.values?.firstOrNull()?.reviewStatistics?.recommendedCount ?: 0

    class Includes {
        @SerializedName("Products")
        val products: Map<String, Product>? = null

        @SerializedName("Answers")
        val answers: Map<String, ReviewResult>? = null
    }

    class Product {
        @SerializedName("ReviewStatistics")
        val reviewStatistics: ReviewStatistics? = null
    }

    class ReviewStatistics {
        @SerializedName("AverageOverallRating")
        val averageOverallRating: Float? = null

        @SerializedName("RecommendedCount")
        val recommendedCount: Int? = null
    }

    /**
     * One review, question or answer; each kind fills its own fields and leaves the others at
     * their defaults.
     */
    class ReviewResult {
        @SerializedName("Id")
        val id: String? = null

        @SerializedName("Rating")
        val rating: Float = 0f

        @SerializedName("Title")
        val title: String? = null

        @SerializedName("ReviewText")
        val reviewText: String? = null

        @SerializedName("IsRecommended")
        val isRecommended: Boolean = false

        @SerializedName("SecondaryRatings")
        val secondaryRatings: Map<String, SecondaryRating>? = null

        @SerializedName("ContextDataValues")
        val contextDataValues: Map<String, ContextDataValue>? = null

        @SerializedName("SubmissionTime")
        val submissionTime: Date? = null

        @SerializedName("UserNickname")
        val userNickname: String? = null

        @SerializedName("UserLocation")
        val userLocation: String? = null

        @SerializedName("QuestionSummary")
        val questionSummary: String? = null

        @SerializedName("QuestionDetails")
        val questionDetails: String? = null

        @SerializedName("AnswerIds")
        val answerIds: List<String> = emptyList()

        @SerializedName("QuestionId")
        val questionId: String? = null

        @SerializedName("AnswerText")
        val answerText: String? = null

        @SerializedName("TotalPositiveFeedbackCount")
        val totalPositiveFeedbackCount: Int = 0

        @SerializedName("TotalFeedbackCount")
        val totalFeedbackCount: Int = 0

        /**
         * From the ReviewerType context value; CUSTOMER when it is missing or unknown.
         */
        val reviewerType: ReviewerType
            get() {
                val value = contextDataValues?.get(REVIEWER_TYPE_KEY)?.value
                return ReviewerType.values().firstOrNull { it.value == value } ?: ReviewerType.CUSTOMER
            }

        fun getSecondaryRatingFor(type: SecondaryRatingType): SecondaryRating? = secondaryRatings?.get(type.key)

        class SecondaryRating {
            @SerializedName("Value")
            val value: Float = 0f
        }

        class ContextDataValue {
            @SerializedName("Value")
            val value: String? = null
        }
    }

    /**
     * Keys of a review's secondary ratings.
     */
    enum class SecondaryRatingType(val key: String) {
        VALUE("Value"),
        FEATURES("Features"),
        PERFORMANCE("Performance"),
        RELIABILITY("Reliability")
    }

    enum class ReviewerType(val value: String?, val titleId: Int) {
        TRADE("Trade", R.string.product_reviews_reviewer_trade),
        DIY("DIY", R.string.product_reviews_reviewer_diy),
        CUSTOMER(null, R.string.product_reviews_reviewer_customer)
    }

    companion object {
        private const val REVIEWER_TYPE_KEY = "ReviewerType"
    }
}
