/*
 * Builds a titled product section whose body sits inside an ExpandableLinearLayout. The title text
 * and whether the section can expand both come from XML attributes. Tapping the title collapses or
 * expands the body and swaps the end icon to match. The one-argument addView and removeAllViews
 * act on the inner holder, so the inflated header stays in place.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.aakira.expandablelayout.ExpandableLinearLayout
import com.evvotor.quickshop.R

class ExpandableProductSection : LinearLayout {

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
		orientation = VERTICAL

		// Inflates directly into this view, so the findViewById calls below find the header,
		// expander and holder.
		View.inflate(context, R.layout.product_section_expandable, this)

		// The title is a string resource, set only when the attribute is present.
		context.theme.obtainStyledAttributes(attrs, R.styleable.ExpandableProductSection, 0, 0).apply {
			if (hasValue(R.styleable.ExpandableProductSection_sectionTitle)) {
				val resourceId = getResourceId(R.styleable.ExpandableProductSection_sectionTitle, 0)
				findViewById<TextView>(R.id.product_section_title).setText(resourceId)
			}
			recycle()
		}


		// The default of true means only an explicit false hides the title.
		context.theme.obtainStyledAttributes(attrs, R.styleable.ExpandableProductSectionIsExpandable, 0, 0).apply {
			if (hasValue(R.styleable.ExpandableProductSectionIsExpandable_sectionExpandable)) {
				val isExpandable = getBoolean(R.styleable.ExpandableProductSectionIsExpandable_sectionExpandable, true)
				if (isExpandable.not()) {
					disableExpander()
				}
			}
			recycle()
		}

		// Starts with the collapse icon, which toggleSpecification shows whenever the expander is
		// expanded.
		findViewById<TextView>(R.id.product_section_title).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_panel_collapse), null)

		findViewById<TextView>(R.id.product_section_title).setOnClickListener(object :OnClickListener {
			override fun onClick(view: View) {
				toggleSpecification()
			}
		})
	}

	/**
	 * Clears only the holder's children. The title and expander stay.
	 */
	override fun removeAllViews() {
		findViewById<LinearLayout>(R.id.product_section_layout_holder).removeAllViews()
	}

	override fun addView(child: View?) {
		findViewById<LinearLayout>(R.id.product_section_layout_holder).addView(child)
	}

	private fun disableExpander() {
		findViewById<TextView>(R.id.product_section_title).visibility = GONE
		findViewById<TextView>(R.id.product_section_title).setOnClickListener(null)
	}

	/**
	 * Passes the call through to the expander's initLayout.
	 */
	fun initLayout() {
		findViewById<ExpandableLinearLayout>(R.id.product_section_expander).initLayout()
	}

	fun hideSectionTitle(toHide: Boolean) {
		findViewById<TextView>(R.id.product_section_title).visibility = if (toHide) GONE else VISIBLE
	}

	/**
	 * Reads the expander's isExpanded to pick the direction. When the body collapses the icon
	 * becomes panel_expand, and when it expands the icon becomes panel_collapse.
	 */
	private fun toggleSpecification() {
		if (findViewById<ExpandableLinearLayout>(R.id.product_section_expander).isExpanded) {
			findViewById<ExpandableLinearLayout>(R.id.product_section_expander).collapse()
			findViewById<TextView>(R.id.product_section_title).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_panel_expand), null)

		} else {
			findViewById<ExpandableLinearLayout>(R.id.product_section_expander).expand()
			findViewById<TextView>(R.id.product_section_title).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_icon_panel_collapse), null)
		}
	}

}
