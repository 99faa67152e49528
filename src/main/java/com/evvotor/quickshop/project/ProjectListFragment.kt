/*
 * Shows the user's project lists in a RecyclerView and drives create, copy, merge, delete and
 * refresh through background jobs on the Loading job queue. Each action shows a progress indicator
 * and enqueues a job. The matching success or failure event arrives through an EventBus subscriber
 * on the main thread, which hides the progress indicator and then updates the adapter or shows an
 * error. Manage mode starts an action bar through the host's ActionModeInterface and expands a
 * bottom sheet with copy/merge and delete buttons; finishing the action mode hides the sheet again
 * and clears the selection. When the arguments carry a non-empty add-to-project extra, the
 * fragment acts as a chooser: manage mode is blocked, and a positive result from the details
 * screen finishes a ProjectListChoiceActivity host with RESULT_OK.
 */
package com.evvotor.quickshop.project

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.ActionModeInterface
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.showKeyboard
import com.evvotor.quickshop.dialog.hideProgress
import com.evvotor.quickshop.dialog.showError
import com.evvotor.quickshop.dialog.showProgress
import com.evvotor.quickshop.home.MainFragment
import com.evvotor.quickshop.home.MainNavigationInterface
import com.evvotor.quickshop.project.job.CopyProjectJob
import com.evvotor.quickshop.project.job.CreateProjectJob
import com.evvotor.quickshop.project.job.DeleteProjectJob
import com.evvotor.quickshop.project.job.GetProjectListJob
import com.evvotor.quickshop.project.job.MergeProjectJob
import com.evvotor.quickshop.project.view.ManageListsBottomSheet
import com.evvotor.quickshop.project.view.OverlapItemDecoration

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registering as the adapter's listener routes project taps, selection toggles, manage requests
 * and empty-state changes back into this fragment.
 */
class ProjectListFragment : EventBusFragment(), MainFragment, ProjectListAdapter.ProjectListAdapterListener {

    companion object {

        private val TAG = "ProjectList"
    }

