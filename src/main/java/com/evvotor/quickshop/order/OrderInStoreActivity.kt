/*
 * Shows the in-store ordering QR screen as a modal and picks the fragment to show from the
 * launching intent's extras. The two companion factories build intents that carry either a project
 * id or a message id. getModalFragment checks for the message id first and falls back to the int
 * project id. onCreate raises the screen brightness before the superclass setup runs.
 */
package com.evvotor.quickshop.order

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.evvotor.quickshop.app.ModalAppCompatActivity
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.setScreenBrightnessToMax

class OrderInStoreActivity : ModalAppCompatActivity() {

    companion object {
        private var KEY_PROJECT_IDS = "PROJECT_IDS"
        private var KEY_MESSAGE_ID = "MESSAGE_ID"

        /**
         * The intent carries only the project id, so getModalFragment takes its project branch.
         */
        fun getOrderInStoreActivityIntent(context: Context, projectId: Int): Intent {
            val intent = Intent(context, OrderInStoreActivity::class.java)
            intent.putExtra(KEY_PROJECT_IDS, projectId)

            return intent
        }

        /**
         * getModalFragment checks this key before the project id, so a message id wins if both
         * extras are present.
         */
        fun getOrderInStoreActivityIntentForOffer(context: Context, messageId: String): Intent {
            val intent = Intent(context, OrderInStoreActivity::class.java)
            intent.putExtra(KEY_MESSAGE_ID, messageId)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setScreenBrightnessToMax()

        super.onCreate(savedInstanceState)
    }

    override fun getModalFragment(): Fragment {
        val extras = intent.extras

        // containsKey only tests that the key is present, so a message-id intent takes this branch
        // whatever the stored value is.
        if (extras != null && extras.containsKey(KEY_MESSAGE_ID)) {
            val messageId = intent.getStringExtra(KEY_MESSAGE_ID)

            return OrderInStoreFragment.newInstance(messageId)
        }

        // If neither extra is present, getIntExtra returns -1, so the fragment is created with
        // project id -1.
        return OrderInStoreFragment.newInstance(intent.getIntExtra(KEY_PROJECT_IDS, -1))
    }

    override fun getAnalyticsPageType(): SFScreenType {
        return SFScreenType.SHOP_ONLINE
    }

    override fun getAnalyticsPageName(): String {
        return "InStore Ordering QR Code "
    }
}
