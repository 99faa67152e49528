/*
 * Shows one answer row: the answer text, a "date | nickname | location" line and a helpful count.
 * The layout is inflated into this LinearLayout in init, so fillView can find its child views.
 * Callers fill each row with fillView and call setLast on the final row.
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

class ProductQnAAnswerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        View.inflate(context, R.layout.product_detail_q_and_a_answer_layout, this)
    }

    fun fillView(answer: ReviewResult) {
        val answerText = findViewById<TextView>(R.id.question_detail_qna_answer_text)
        answerText.text = answer.answerText

        val answerBy = findViewById<TextView>(R.id.question_detail_qna_answer_info)
        answerBy.text = setAnswerInfo(answer)

        val answerHelpful = findViewById<TextView>(R.id.question_detail_qna_answer_helpful_rating)
        answerHelpful.text = setHelpfulValue(answer)
    }

    /**
     * For example "05 Mar 2021 | <nickname> | <location>"; a null nickname drops its separator,
     * giving "05 Mar 2021 | <location>", while a null location leaves a trailing " | ".
     */
    private fun setAnswerInfo(answer: ReviewResult): String {
        val sb = StringBuilder()

        val date = answer.submissionTime
        // Month names follow the device locale. A new formatter is made on each call rather than
        // shared, since SimpleDateFormat is not thread-safe.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val answerDate = sdf.format(date)

        sb.append(answerDate)

        sb.append(" | ")
        if (answer.userNickname != null) {
            sb.append(answer.userNickname).append(" | ")
        }
        if (answer.userLocation != null) {
            sb.append(answer.userLocation)
        }

        return sb.toString()
    }

    private fun setHelpfulValue(answer: ReviewResult): String {
        // The positive count comes first and the total second, in the order the placeholder string
        // takes them, e.g. 3 and 5.
        return context.getString(R.string.product_qna_helpful_placeholder,
                answer.totalPositiveFeedbackCount,
                answer.totalFeedbackCount)
    }

    fun setLast() {
        val separator = findViewById<View>(R.id.question_detail_qna_separator)
        // INVISIBLE rather than GONE keeps the separator's space, so the last row keeps the same
        // height as the others.
        separator.visibility = View.INVISIBLE
    }
}
