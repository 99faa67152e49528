/*
 * Shows one shopping list (a project) with its products, and lets the user rename it, edit or add
 * rows, check stock at a store, and go on to order in store. User actions queue background jobs on
 * the app's Loading or Network job managers. The @Subscribe handlers get the jobs' results on the
 * main thread and update the adapter, the subtitle total and whether the order bottom sheet is
 * enabled. The project field stays null until a GetProjectSuccess arrives, so renaming, ordering
 * and analytics do nothing before then. Store lookup runs as a chain: no selected store, then
 * location, then FindStoresJob, then NearestStoreByTimeJob, then CheckProductStockJob.
 */
package com.evvotor.quickshop.project

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.hideKeyboard
import com.evvotor.quickshop.app.location.LocationFragment
import com.evvotor.quickshop.app.permissions.PermissionsRational
import com.evvotor.quickshop.app.setVectorDrawableStart
import com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob
import com.evvotor.quickshop.order.OrderInStoreActivity
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.project.job.CheckProductStockJob
import com.evvotor.quickshop.project.job.CreateProductJob
import com.evvotor.quickshop.project.job.DeleteProductJob
import com.evvotor.quickshop.project.job.GetPredictionItemsJob
import com.evvotor.quickshop.project.job.GetProjectJob
import com.evvotor.quickshop.project.job.MergeProductJob
import com.evvotor.quickshop.project.job.UpdateProductJob
import com.evvotor.quickshop.project.job.UpdateProjectJob
import com.evvotor.quickshop.project.view.LineBreakItemDecoration
import com.evvotor.quickshop.project.view.OrderProjectBottomSheet
import com.evvotor.quickshop.project.view.SelectedStoreView
import com.evvotor.quickshop.store.StoreListActivity
import com.evvotor.quickshop.store.StoreModel
import com.evvotor.quickshop.store.locations.FindStoresJob
import com.google.android.gms.location.LocationRequest
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the listener for editable rows, the add row and the not-all-complete dialog, and passes
 * itself to the adapter twice.
 */