    /**
     * Created in setUpRecyclerView during onViewCreated, so every listener and subscriber that
     * touches it must run after the view exists.
     */
    private lateinit var mainAdapter: ProjectListAdapter
    /**
     * Assigned in onAttach and cleared in onDetach; while it is null, manageList cannot start an
     * action bar.
     */
    private var actionModeInterface: ActionModeInterface? = null
    /**
     * Non-null only while manage mode is active; onDestroyActionMode resets it, and manageList and
     * updateActionModeTitle use null to mean "not managing".
     */
    private var actionMode: ActionMode? = null
    /**
     * Loaded in setUpPulseAnimation; its listener swaps the add button's background and restarts
     * the animation while the button still holds it.
     */
    private lateinit var pulseAnimation: Animation
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ManageListsBottomSheet>
    /**
     * True only if the arguments hold a non-empty add-to-project string, so a missing key or ""
     * both give false. Being lazy, the value is fixed on first read in setUpRecyclerView, so
     * projectClicked later removing the extra does not change it.
     */
    private val choosingList : Boolean by lazy {
        val bundle: Bundle? = getArguments()
        bundle != null && bundle.containsKey(ProjectListChoiceActivity.EXTRA_ADD_TO_PROJECT) && !bundle.getString(ProjectListChoiceActivity.EXTRA_ADD_TO_PROJECT).isNullOrEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.project_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Hide the bottom sheet
        bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById<ManageListsBottomSheet>(R.id.bottom_sheet))
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)

        setUpPulseAnimation()

        setUpRecyclerView()

        Log.d(TAG, getArguments()?.getString(ProjectListChoiceActivity.EXTRA_ADD_TO_PROJECT) ?: "")

        //Get row height without scroller active
        val vto: ViewTreeObserver? = view.getViewTreeObserver()
        // The listener fires on every layout pass until the RecyclerView reports a positive
        // measured height, then it removes itself, so the adapter gets that height exactly once.
        vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val height = requireView().findViewById<RecyclerView?>(R.id.main_recyclerview)?.getMeasuredHeight() ?: 0

                if (height > 0) {
                    // The observer is fetched again instead of reusing the earlier one, because a
                    // ViewTreeObserver captured before a layout pass may no longer be alive and
                    // removing from a dead one throws.
                    val vto: ViewTreeObserver? = view.getViewTreeObserver()
                    vto?.removeOnGlobalLayoutListener(this)
                    mainAdapter.setRecyclerHeight(height)
                }
            }
        })

        requireView().findViewById<View>(R.id.add_new_fab).setOnClickListener(View.OnClickListener {
            // Disabling the button stops repeated taps from queueing more CreateProjectJobs;
            // onResume or onCreateProjectFailure enable it again.
            requireView().findViewById<View>(R.id.add_new_fab).setEnabled(false)
            getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(CreateProjectJob())
            showProgress(getString(R.string.project_lists_creating_projects))
        })

        requireView().findViewById<View>(R.id.bottom_sheet_button_left).setOnClickListener(View.OnClickListener {
            val selectedItems = mainAdapter.getSelectedItems()

            // Two or more selected lists open the merge dialog, one opens the copy dialog, and
            // none does nothing. The merge message depends on userRequestingToMerge.
            if (selectedItems.size > 1) {
                showNewListNameDialog(getString(R.string.merge_title), if (getApp().userRequestingToMerge()) getString(R.string.merge_message) else getString(R.string.first_merge_message), getString(R.string.merge_positive))
            } else if (selectedItems.size != 0) {
                showNewListNameDialog(getString(R.string.copy_title), getString(R.string.copy_message), getString(R.string.copy_positive))
            }
        })


        requireView().findViewById<View>(R.id.bottom_sheet_button_right).setOnClickListener(View.OnClickListener {
            AlertDialog.Builder(activity).setTitle(R.string.project_lists_delete_dialog_title)
                    .setMessage(R.string.project_lists_delete_dialog_message)
                    .setPositiveButton(R.string.project_lists_delete_dialog_positive, DialogInterface.OnClickListener {
                        _, _ ->
                            getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(DeleteProjectJob(mainAdapter.getSelectedItems()))
                            showProgress(getString(R.string.project_lists_deleting_project))
                        })
                    .setNegativeButton(R.string.project_lists_delete_dialog_negative, null)
                    .show()
        })
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<View>(R.id.add_new_fab).setEnabled(true)
        // Ending manage mode here clears selections, so returning from another screen never leaves
        // a stale selection behind.
        finishActionMode()
        // Each resume reloads the lists, so changes made in the details screen appear on return.
        refreshProjects()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a ProjectListChoiceActivity host is finished; in any other host the result is
        // passed on to the base class without further action.
        if (requestCode == ProjectListChoiceActivity.REQUEST_PRODUCT_LIST && resultCode == Activity.RESULT_OK && getActivity() is ProjectListChoiceActivity) {
            getActivity()?.setResult(Activity.RESULT_OK)
            getActivity()?.finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun refreshProjects() {
        showProgress(getString(R.string.project_lists_updating_projects))
        getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(GetProjectListJob())
    }

    /**
     * Opens the details screen for the project, passing along the add-to-project extra or "" when
     * absent.
     */
    override fun projectClicked(projectId: Int, isNewList: Boolean) {
        var extra: String? = null

        val bundle: Bundle? = getArguments()

        if (bundle != null) {
            extra = bundle.getString(ProjectListChoiceActivity.EXTRA_ADD_TO_PROJECT)
        }

        Log.d(TAG, extra.toString())

        // The !! throws if the fragment has no activity at this moment.
        startActivityForResult(ProjectDetailsActivity.getProjectDetailsIntent(getActivity()!!, projectId, (if (extra != null) extra else ""), isNewList), ProjectListChoiceActivity.REQUEST_PRODUCT_LIST)

        if (bundle != null) {
            // Removing the extra means only the first project opened receives it; later clicks
            // pass "".
            bundle.remove(ProjectListChoiceActivity.EXTRA_ADD_TO_PROJECT)
        }

        // Passing 0 for both animations turns off the transition into the details screen.
        getActivity()!!.overridePendingTransition(0, 0)
    }

    override fun getTitle( context : Context): String {
        return context.getString(R.string.title_activity_project)
    }

    override fun getSection(): MainNavigationInterface.Section {
        return MainNavigationInterface.Section.Project
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetProjectsSuccess(success: GetProjectListJob.GetProjectListSuccess) {
        hideProgress()

        var models: List<ProjectModel> = success.projectModels
        // An empty result empties the list and shows the empty-state text.
        if (models.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.all_lists_deleted_text).visibility = View.GONE;
            mainAdapter.setItems(models);
            // After new items are set, the list scrolls back to the top.
            requireView().findViewById<RecyclerView>(R.id.main_recyclerview)?.smoothScrollToPosition(0);

        } else {
            mainAdapter.setItems(models);
            requireView().findViewById<TextView>(R.id.all_lists_deleted_text).visibility = View.VISIBLE;
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetProjectsFailure(failure: GetProjectListJob.GetProjectListFailure) {
        hideProgress()
        requireView().findViewById<TextView>(R.id.all_lists_deleted_text).visibility = View.VISIBLE;
        showError(getString(R.string.project_lists_error_loading_projects))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateProjectSuccess(success: CreateProjectJob.CreateProjectSuccess) {
        hideProgress()
        // A newly created project opens at once, flagged as a new list.
        projectClicked(success.model.id, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateProjectFailure(failure: CreateProjectJob.CreateProjectFailure?) {
        // Re-enables the add button disabled by its click, and reloads the lists.
        requireView().findViewById<View>(R.id.add_new_fab).isEnabled = true
        hideProgress()
        showError(getString(R.string.project_lists_error_creating_project))
        refreshProjects()
    }

    private fun onAccepted(listName: String) {
        val selectedItems = mainAdapter.getSelectedItems()
        // A resume while the dialog was open ended manage mode and cleared the selection.
        if (selectedItems.isEmpty()) {
            return
        }

        // A blank name falls back to a numbered temporary name; for example, with a counter of 3
        // the name is formatted with 3 and the counter becomes 4.
        var name = listName

        if (TextUtils.isEmpty(listName)) {
            name = getString(R.string.project_temp_name, getApp().getAndIncrementTemporaryProjectCount())
        }

        // More than one selected items are merged, and exactly one is copied. The selection is
        // read when the user accepts, not when the dialog opened.
        getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(if (selectedItems.size > 1)
            MergeProjectJob(selectedItems, name)
        else
            CopyProjectJob(selectedItems[0], name)
    )

    // The progress text is picked by the same size test as the job, so merge and copy messages
    // match the action taken.
    showProgress(getString(if (selectedItems.size > 1) R.string.project_lists_merging_projects else R.string.project_lists_copying_project));
}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMergeProjectSuccess(success: MergeProjectJob.MergeProjectSuccess) {
        hideProgress()

        // Ending manage mode first clears the selection before the adapter changes.
        finishActionMode()
        // The merged source lists are replaced by the single new list the job returns.
        mainAdapter.removeItems(success.mergedModels)
        mainAdapter.addNewItem(success.newModel)
        TealiumAnalytics.trackEvent("Manage Lists Page", hashMapOf("basicPageType" to "Manage Lists Page", "basicPageName" to "Manage Lists Page", "action" to "merge"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMergeProjectFailure(failure: MergeProjectJob.MergeProjectFailure?) {
        hideProgress()

        showError(getString(R.string.project_lists_error_merging_projects))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCopyProjectSuccess(success: CopyProjectJob.CopyProjectSuccess) {
        hideProgress()

        finishActionMode()
        // A copy leaves the source list in place and only adds the new one.
        mainAdapter.addNewItem(success.newModel)
        TealiumAnalytics.trackEvent("Manage Lists Page", hashMapOf("basicPageType" to "Manage Lists Page", "basicPageName" to "Manage Lists Page", "action" to "copy"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCopyProjectFailure(failure: CopyProjectJob.CopyProjectFailure?) {
        hideProgress()

        showError(getString(R.string.project_lists_error_copying_projects))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteProjectSuccess(success: DeleteProjectJob.DeleteProjectSuccess) {
        hideProgress()

        finishActionMode()
        mainAdapter.removeItems(success.projectModels)
        // Lowers the temporary-name counter by the number of lists deleted.
        getApp().decrementTemporaryProjectCount(success.projectModels.size)
        // Deleting the last list reveals the empty-state text.
        if(mainAdapter.getItemCount() == 0){
            requireView().findViewById<TextView>(R.id.all_lists_deleted_text).visibility = View.VISIBLE;
        }

        TealiumAnalytics.trackEvent("Manage Lists Page", hashMapOf("basicPageType" to "Manage Lists Page", "basicPageName" to "Manage Lists Page", "action" to "delete"))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteProjectFailure(failure: DeleteProjectJob.DeleteProjectFailure?) {
        hideProgress()
        showError(getString(R.string.project_lists_error_deleting_projects))

    }

    override fun recyclerHasItems(hasItems: Boolean) {
        // Called by the adapter whenever its item count goes to or from zero.
        requireView().findViewById<TextView>(R.id.all_lists_deleted_text).visibility = if (hasItems) (View.GONE) else (View.VISIBLE)
    }

    override fun projectToggled() {
        updateActionModeTitle()
        // The bottom sheet count is updated even when no action bar is showing.
        requireView().findViewById<ManageListsBottomSheet>(R.id.bottom_sheet).updateCount(mainAdapter.getSelectedItemCount())
    }


    override fun manageList() {
        // Runs only when not already managing and not in chooser mode, so repeated requests start
        // a single action bar.
        if (actionMode == null && !choosingList) {
            requireView().findViewById<View>(R.id.add_new_fab).visibility = View.GONE
            mainAdapter.setInActionMode(true)
            actionMode = actionModeInterface?.startActionBar(actionModeCallback)
        }
    }

    private fun setUpRecyclerView() {
        // Items added through addNewItem slide up over 500 ms.
        val anim = SlideInUpAnimator(AccelerateDecelerateInterpolator())
        anim.setAddDuration(500)
        mainAdapter = ProjectListAdapter(activity, this)
        mainAdapter.setChoosingList(choosingList)
        Log.d(TAG, choosingList.toString())
        requireView().findViewById<RecyclerView>(R.id.main_recyclerview)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.main_recyclerview)?.setItemAnimator(anim)
        requireView().findViewById<RecyclerView>(R.id.main_recyclerview)?.addItemDecoration(OverlapItemDecoration(activity))
        requireView().findViewById<RecyclerView>(R.id.main_recyclerview)?.setAdapter(mainAdapter)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement ActionModeInterface; otherwise the attach fails with a
            // ClassCastException naming the context.
            actionModeInterface = context as ActionModeInterface
        } catch (castException: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement ActionModeInterface")
        }
    }

    override fun onDetach() {
        actionModeInterface = null
        super.onDetach()
    }

    /**
     * Callback that starts and ends manage mode; the user never sees menu items because none are
     * added.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Sets the title to the current selection count, matches the bottom sheet count to it and
        // expands the sheet.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
            val size: Int = mainAdapter.getSelectedItemCount()
            mode.setTitle(getString(R.string.project_list_action_mode_title, size))
            requireView().findViewById<ManageListsBottomSheet>(R.id.bottom_sheet).updateCount(size)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            TealiumAnalytics.trackEvent("Manage Lists Page", hashMapOf(
                    "basicPageType" to "Manage Lists Page",
                    "basicPageName" to "Manage Lists Page"
            ))
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu?): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        // No action items exist, so no click is consumed.
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        // Called when finishActionMode runs or the user dismisses the bar; it undoes each step of
        // manageList.
        override fun onDestroyActionMode(mode: ActionMode) {
            mainAdapter.setInActionMode(false)
            mainAdapter.clearSelections()

            requireView().findViewById<View>(R.id.add_new_fab).visibility = View.VISIBLE
            requireView().findViewById<ManageListsBottomSheet>(R.id.bottom_sheet).updateCount(0)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

            // Resetting to null lets manageList start a new action bar next time.
            actionMode = null
        }
    }

    private fun setUpPulseAnimation() {
        pulseAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.throb)
        pulseAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation) {
                // While the throb runs, the add button wears the onboarding circle background.
                requireView().findViewById<View>(R.id.add_new_fab).background = ContextCompat.getDrawable(this@ProjectListFragment.activity!!, R.drawable.onboarding_circle)
            }

            override fun onAnimationEnd(anim: Animation) {
                // The animation restarts itself while the button still holds it; once the
                // animation is cleared, the normal fab shape background comes back.
                if (requireView().findViewById<View>(R.id.add_new_fab).animation != null)
                    requireView().findViewById<View>(R.id.add_new_fab).startAnimation(anim)
                else requireView().findViewById<View>(R.id.add_new_fab).background = ContextCompat.getDrawable(this@ProjectListFragment.activity!!, R.drawable.fab_shape)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    private fun updateActionModeTitle() {
        // Without an action bar there is no title to update, so nothing happens.
        if (actionMode != null) {
            val size = mainAdapter.getSelectedItemCount()
            requireView().findViewById<ManageListsBottomSheet>(R.id.bottom_sheet).updateCount(size)
            actionMode?.setTitle(getString(R.string.project_list_action_mode_title, size))
        }
    }

    private fun finishActionMode() {
        // Does nothing outside manage mode; otherwise it triggers onDestroyActionMode.
        actionMode?.finish()
    }

    /**
     * Shows a text prompt for the new list's name; the positive button and the keyboard's Done key
     * both pass the typed text to onAccepted.
     */
    private fun showNewListNameDialog(dialogTitle: String, message: String, positive: String) {
        val input = EditText(activity)
        // Each typed word starts with a capital letter.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        input.imeOptions = EditorInfo.IME_ACTION_DONE

        val dialog = AlertDialog.Builder(activity).setTitle(dialogTitle).setMessage(message)
                .setView(input)
                .setOnCancelListener(null)
                .setPositiveButton(positive) { _, _ -> onAccepted(input.text.toString()) }
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();

        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onAccepted(input.text.toString());
                // Done does not close the dialog on its own, so it is dismissed here.
                dialog.dismiss()
                return@setOnEditorActionListener true
            }
            false
        }

        // The dialog is shown before the margins are set, because the input has layout params only
        // after the dialog has added it to its layout.
        dialog.show()

        // Inset the input by the dialog padding
        val lp = input.layoutParams as ViewGroup.MarginLayoutParams
        lp.setMargins(resources.getDimension(R.dimen.dialog_padding_material).toInt(), 0, resources.getDimension(R.dimen.dialog_padding_material).toInt(), 0)
        input.layoutParams = lp

        // The keyboard is requested 300 ms after the dialog is shown.
        Handler().postDelayed({ input.showKeyboard() }, 300)
    }}
