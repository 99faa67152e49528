/*
 * Shows a product section whose header never collapses. The title can come from the sectionTitle
 * attribute, shared with ExpandableProductSection, or from setSectionTitle at run time. Setting it
 * at run time replaces any title from XML.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evvotor.quickshop.R

class FixedProductSection : LinearLayout {

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
		orientation = VERTICAL

		View.inflate(context, R.layout.product_section_fix_header, this)

		// The title attribute comes from the ExpandableProductSection styleable.
		context.theme.obtainStyledAttributes(attrs, R.styleable.ExpandableProductSection, 0, 0).apply {
			if (hasValue(R.styleable.ExpandableProductSection_sectionTitle)) {
				val resourceId = getResourceId(R.styleable.ExpandableProductSection_sectionTitle, 0)
				findViewById<TextView>(R.id.product_section_title).setText(resourceId)
			}
			recycle()
		}

	}

	/**
	 * Sets literal text instead of a string resource.
	 */
	fun setSectionTitle(title: String) {
		findViewById<TextView>(R.id.product_section_title).text = title
	}

}
