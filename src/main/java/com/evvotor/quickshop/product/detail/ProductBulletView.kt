package com.evvotor.quickshop.product.detail

import android.content.Context
import android.widget.TextView
import com.evvotor.quickshop.app.spannedText

/**
 * One product bullet point, shown as a bulleted line of text.
 */
class ProductBulletView(context: Context?) : TextView(context) {

    fun fillView(bullet: String) {
        text = "\u2022 ${bullet.trim()}".spannedText
    }
}
