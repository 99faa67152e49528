/*
 * Modal screen without a toolbar that hosts OnlineFragment, is reported to analytics as
 * SHOP_ONLINE, and lets that fragment handle the back key first.
 */
package com.evvotor.quickshop.online

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.evvotor.quickshop.app.ModalAppCompatActivity
import com.evvotor.quickshop.app.SFScreenType

class OnlineActivity : ModalAppCompatActivity() {

    override fun getModalFragment(): Fragment {
        return OnlineFragment()
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun getAnalyticsPageType(): SFScreenType {
        return SFScreenType.SHOP_ONLINE
    }

    /**
     * A false return from the fragment means it did not consume the back press, so default
     * handling runs. A missing fragment, or one of another type, goes straight to default
     * handling.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (fragment != null && fragment is OnlineFragment) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun getAnalyticsPageName(): String {
        return "Shop Online Page"
    }

    companion object {

        /**
         * JvmStatic lets Java callers call this on the class itself without going through
         * Companion.
         */
        @JvmStatic
        fun getOnlineActivityIntent(context: Context): Intent {
            return Intent(context, OnlineActivity::class.java)
        }
    }
}
