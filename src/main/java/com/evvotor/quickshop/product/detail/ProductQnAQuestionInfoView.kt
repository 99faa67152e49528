/*
 * Header for an answer list. It shows when and by whom a question was asked, with the question's
 * optional detail text below. Orientation is set to vertical before inflating, so the inflated
 * children stack.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.evvotor.quickshop.R
import com.evvotor.quickshop.product.detail.job.ReviewResponse.ReviewResult
import java.text.SimpleDateFormat
import java.util.Locale

class ProductQnAQuestionInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        orientation = LinearLayout.VERTICAL
        View.inflate(context, R.layout.product_detail_q_and_a_answer_header_layout, this)
    }

    fun setReviewInfo(review: ReviewResult) {
        val sb = StringBuilder()

        val date = review.submissionTime
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val answerDate = sdf.format(date)

        sb.append(answerDate)

        sb.append(" | ")
        // Same rules as the answer view: a missing nickname skips its " | ", and a missing
        // location leaves the line ending in " | ".
        if (review.userNickname != null) {
            sb.append(review.userNickname).append(" | ")
        }
        if (review.userLocation != null) {
            sb.append(review.userLocation)
        }

        val infoView = findViewById<TextView>(R.id.question_detail_text_view)
        infoView.text = sb.toString()

        // Visibility is set in both branches, so a later call with no details hides text shown by
        // an earlier call.
        if (review.questionDetails != null) {
            val detailView = findViewById<TextView>(R.id.question_detail_text_detail)
            detailView.visibility = View.VISIBLE
            detailView.text = review.questionDetails
        } else {
            val detailView = findViewById<TextView>(R.id.question_detail_text_detail)
            detailView.visibility = View.GONE
        }
    }
}
