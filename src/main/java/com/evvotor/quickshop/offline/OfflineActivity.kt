/*
 * Shows the maintenance screen: onCreate inflates the maintenance layout, then setupFooterText
 * fills the header and description from app.offlineTextJson when it is set, and styles the footer
 * resource string with spans. Analytics reports the page as the MAINTENANCE screen type with that
 * type's title.
 */
package com.evvotor.quickshop.offline

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity

class OfflineActivity : BaseActivity() {

    override fun getAnalyticsPageType(): SFScreenType = SFScreenType.MAINTENANCE
    override fun getAnalyticsPageName(): String = SFScreenType.MAINTENANCE.title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.maintenance_fragment)
        setupFooterText()
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}
    private fun setupFooterText() {
        // When no offline text is held, the header and description keep whatever text the layout
        // itself gives them.
        val textJson = app.offlineTextJson
        if (textJson != null) {
            findViewById<TextView>(R.id.header_text).text = textJson.heading
            findViewById<TextView>(R.id.description_text).text = textJson.description
        }
        // Both words must appear in the footer string, because indexOf returns -1 otherwise and
        // setSpan throws for a negative start.
        val pleaseIndex = getString(R.string.offline_description_footer).indexOf("please")
        val onlineIndex = getString(R.string.offline_description_footer).indexOf("online")
        val spannable = SpannableStringBuilder(getString(R.string.offline_description_footer))
        // Bold and the blue colour run from "please" to the end of the string, so everything after
        // that word is styled as well.
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            pleaseIndex,
            getString(R.string.offline_description_footer).length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.evvotor_blue)),
            pleaseIndex,
            getString(R.string.offline_description_footer).length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The end is length - 1, so the last character is left without an underline; for a
        // 30-character footer with "online" at index 22, the underline covers indices 22 to 28.
        spannable.setSpan(
            UnderlineSpan(),
            onlineIndex,
            getString(R.string.offline_description_footer).length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.footer_text_view).text = spannable
        findViewById<TextView>(R.id.footer_text_view).setOnClickListener {
            Toast.makeText(
                this@OfflineActivity,
                "Open link",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
