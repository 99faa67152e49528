/*
 * Shows one Q&A entry: the question summary, an answer count with an arrow, and an expandable body
 * of child views. fillView fills the text from a ReviewResponse.ReviewResult. Added children go
 * into the inner holder and are also recorded in childList. The body is opened or closed by
 * toggleSpecification, which also moves the arrow, or by toggle, which leaves the arrow alone.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.aakira.expandablelayout.ExpandableRelativeLayout
import com.evvotor.quickshop.R
import com.evvotor.quickshop.product.detail.job.ReviewResponse

import java.util.ArrayList

class ExpandableQnAQuestion : LinearLayout {
	/**
	 * Receives every view passed to the one-argument addView.
	 */
	private var childList: ArrayList<View?> = arrayListOf()

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
		orientation = VERTICAL

		View.inflate(context, R.layout.product_detail_q_and_a_layout, this)

		// Reads the title from the ExpandableProductSection styleable into a product_section_title
		// view in this layout.
		context.theme.obtainStyledAttributes(attrs, R.styleable.ExpandableProductSection, 0, 0).apply {
			if (hasValue(R.styleable.ExpandableProductSection_sectionTitle)) {
				val resourceId = getResourceId(R.styleable.ExpandableProductSection_sectionTitle, 0)
				findViewById<TextView>(R.id.product_section_title).setText(resourceId)
			}
			recycle()
		}

		// The right arrow marks the collapsed state, and toggleSpecification changes it to a down
		// arrow on expand.
		findViewById<TextView>(R.id.product_detail_qna_answer).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_arrow_right_sml), null)
	}

	override fun removeAllViews() {
		findViewById<LinearLayout>(R.id.product_detail_qna_layout_holder).removeAllViews()
	}

	override fun addView(child: View?) {
		findViewById<LinearLayout>(R.id.product_detail_qna_layout_holder).addView(child)
		childList.add(child)
	}

	fun fillView(review: ReviewResponse.ReviewResult) {
		findViewById<TextView>(R.id.product_detail_qna_question).text = review.questionSummary
		// Formats the count from answerIds.size. A result with three answer ids passes 3 to
		// product_qna_answers.
		findViewById<TextView>(R.id.product_detail_qna_answer).text = context.getString(R.string.product_qna_answers, review.answerIds.size)
	}

	fun toggleSpecification() {
		if (findViewById<ExpandableRelativeLayout>(R.id.product_detail_qna_expander).isExpanded) {
			findViewById<ExpandableRelativeLayout>(R.id.product_detail_qna_expander).collapse()

			findViewById<TextView>(R.id.product_detail_qna_answer).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_arrow_right_sml), null)
		} else {
			findViewById<ExpandableRelativeLayout>(R.id.product_detail_qna_expander).expand()

			findViewById<TextView>(R.id.product_detail_qna_answer).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_arrow_down_sml), null)
		}
	}

	/**
	 * Flips the expander without changing the arrow, so the arrow can stop matching the expanded
	 * state.
	 */
	fun toggle() {
		findViewById<ExpandableRelativeLayout>(R.id.product_detail_qna_expander).toggle()
	}

}