class ProjectDetailsFragment : LocationFragment(), EditableProductView.EditLayoutListener,
        AddProductView.AddLayoutListener,
        NotAllCompleteDialogFragment.NotAllCompleteListener {

    private var editingModel: ProductItem? = null

    /**
     * Replaced on each GetProjectSuccess. Every project?.let block below is skipped while it is
     * null.
     */
    private var project: ProjectModel? = null

    /**
     * Set only by the close-icon touch. addEditModeEnabled reads it to keep the banner hidden.
     * onResume shows the banner without checking it.
     */
    private var swipeBannerDismissed: Boolean = false

    /**
     * attachToRoot is false because the fragment's container attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.project_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbarHome = requireView().findViewById<TextView>(R.id.project_details_toolbar_home)
        toolbarHome.setVectorDrawableStart(R.drawable.ic_arrow_back)

        // The close icon goes in the end slot, index 2 of compoundDrawables, which the touch
        // listener below measures.
        val checkStockBanner = requireView().findViewById<TextView>(
                R.id.project_details_check_stock_banner)
        checkStockBanner.setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                ContextCompat.getDrawable(context!!, R.drawable.ic_close_white_15dp),
                null)

        // A non-empty product id means the screen was opened to add a picked product.
        // onGetProjectsSuccess checks the same condition to add it, and onPause removes the key.
        if (arguments!!.containsKey(ProjectDetailsActivity.KEY_PRODUCT_ID) &&
                arguments!!.getString(ProjectDetailsActivity.KEY_PRODUCT_ID).isNullOrEmpty().not()) {
            requireView().findViewById<TextView>(R.id.project_details_toolbar_home).text =
                    getText(R.string.title_activity_project_details_picked)
        }

        // order() returns true only when every row is complete. In the partial case the order
        // screen is opened later from notAllCompleteDialogAccepted instead.
        requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
                .setOrderInStoreOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        project?.let {
                            if (order()) {
                                startActivity(OrderInStoreActivity.getOrderInStoreActivityIntent(context!!,
                                        it.id))
                            }
                        }
                    }
                })

        // The store list is opened for a result. onActivityResult re-runs the stock check for this
        // request code whatever the result code is.
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setChangeStoreOnClickListener {
                    val intent = StoreListActivity.getStoreListActivityIntent(requireContext(), true)
                    startActivityForResult(intent, PICK_STORE_REQUEST)
                }

        // Returning false lets any other touch on the banner go on to the view's normal handling.
        checkStockBanner.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (v is TextView && event.action == MotionEvent.ACTION_DOWN) {
                    // A touch on the trailing close icon dismisses the banner
                    if (event.rawX >= (v.right - v.compoundDrawables[2]
                                    .bounds.width() - v.paddingEnd)) {
                        swipeBannerDismissed = true
                        v.visibility = View.GONE

                        return true
                    }
                }
                return false
            }
        })

        // This first reads the lazy adapter, so the adapter is built here from the fragment
        // arguments.
        setUpRecycler()

        // Pulling down re-checks stock through the store fallback chain in refreshStock().
        requireView().findViewById<SwipeRefreshLayout>(R.id.project_details_check_stock)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        refreshStock()
                    }
                })

        val toolbarHomeTextView = requireView().findViewById<TextView>(
                R.id.project_details_toolbar_home)
        toolbarHomeTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goBack()
            }
        })

        // Done commits every row before it leaves edit mode. findViewHolderForLayoutPosition
        // returns null for rows not laid out, so the safe casts skip off-screen rows.
        val doneButton = requireView().findViewById<TextView>(R.id.project_details_done_button)
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Product rows occupy positions 0 to size-1. The add-product row sits at position
                // listItems.size, which is the one handled next.
                adapter.listItems.forEachIndexed { index, _ ->
                    (requireView().findViewById<RecyclerView>(R.id.product_recyclerview)
                            ?.findViewHolderForLayoutPosition(index) as? EditableProductView)?.updateProduct()
                }

                (requireView().findViewById<RecyclerView>(R.id.product_recyclerview)
                        ?.findViewHolderForLayoutPosition(adapter.listItems.size) as? AddProductView)
                        ?.addProduct()

                // Moving focus to focus_thief makes any row or title EditText lose focus.
                requireView().findViewById<View>(R.id.focus_thief).requestFocus()
                // No row stays selected.
                adapter.selectedPosition = RecyclerView.NO_POSITION
                adapter.notifyDataSetChanged()

                addEditModeEnabled(false)

                saveProjectName()

                // Runs the same reset again 500 ms later, after addEditModeEnabled's own 100 ms
                // delayed focus change has run, unless the view is gone by then.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        view?.findViewById<View>(R.id.focus_thief)?.requestFocus()
                        adapter.selectedPosition = RecyclerView.NO_POSITION
                        adapter.notifyDataSetChanged()
                    }

                }, 500)
            }

        })

        // Focusing the title is what enters edit mode. The Done button, the back arrow or a row
        // selection leaves it.
        requireView().findViewById<EditText>(R.id.project_details_project_title)
                .onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    addEditModeEnabled(true)
                }
            }
        }

        requireView().findViewById<EditText>(R.id.project_details_project_title)
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // Unlike the back-key path and saveProjectName, this sends the trimmed
                        // title without checking that it is empty.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            v!!.hideKeyboard()
                            v.clearFocus()

                            project?.let {
                                getApp().getJobManager(JobQueueName.Loading).addJobInBackground(
                                        UpdateProjectJob(it, v.text.toString().trim()))
                            }
                            return true
                        }
                        return false
                    }
                })

        requireView().findViewById<EditText>(R.id.project_details_project_title)
                .setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        // The back key is consumed only when the title is non-empty. With an empty
                        // title, back falls through to the default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            val editText = v as EditText
                            editText.hideKeyboard()
                            v.clearFocus()

                            if (editText.text.toString().trim().isNotEmpty()) {
                                project?.let {
                                    getApp().getJobManager(JobQueueName.Loading).addJobInBackground(
                                            UpdateProjectJob(it, editText.text.toString().trim()))
                                }
                                return true
                            }
                        }
                        return false
                    }
                })


    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning to the screen reloads the project. getInt yields
        // 0 if the project id is missing.
        getApp().getJobManager(JobQueueName.Loading).addJobInBackground(GetProjectJob(arguments!!.getInt(
                ProjectDetailsActivity.KEY_PROJECT_ID)))

        // Prediction items are requested here, but none of the handlers shown here receive their
        // result.
        getApp().getJobManager(JobQueueName.Loading).addJobInBackground(GetPredictionItemsJob())
    }

    override fun onResume() {
        super.onResume()
        // The banner is shown again on every resume, even if it was closed or hidden by an earlier
        // stock check.
        requireView().findViewById<TextView>(R.id.project_details_check_stock_banner).visibility =
                View.VISIBLE

        restartIfLocationNotFound()
    }

    override fun onPause() {
        // Removing the product id stops the reload from onStart from adding the picked product a
        // second time after the user returns.
        if (arguments!!.containsKey(ProjectDetailsActivity.KEY_PRODUCT_ID)) {
            arguments!!.remove(ProjectDetailsActivity.KEY_PRODUCT_ID)
        }
        super.onPause()
    }

    /**
     * Called from Done and from goBack. An empty trimmed title is never sent, so the stored name
     * stays unchanged.
     */
    fun saveProjectName() {
        project?.let {
            val updatedName = requireView().findViewById<EditText>(
                    R.id.project_details_project_title).text.toString().trim()
            if (updatedName.length > 0) {
                getApp().getJobManager(JobQueueName.Loading).addJobInBackground(
                        UpdateProjectJob(it, updatedName))
            }
        }
    }

    /**
     * A store-search error and an empty result both end with the banner in its location-not-found
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.FindError) {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.LocationNotFound)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.NoResults) {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.LocationNotFound)
    }

    @SuppressLint("MissingPermission")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.StoresFound) {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.FindingNearestStores)

        val findNearestStoreListener = { location: Location? ->
            getApp().getJobManager(JobQueueName.Network).addJobInBackground(NearestStoreByTimeJob(
                    location,
                    findStoresResult.stores))
        }

        getLastLocation(findNearestStoreListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNearestStoreFound(nearestStoreResult: NearestStoreByTimeJob.NearestStoreByTime) {
        val store: StoreModel = nearestStoreResult.store
        refreshStock(store)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Always re-checks, even when the user cancelled the store list. refreshStock() then
        // re-reads the app's selected store.
        if (requestCode == PICK_STORE_REQUEST) {
            refreshStock()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCheckProductSuccess(success: CheckProductStockJob.CheckStockSuccess) {
        requireView().findViewById<TextView>(R.id.project_details_check_stock_banner).visibility =
                View.GONE

        requireView().findViewById<SwipeRefreshLayout>(R.id.project_details_check_stock)
                .isRefreshing = false

        requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
                .enableBottomSheet(adapter.listItems.count { it.isProductComplete() } > 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetProjectsSuccess(success: GetProjectJob.GetProjectSuccess) {
        project = success.projectModel

        // The adapter read the new-project flag when it was built, so only later readers of the
        // arguments miss this flag.
        arguments!!.remove(ProjectDetailsActivity.KEY_NEW_PROJECT)

        project?.let {
            requireView().findViewById<EditText>(R.id.project_details_project_title).setText(it.name)
            // The plural form is chosen by total quantity, not by row count. Three rows with
            // quantities 2, 1 and 3 give 6.
            requireView().findViewById<TextView>(R.id.project_details_project_subtitle).text = resources.getQuantityString(
                    R.plurals.product_list_size,
                    it.totalProductQuantity,
                    it.totalProductQuantity)

            adapter.setItems(it.products)

            // Adds the product the screen was opened with. The key stays until onPause, so a
            // reload before then would repeat this step.
            if (arguments!!.containsKey(ProjectDetailsActivity.KEY_PRODUCT_ID) &&
                    arguments!!.getString(ProjectDetailsActivity.KEY_PRODUCT_ID).isNullOrEmpty()
                            .not()) {

                val skuCode = arguments!!.getString(ProjectDetailsActivity.KEY_PRODUCT_ID) ?: "0"
                Log.d(TAG, skuCode)
                // Matches on sku. If the sku is already in the list with quantity 2, it becomes 3
                // and an update is sent. Otherwise the product is created with quantity "1".
                val product = it.products.firstOrNull { productItem -> productItem.sku == skuCode }

                if (product != null) {
                    product.quantity++
                    getApp().getJobManager(JobQueueName.Loading).addJobInBackground(
                            UpdateProductJob(product))
                } else {
                    getApp().getJobManager(JobQueueName.Loading).addJobInBackground(CreateProductJob(
                            it.id,
                            skuCode,
                            "1"))
                }
            }

            // Here enablement comes from the server model's completed count. The other handlers
            // count isProductComplete() on the adapter rows instead.
            requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
                    .enableBottomSheet(it.completedProductCount > 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetProjectsFailure(failure: GetProjectJob.GetProjectFailure) {
        createErrorDialog(R.string.project_details_error_getting_project)
        requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet).enableBottomSheet(
                false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateProductSuccess(success: CreateProductJob.CreateProductSuccess) {
        val item = success.product

        val position: Int

        // The contains check uses ProductItem equality. A product that is already listed is
        // refreshed in place instead of appended.
        if (adapter.listItems.contains(item)) {
            adapter.updateItem(item)
            position = adapter.listItems.indexOf(item)
            Log.d(TAG, "Product exists $item")
        } else {
            // The new item goes in at index size, just before the add row. With 3 rows it lands at
            // 3, and position becomes 4, the add row, so scrolling brings the input row into view.
            val size = adapter.listItems.size
            adapter.incrementSelectedPosition()
            adapter.addItem(item, size)
            position = size + 1
            Log.d(TAG, "New Product $item")
        }

        // The total is recomputed from all adapter rows after the change. For example, quantities
        // 1, 4 and 2 show 7.
        var total = 0
        adapter.listItems.forEach {
            total += it.quantity
        }

        requireView().findViewById<TextView>(R.id.project_details_project_subtitle).text = resources.getQuantityString(
                R.plurals.product_list_size,
                total,
                total)

        val bottomSheet = requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
        bottomSheet.enableBottomSheet(adapter.listItems.any { it.isProductComplete() })

        requireView().findViewById<RecyclerView>(R.id.product_recyclerview)
                .scrollToPosition(position)


        project?.let {
            TealiumAnalytics.sendListItemAddedOrEdited(it, item, true)
        }

        // Selects the last adapter row, the add row after the products, so the user can type the
        // next product straight away.
        adapter.setSelectedPositionAndRefresh(adapter.itemCount - 1, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCreateProductFailure(failure: CreateProductJob.CreateProductFailure) {
        createErrorDialog(R.string.project_details_error_creating_product)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProductSuccess(success: UpdateProductJob.UpdateProductSuccess) {
        val item = success.product

        var total = 0
        adapter.listItems.forEach {
            total += it.quantity
        }

        requireView().findViewById<TextView>(R.id.project_details_project_subtitle).text = resources.getQuantityString(
                R.plurals.product_list_size,
                total,
                total)

        val bottomSheet = requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
        bottomSheet.enableBottomSheet(adapter.listItems.any { it.isProductComplete() })

        project?.let {
            TealiumAnalytics.sendListItemAddedOrEdited(it, item, false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProductFailure(failure: UpdateProductJob.UpdateProductFailure) {
        createErrorDialog(R.string.project_details_error_updating_product)
        // Puts the failed product back into the adapter, using the copy carried by the failure
        // event.
        adapter.updateItem(failure.product)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMergeProductSuccess(success: MergeProductJob.MergeProductSuccess) {
        val item = success.mergedProduct
        // mergeItem receives both the merged product and the one to delete, so both the list and
        // the total reflect the merge.
        adapter.mergeItem(item, success.deleteProduct)

        var total = 0
        adapter.listItems.forEach {
            total += it.quantity
        }

        requireView().findViewById<TextView>(R.id.project_details_project_subtitle).text = resources.getQuantityString(
                R.plurals.product_list_size,
                total,
                total)

        val bottomSheet = requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet)
        bottomSheet.enableBottomSheet(adapter.listItems.any { it.isProductComplete() })

        project?.let {
            TealiumAnalytics.sendListItemAddedOrEdited(it, item, false)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMergeProductFailure(failure: MergeProductJob.MergeProductFailure) {
        createErrorDialog(R.string.project_details_error_merging_product)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProjectSuccess(success: UpdateProjectJob.UpdateProjectSuccess) {
        Log.d(TAG, "Update project success")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProjectFailure(failure: UpdateProjectJob.UpdateProjectFailure) {
        Log.d(TAG, "Update project failure")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteProductSuccess(success: DeleteProductJob.DeleteProductSuccess) {
        // Ordering is disabled only when the list becomes empty. Otherwise the bottom sheet keeps
        // its current state.
        adapter.removeItem(success.product)

        var total = 0
        adapter.listItems.forEach {
            total += it.quantity
        }

        requireView().findViewById<TextView>(R.id.project_details_project_subtitle).text = resources.getQuantityString(
                R.plurals.product_list_size,
                total,
                total)

        if (adapter.listItems.isEmpty()) {
            requireView().findViewById<OrderProjectBottomSheet>(R.id.bottom_sheet).enableBottomSheet(
                    false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteProductFailure(failure: DeleteProductJob.DeleteProductFailure) {
        createErrorDialog(R.string.project_details_error_deleting_product)
    }

    /**
     * Shows the app's selected store in the banner. Only when there is none does the location
     * lookup start, which leads to the nearest-store chain.
     */
    private fun restartIfLocationNotFound() {
        val store = getApp().selectedStore

        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setStore(store, true)

        if (store == null) {
            startLocationUpdates()
        }
    }

    /**
     * Chooses a store in this order: the app's selected store, then the store already shown in the
     * banner. If neither exists, the spinner stops and a location lookup starts.
     */
    private fun refreshStock() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.project_details_check_stock)
                .isRefreshing = true

        var refreshStore: StoreModel? = getApp()?.selectedStore
        if (refreshStore == null) {
            refreshStore = requireView().findViewById<SelectedStoreView>(
                    R.id.project_details_selected_store_banner)
                    ?.store
        } else {
            requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                    .setStore(refreshStore, true)
        }
        if (refreshStore == null) {
            startLocationUpdates()
            requireView().findViewById<SwipeRefreshLayout>(R.id.project_details_check_stock)
                    .isRefreshing = false
            return
        }

        refreshStock(refreshStore)
    }

    private fun refreshStock(store: StoreModel) {
        // The ArrayList copy holds the same ProductItem objects. The checking status and the zero
        // stock below therefore also apply to the rows the adapter shows.
        val items = ArrayList<ProductItem>(adapter.listItems)

        items.forEach {
            it.setStockStatus(ProductItem.StockStatus.Checking)
            it.stock = 0
        }

        getApp().getJobManager(JobQueueName.Network).addJobInBackground(CheckProductStockJob(items,
                store))

        project?.let {
            TealiumAnalytics.sendStockCheck(it, store)
        }
    }

    private fun goBack() {
        // The title is saved before leaving, so a rename the user never confirmed is still sent.
        saveProjectName()
        activity?.onBackPressed()
    }

    /**
     * With no complete rows (including an empty list), a dialog is shown and false is returned.
     * With some rows complete, the not-all-complete dialog opens and false is returned. Only when
     * every row is complete is true returned. For example, 3 of 5 complete opens the
     * not-all-complete dialog.
     */
    private fun order(): Boolean {
        val numberComplete = adapter.listItems.count { it.isProductComplete() }
        Log.d(TAG, "completed count: $numberComplete")
        if (numberComplete == 0) {
            createNoCompletedItemsDialog()
        } else if (numberComplete != adapter.listItems.size) {
            val fragment = NotAllCompleteDialogFragment.newInstance(false)
            // Setting this fragment as the target lets the dialog call back
            // notAllCompleteDialogAccepted or notAllCompleteDialogDeclined.
            fragment.setTargetFragment(this, 1)
            fragment.show(parentFragmentManager, "")
            return false
        } else {
            return true
        }
        return false
    }

    private fun createNoCompletedItemsDialog() {
        // Cannot be cancelled, so only the button closes it. The button's listener is empty
        // because clicking an AlertDialog button already dismisses it.
        AlertDialog.Builder(activity).setTitle(getString(R.string.none_complete_title)).setMessage(
                getString(R.string.none_complete_message)).setCancelable(false).setPositiveButton(
                getString(R.string.none_compelte_acknowledge),
                DialogInterface.OnClickListener { dialog, which ->
                }).show()
    }

    private fun createErrorDialog(messageid: Int) {
        // Every error reuses the none-complete title and shows only the given message resource.
        AlertDialog.Builder(activity).setTitle(getString(R.string.none_complete_title)).setMessage(
                messageid).setCancelable(false).setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which ->
                }).show()
    }

    private fun setUpRecycler() {
        requireView().findViewById<RecyclerView>(R.id.product_recyclerview).addItemDecoration(
                LineBreakItemDecoration(requireContext(), R.drawable.line_break_dark))

        requireView().findViewById<RecyclerView>(R.id.product_recyclerview).adapter = adapter
    }

    /**
     * Commits the row that was selected before, whether it is an edit row or the add row, before
     * selection moves, so switching rows does not lose typed changes.
     */
    override fun onItemSelected(selectedPosition: Int, enableEditMode: Boolean) {
        val previousSelection = adapter.selectedPosition
        if (previousSelection != RecyclerView.NO_POSITION) {
            val viewHolderForLayoutPosition = requireView().findViewById<RecyclerView>(
                    R.id.product_recyclerview)
                    ?.findViewHolderForLayoutPosition(previousSelection)
            if (viewHolderForLayoutPosition is EditableProductView) {
                viewHolderForLayoutPosition.updateProduct()
            } else if (viewHolderForLayoutPosition is AddProductView) {
                viewHolderForLayoutPosition.addProduct()
            }
        }

        adapter.setSelectedPositionAndRefresh(selectedPosition)

        addEditModeEnabled(enableEditMode)
    }

    /**
     * Despite its name, this turns edit mode off and records the model being edited.
     */
    override fun editModeEnabled(model: ProductItem) {
        editingModel = model
        addEditModeEnabled(false)
    }

    /**
     * Editing hides the toolbar, store banner, bottom sheet and stock banner, and shows Done.
     * Leaving edit mode reverses this. The stock banner stays hidden if the user closed it.
     */
    internal fun addEditModeEnabled(enable: Boolean) {
        requireView().findViewById<TextView>(
                R.id.project_details_check_stock_banner)?.visibility =
                if (enable || swipeBannerDismissed)
                    View.GONE
                else
                    View.VISIBLE

        // Pull-to-refresh is turned off while editing, so a swipe cannot start a stock check
        // mid-edit.
        requireView().findViewById<SwipeRefreshLayout>(R.id.project_details_check_stock)?.isEnabled = !enable

        requireView().findViewById<TextView>(R.id.project_details_done_button).visibility =
                if (enable) View.VISIBLE else View.GONE

        requireView().findViewById<ViewGroup>(
                R.id.project_details_selected_store_banner).visibility =
                if (enable) View.GONE else View.VISIBLE

        requireView().findViewById<Toolbar>(
                R.id.project_details_toolbar).visibility = if (enable) View.GONE else View.VISIBLE

        requireView().findViewById<ViewGroup>(R.id.bottom_sheet).visibility =
                if (enable) View.GONE else View.VISIBLE

        if (!enable) {
            // The title layout takes focus so the title and row EditTexts let go of it.
            requireView().findViewById<TextView>(
                    R.id.project_details_project_subtitle).clearFocus()
            requireView().findViewById<RelativeLayout>(
                    R.id.project_details_title_layout).requestFocus()
        }

        // The state and adjust flags sit in separate bit fields, so OR keeps both. Editing uses
        // ADJUST_RESIZE so the list shrinks above the keyboard, and ADJUST_NOTHING otherwise.
        var softInput = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        softInput = softInput or
                if (enable)
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                else
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING

        activity?.window?.setSoftInputMode(softInput)

        if (!enable) {
            // The keyboard is hidden or shown 100 ms later, after the focus changes above have
            // been posted, unless the screen is gone by then. currentFocus may be null, and then a
            // null token is passed.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    activity?.window?.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    val inputMethodManager = activity?.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    val viewToHide = activity?.window?.currentFocus
                    inputMethodManager?.hideSoftInputFromWindow(viewToHide?.windowToken, 0)

                    view?.findViewById<View>(R.id.focus_thief)?.requestFocus()
                }

            }, 100)

        } else {
            // When entering edit mode, the keyboard is requested after 100 ms for whichever view
            // then has focus.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val inputMethodManager = activity?.getSystemService(
                            Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    val viewToHide = activity?.window?.currentFocus
                    inputMethodManager?.showSoftInput(viewToHide, 0)
                }

            }, 100)
        }

    }

    /**
     * Opens the order screen for the loaded project whatever isCheckStock holds. Nothing happens
     * if no project has loaded.
     */
    override fun notAllCompleteDialogAccepted(isCheckStock: Boolean) {
        project?.let {
            startActivity(OrderInStoreActivity.getOrderInStoreActivityIntent(context!!, it.id))
        }
    }

    /**
     * Declining leaves the user on this screen with nothing changed.
     */
    override fun notAllCompleteDialogDeclined() {
    }

    override fun onLocationChanged(location: Location?) {
        // Fixes are ignored when null or when the fragment is not visible. The banner changes only
        // if it was still waiting for a location.
        if (location != null && isVisible) {
            if (requireView().findViewById<SelectedStoreView>(
                            R.id.project_details_selected_store_banner)
                            .isFindingLocation) {
                requireView().findViewById<SelectedStoreView>(
                        R.id.project_details_selected_store_banner)
                        .setLocationType(SelectedStoreView.LocationType.FindingNearestStores)
            }

            getApp()?.getJobManager(JobQueueName.Loading)?.addJobInBackground(
                    FindStoresJob(location))
        }
    }

    override fun onLocationError() {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.LocationNotFound)
    }

    override fun requestLocationServices() {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.FindingLocation)
        // createRational handles only REQUEST_CODE_PERMISSION_LOCATION and throws for any other
        // code.
        requestLocationServices(LocationFragment.REQUEST_CODE_SERVICE_LOCATION,
                R.string.location_services_title,
                R.string.location_services_message)
    }

    /**
     * Only the location permission request has a rationale. Its buttons use the platform yes and
     * no strings.
     */
    override fun createRational(requestCode: Int): PermissionsRational {
        return when (requestCode) {
            LocationFragment.REQUEST_CODE_PERMISSION_LOCATION -> PermissionsRational(R.string.location_permissions_message,
                    android.R.string.yes,
                    android.R.string.no)
            else -> throw RuntimeException("Unknown permissions request")
        }
    }

    private fun startLocationUpdates() {
        requireView().findViewById<SelectedStoreView>(R.id.project_details_selected_store_banner)
                .setLocationType(SelectedStoreView.LocationType.FindingLocation)
        // Asks for a single fix at balanced power. onLocationChanged or onLocationError then
        // continues the chain.
        requestSingleLocationUpdate(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
    }

    companion object {

        private var TAG = "ProjectDetails"
        private var PICK_STORE_REQUEST = 111

        /**
         * The defaults (project 0, empty product id, not new) open an existing project with no
         * picked product, because the non-empty checks above skip the add.
         */
        @JvmStatic
        @JvmOverloads
        fun getArgs(projectId: Int = 0, productId: String = "",
                    newProject: Boolean = false): Bundle {
            val bundle = Bundle()
            bundle.putInt(ProjectDetailsActivity.KEY_PROJECT_ID, projectId)
            bundle.putString(ProjectDetailsActivity.KEY_PRODUCT_ID, productId)
            bundle.putBoolean(ProjectDetailsActivity.KEY_NEW_PROJECT, newProject)
            return bundle
        }
    }

    /**
     * Built lazily the first time it is read, in setUpRecycler from onViewCreated. The project id
     * and new-project flag are read from the arguments at that moment.
     */
    internal val adapter: ProductListAdapter by lazy {
        ProductListAdapter(context,
                arguments!!.getInt(ProjectDetailsActivity.KEY_PROJECT_ID),
                arguments!!.getBoolean(ProjectDetailsActivity.KEY_NEW_PROJECT),
                this,
                this)
    }

}
