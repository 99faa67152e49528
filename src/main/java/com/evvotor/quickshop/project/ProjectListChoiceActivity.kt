package com.evvotor.quickshop.project

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import androidx.fragment.app.Fragment
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.ActionModeInterface
import com.evvotor.quickshop.app.ModalAppCompatActivity
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.TealiumAnalytics

class ProjectListChoiceActivity : ModalAppCompatActivity(), ActionModeInterface {

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cancelled by default. Only a result for REQUEST_PRODUCT_LIST turns this into RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        setIcon()
        setTitle(R.string.title_activity_pick_project)

        // Both page type and page name are "Choose a List Page". This differs from the values
        // returned by getAnalyticsPageType and getAnalyticsPageName.
        val map = HashMap<String, String>()
        map["basicPageType"] = "Choose a List Page"
        map["basicPageName"] = "Choose a List Page"
        TealiumAnalytics.trackEvent("Choose a List Page", map)
    }

    /**
     * Gets the modal fragment to be shown
     * @return The modal fragment that needs to be shown
     */
    override fun getModalFragment(): Fragment = ProjectListFragment()

    /**
     * After the first call the extra is gone, so later calls put null under the key.
     */
    override fun getArguments(): Bundle {
        val args = Bundle()
        val productId = intent.getStringExtra(EXTRA_ADD_TO_PROJECT)
        args.putString(EXTRA_ADD_TO_PROJECT, productId)

        // Remove the extra, as the product id has already been taken,
        // so that it is not passed again if the activity is recreated.
        intent.removeExtra(EXTRA_ADD_TO_PROJECT)
        return args
    }

    /**
     * Sets the close icon as the navigation icon of the toolbar.
     */
    private fun setIcon() {
        val toolbar = this.toolbar
        // Without a toolbar no close icon is set and nothing fails.
        toolbar?.setNavigationIcon(R.drawable.ic_close_blue_24dp)
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked, so any return from the product list closes this picker with
        // RESULT_OK.
        if (requestCode == REQUEST_PRODUCT_LIST) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override
    fun startActionBar(mActionModeCallback: ActionMode.Callback): ActionMode {
        return this.toolbar.startActionMode(mActionModeCallback)
    }

    override fun getAnalyticsPageType(): SFScreenType = SFScreenType.SHOPPING_LISTS
    override fun getAnalyticsPageName(): String = "Shopping Lists Page"

    companion object {

        val EXTRA_ADD_TO_PROJECT = "ProjectListChoiceActivity.addToProject"
        /**
         * onActivityResult matches this code to detect the return from the product list.
         */
        val REQUEST_PRODUCT_LIST = 300

        /**
         * @param productId Id of the product to add to a project.
         */
        @JvmStatic fun addToProjectIntent(context: Context, productId: String): Intent {
            val intent = Intent(context, ProjectListChoiceActivity::class.java)
            intent.putExtra(EXTRA_ADD_TO_PROJECT, productId)
            return intent
        }
    }
}
