/*
 * Hosts a single ProjectDetailsFragment whose arguments come from the three extras written by
 * getProjectDetailsIntent. onCreate reports RESULT_OK up front, switches the title when a
 * non-blank product id is present, and then gets or adds the fragment. On back press, the fragment
 * saves its project name, and then the activity finishes with a fade-out.
 */
package com.evvotor.quickshop.project

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.base.BaseActivity
import kotlin.properties.Delegates

class ProjectDetailsActivity : BaseActivity() {

    /**
     * Delegates.notNull throws IllegalStateException if read before onCreate assigns it, so
     * onBackPressed depends on onCreate having run.
     */
    private var projectDetailsFragment: ProjectDetailsFragment by Delegates.notNull()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The result is set before anything else, so the caller receives RESULT_OK however the
        // activity closes.
        setResult(Activity.RESULT_OK)

        if (intent.hasExtra(KEY_PRODUCT_ID)) {
            val productId = intent.getStringExtra(KEY_PRODUCT_ID)
            // The default "" from getProjectDetailsIntent keeps the standard title; only an id
            // with non-whitespace characters selects the picked title.
            if (productId.isNotBlank()) {
                setTitle(R.string.title_activity_project_details_picked)
            }
        }
        // When the extras are absent, the project id falls back to 0 and the new-project flag to
        // false.
        projectDetailsFragment = getOrAddOnlyFragment(
            ProjectDetailsFragment::class.java,
            "ProjectDetails",
            ProjectDetailsFragment.getArgs(
                intent.getIntExtra(KEY_PROJECT_ID, 0),
                intent.getStringExtra(KEY_PRODUCT_ID),
                intent.getBooleanExtra(KEY_NEW_PROJECT, false)
            )
        )
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so finish() alone closes the activity after the name
        // is saved.
        projectDetailsFragment.saveProjectName()
        finish()

        // Apply only fade out animation.
        @Suppress("deprecation")
        overridePendingTransition(R.anim.no_change, R.anim.fade_out_animation)
    }

    override fun getAnalyticsPageType(): SFScreenType = SFScreenType.SHOPPING_LIST_DETAIL
    override fun getAnalyticsPageName(): String = "Shopping Lists Check Stock Page"

    companion object {

        val KEY_PROJECT_ID = "PROJECT_ID"
        val KEY_PRODUCT_ID = "PRODUCT_ID"
        val KEY_NEW_PROJECT = "KEY_NEW_PROJECT"

        /**
         * @param newProject The project is just being created by the user.
         */
        @JvmStatic @JvmOverloads fun getProjectDetailsIntent(
            context: Context,
            projectId: Int,
            productId: String = "",
            newProject: Boolean = false
        ): Intent {
            val intent = Intent(context, ProjectDetailsActivity::class.java)
            intent.putExtra(KEY_PROJECT_ID, projectId)
            intent.putExtra(KEY_PRODUCT_ID, productId)
            intent.putExtra(KEY_NEW_PROJECT, newProject)
            return intent
        }
    }
}
