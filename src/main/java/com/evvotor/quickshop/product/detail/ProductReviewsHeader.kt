/*
 * Shows the header above a product's reviews. The constructor inflates its layout into this
 * LinearLayout, and setOverviewText later fills the inflated TextView and loads a fixed drawable
 * into the inflated ImageView through Glide.
 */
package com.evvotor.quickshop.product.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evvotor.quickshop.R

class ProductReviewsHeader @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.product_detail_review_header_layout, this)
    }

    fun setOverviewText(overviewText: String?) {
        findViewById<TextView>(R.id.textView).text = overviewText

        // Glide skips both the memory cache and the disk cache here, so each call decodes the
        // drawable again.
        Glide.with(context)
                .load(R.drawable.graphic_bazzare)
                .apply(RequestOptions().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(findViewById<ImageView>(R.id.imageView))
    }

}
