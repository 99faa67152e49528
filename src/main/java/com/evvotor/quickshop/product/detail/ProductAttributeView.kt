/*
 * Displays one name and value row for a product attribute, with a separator below it. fillView
 * trims both strings and converts them with spannedText.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.spannedText

class ProductAttributeView : LinearLayout {

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs, defStyleAttr) {
		inflate(context, R.layout.product_detail_attribute_layout, this)
	}

	fun fillView(name: String, value: String) {
		findViewById<TextView>(R.id.product_attribute_name).text = name.trim().spannedText
		findViewById<TextView>(R.id.product_attribute_value).text = value.trim().spannedText
	}

	/**
	 * The separator stays INVISIBLE rather than GONE, so the last row keeps the same height as the
	 * others.
	 */
	fun setLast() {
		findViewById<View>(R.id.product_attribute_separator).visibility = INVISIBLE
	}

}
