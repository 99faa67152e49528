/*
 * Shows the shop's catalogues in two horizontal lists: a full list, and a list of only the
 * downloaded or downloading catalogues that replaces it while a delete action mode is active. On
 * view creation it starts any required downloads, queues a network job that fetches the catalogue
 * list, and sets up an onboarding image pager; each resume queues a job that loads the list from
 * the database. Results and per-catalogue download events arrive as EventBus events on the main
 * thread. They update the shared `catalogues` wrapper list, which both adapters read by position.
 * Any per-row change also schedules a full reload two seconds later.
 */
package com.evvotor.quickshop.catalogue.list

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.format.Formatter
import android.util.AttributeSet
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.net.ConnectivityManagerCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.ActionModeInterface
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.setVectorDrawableStart
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.catalogue.list.job.DeleteCataloguesJob
import com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob
import com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob
import com.evvotor.quickshop.catalogue.list.job.LoadCatalogueListJob
import com.evvotor.quickshop.catalogue.pdf.CatalogueActivity
import com.evvotor.quickshop.home.MainFragment
import com.evvotor.quickshop.home.MainNavigationInterface
import com.viewpagerindicator.CirclePageIndicator
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.sql.SQLException
import kotlin.properties.Delegates.notNull
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CatalogueListFragment : EventBusFragment(), MainFragment {
    override fun getSection() = MainNavigationInterface.Section.Catalogue

    /**
     * Shows every catalogue in `catalogues`, one row per wrapper, in list order.
     */
    private var cataloguesAdapter: CataloguesAdapter? = null
    /**
     * Shows only the catalogues whose `isDownloadedOrDownloading` is true, in the same relative
     * order as `catalogues`.
     */
    private var deletableCataloguesAdapter: DeletableCataloguesAdapter? = null
    /**
     * Single source for both adapters; it is replaced as a whole on each load, and each entry is
     * patched in place as download events arrive. Null until the first load finishes, which both
     * adapters treat as empty.
     */
    private var catalogues: List<CatalogueDownloadProgressWrapper>? = null

    /**
     * Non-null exactly while the delete action mode is shown. It is cleared in
     * `onDestroyActionMode`, and rows read it when binding to pick between normal and delete
     * display.
     */
    private var actionMode: ActionMode? = null
    /**
     * Built once on the first `startActionMode` and reused for later action modes.
     */
    private var actionModeCallback: ActionMode.Callback? = null
    /**
     * Set in `onAttach` from the host context and cleared in `onDetach`; `startActionMode`
     * dereferences it with `!!`, so it needs an attached fragment.
     */
    private var actionModeInterface: ActionModeInterface? = null
    /**
     * Catalogues whose last download failed. A row shows the error icon and text while its
     * catalogue is in here, and `startDownload` removes it again. Membership goes through
     * `Catalogue`'s own equality.
     */
    private val catalogueDownloadErrors = ArrayList<Catalogue>()

    /**
     * Created lazily by the first `notifyCataloguesChangedFullRefresh` call.
     */
    private var fullRefreshHandler: Handler? = null
    /**
     * The delayed full reload: it re-queues the list load, so all rows are rebuilt from the
     * database.
     */
    private val fullRefreshRunnable = object : Runnable {
        override fun run() {
            loadData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only inflates the layout; all view wiring happens in `onViewCreated`.
        return inflater.inflate(R.layout.catalogue_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The manage button starts the delete action mode; it is hidden by
        // `setManageButtonVisibility` when nothing can be deleted.
        requireView().findViewById<TextView>(R.id.catalogue_list_manage)
            .setVectorDrawableStart(R.drawable.ic_icon_edit_sml)

        cataloguesAdapter = CataloguesAdapter()

        // No item animator on the main list, so the frequent `notifyItemChanged` calls from
        // download progress redraw rows in place without change animations.
        requireView().findViewById<RecyclerView>(R.id.catalogue_list).let { listView ->
            listView.itemAnimator = null
            listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            listView.adapter = cataloguesAdapter
        }

        deletableCataloguesAdapter = DeletableCataloguesAdapter()

        requireView().findViewById<RecyclerView>(R.id.catalogue_list_deletable).let { listView ->
            listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            listView.adapter = deletableCataloguesAdapter
        }

        requireView().findViewById<TextView>(R.id.catalogue_list_manage).setOnClickListener {
            startActionMode()
        }

        // Starts the downloads that must happen before the list is shown; a database failure there
        // is only reported to Crashlytics, and setup continues.
        app?.let {
            try {
                it.startRequiredCatalogueDownloads()
            } catch (ex: SQLException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
        setupOnBoardingViewPager()

        // Network fetch of the catalogue list; its `DownloadComplete` event triggers `loadData`,
        // while `onResume` loads whatever is already stored.
        downloadData()
    }

    private fun setupOnBoardingViewPager() {
        // The pager and its circle indicator must share the same `ViewPager`, so the indicator is
        // bound after the adapter is set.
        requireView().findViewById<ViewPager>(R.id.view_pager).run {
            adapter = ImageViewPagerAdapter(requireContext())
        }
        requireView().findViewById<CirclePageIndicator>(R.id.circle_indicator).run {
            setViewPager(requireView().findViewById(R.id.view_pager))
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads from the database on each resume, so state changed while the fragment was hidden
        // shows up.
        loadData()
    }

    override fun getTitle(context: Context) = context.getString(R.string.title_activity_catalogue)

    private fun downloadData() {
        // Runs on the network job queue; `app` may be null, in which case nothing is queued.
        app?.getJobManager(JobQueueName.Network)?.addJobInBackground(
            DownloadCataloguesJob()
        )
    }

    private fun loadData() {
        // Runs on the loading queue; the result comes back as `LoadCatalogueListJob.Success` or
        // `Failure`.
        app?.getJobManager(JobQueueName.Loading)?.addJobInBackground(
            LoadCatalogueListJob()
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCatalogueListJobSuccess(loaded: LoadCatalogueListJob.Success) {
        val hasNew = loaded.hasNew

        if (hasNew) {
            // When `hasNew` is true, `oldCatalogues` must be non-null or this throws.
            catalogues = convertCatalogueListInCatalogueWrapper(loaded.oldCatalogues!!)

            if (actionMode == null)
                // Only the list matching the current mode is made visible; the other keeps its
                // visibility.
                requireView().findViewById<ViewGroup>(R.id.catalogue_list).visibility = View.VISIBLE
            else
                requireView().findViewById<ViewGroup>(R.id.catalogue_list_deletable).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.INVISIBLE

            cataloguesAdapter!!.notifyDataSetChanged()
            deletableCataloguesAdapter!!.notifyDataSetChanged()

            context!!.run {
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.catalogue_list_new_dialog_title)
                    setMessage(R.string.catalogue_list_new_dialog_message)
                    setPositiveButton(android.R.string.ok, null)
                    // `setCatalogues` runs on any dismissal, whether through OK, back or an
                    // outside tap.
                    setOnDismissListener { setCatalogues(loaded.catalogues) }
                }.show()
            }
        } else
            setCatalogues(loaded.catalogues)
    }

    private fun setCatalogues(catalogues: List<Catalogue>) {
        // Each wrapper starts with no progress (-1, -1), so a row that was mid-download shows the
        // indeterminate bar until the next progress event arrives.
        this.catalogues = convertCatalogueListInCatalogueWrapper(catalogues)

        if (actionMode == null)
            requireView().findViewById<ViewGroup>(R.id.catalogue_list)?.visibility = View.VISIBLE
        else
            requireView().findViewById<ViewGroup>(R.id.catalogue_list_deletable).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.INVISIBLE

        // Re-evaluated here because the deletable count can change with a new list; it may also
        // end the action mode when nothing deletable is left.
        setManageButtonVisibility()

        cataloguesAdapter!!.notifyDataSetChanged()
        deletableCataloguesAdapter!!.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCatalogueListJobFailed(failLoading: LoadCatalogueListJob.Failure) {
        // Only the main list is hidden on failure, and the empty view is shown over it.
        requireView().findViewById<ViewGroup>(R.id.catalogue_list).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCataloguesComplete(downloadComplete: DownloadCataloguesJob.DownloadComplete) {
        // After a network refresh, reloads the stored list so the new data reaches the adapters.
        loadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCatalogueStarted(downloadStarted: DownloadCatalogueJob.CatalogueDownloadStarted) {
        // -1 makes the row show the indeterminate bar; the `true` persists the catalogue's new
        // state.
        updateCatalogueUI(downloadStarted.catalogue, -1, -1, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCatalogueComplete(downloadComplete: DownloadCatalogueJob.CatalogueDownloadComplete) {
        // 100 fills the donut if the catalogue is still flagged as downloading. The manage button
        // is re-checked because a finished catalogue counts as deletable.
        updateCatalogueUI(downloadComplete.catalogue, 100, -1, true)
        setManageButtonVisibility()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCatalogueProgress(downloadProgress: DownloadCatalogueJob.CatalogueDownloadProgress) {
        // Progress for a catalogue already in the Downloaded state is shown only while
        // percentComplete is PERCENT_PDF_FILE or less. A higher value is dropped here, so a late
        // event cannot overwrite the finished display. Any other state shows every value.
        if (Catalogue.State.Downloaded != downloadProgress.catalogue.state || DownloadCatalogueJob.PERCENT_PDF_FILE >= downloadProgress.percentComplete) {
            // Passes `false`, so progress ticks are not written to the database; only the wrapper
            // and the row are refreshed.
            updateCatalogueUI(downloadProgress.catalogue, downloadProgress.percentComplete, downloadProgress.progress, false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCatalogueError(downloadError: DownloadCatalogueJob.CatalogueDownloadError) {
        // A null catalogue comes with an error where the catalogue no longer exists. The lists are
        // refreshed and a non-cancelable dialog with only OK is shown, and nothing is added to the
        // error list.
        val catalogue = downloadError.catalogue ?: run {
            cataloguesAdapter!!.notifyDataSetChanged()
            deletableCataloguesAdapter!!.notifyDataSetChanged()

            context?.run {
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.catalogue_list_download_error_title)
                    setMessage(R.string.catalogue_list_download_error_deleted)
                    setNegativeButton(android.R.string.ok, null)
                    setCancelable(false)
                }.show()
            }

            return
        }

        // Marking the error before the row refresh makes `fillView` show the error icon and text.
        catalogueDownloadErrors.add(catalogue)
        updateCatalogueUI(catalogue, -1, -1L, true)

        context?.run {
            AlertDialog.Builder(this).apply {
                // A lack of space gets a single OK button. Any other error offers Yes/No, and Yes
                // retries through `downloadCatalogue`, which repeats the metered-network check.
                val messageId = if (downloadError.noSpaceAvailable) R.string.catalogue_list_download_error_no_space else R.string.catalogue_list_download_error_message

                setTitle(R.string.catalogue_list_download_error_title)
                setMessage(messageId)
                setNegativeButton(if (downloadError.noSpaceAvailable) android.R.string.ok else android.R.string.no, null)
                setCancelable(false)
                if (!downloadError.noSpaceAvailable) {
                    setPositiveButton(android.R.string.yes) { _, _ -> downloadCatalogue(catalogue) }
                }
            }.show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCatalogueDeleted(catalogueDeleted: DeleteCataloguesJob.CatalogueDeleted) {
        // Both lists are rebuilt before the row patch, because the deleted catalogue leaves the
        // deletable list and its positions shift.
        cataloguesAdapter!!.notifyDataSetChanged()
        deletableCataloguesAdapter!!.notifyDataSetChanged()

        updateCatalogueUI(catalogueDeleted.catalogue, -1, -1, true)
        // The deletable count dropped, so the manage button may hide and the action mode may end.
        setManageButtonVisibility()
    }

    /**
     * Keeps the database, the wrapper and the visible rows in step for one catalogue. With
     * `updateCatalogue` set, the catalogue is first written through `catalogueDao`, and SQL errors
     * are only recorded. The matching wrapper gets the new progress, and the row changes in both
     * adapters are notified. Every call also pushes back the delayed full reload.
     */
    private fun updateCatalogueUI(catalogue: Catalogue, downloadProgress: Int, progress: Long, updateCatalogue: Boolean) {
        if (updateCatalogue) {
            app?.let { app ->
                try {
                    val database = app.database
                    database.catalogueDao.update(catalogue)
                } catch (ex: SQLException) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }

        // Skipped when no list is loaded yet; the full reload scheduled below still runs.
        if (catalogues?.isNotEmpty() == true) {
            val index = getIndexForCatalogueId(catalogue.id)
            if (index > -1) {
                catalogues?.get(index)?.updateProgress(catalogue, downloadProgress, progress)

                cataloguesAdapter!!.notifyItemChanged(index)

                // The deletable position is looked up only after the main index was found, and
                // only if the catalogue currently counts as deletable.
                val deletableIndex = getIndexForDeletableCatalogueId(catalogue.id)
                if (deletableIndex > -1) {
                    deletableCataloguesAdapter!!.notifyItemChanged(deletableIndex)
                }
            }
        }
        notifyCataloguesChangedFullRefresh()
    }

    /**
     * Debounces full reloads: each call cancels the pending one and posts a new one. For example,
     * progress events every 500 ms keep postponing it, and `loadData` runs 2000 ms after the last
     * event.
     */
    private fun notifyCataloguesChangedFullRefresh() {
        if (fullRefreshHandler == null) {
            // `Handler()` binds to the calling thread's looper, here the main thread, because
            // every caller runs on it.
            fullRefreshHandler = Handler()
        } else {
            fullRefreshHandler!!.removeCallbacks(fullRefreshRunnable)
        }

        fullRefreshHandler!!.postDelayed(fullRefreshRunnable, 2000)
    }

    /**
     * Linear search by id over `catalogues`; returns -1 when absent. Callers must ensure
     * `catalogues` is non-null.
     */
    private fun getIndexForCatalogueId(catalogueId: Int): Int {
        val size = catalogues!!.size
        for (index in 0 until size) {
            if (catalogues!![index].catalogue.id == catalogueId) {
                return index
            }
        }
        return -1
    }

    /**
     * Gives the position of a catalogue within the deletable list, by counting only catalogues
     * with `isDownloadedOrDownloading`. For example, with [id 5 Downloaded, id 7 NotDownloaded, id
     * 9 Downloading], id 9 maps to 1 and id 7 to -1.
     */
    private fun getIndexForDeletableCatalogueId(catalogueId: Int): Int {
        var index = -1

        val size = catalogues!!.size
        for (i in 0 until size) {
            if (catalogues!![i].catalogue.isDownloadedOrDownloading) {
                index++

                if (catalogues!![i].catalogue.id == catalogueId) {
                    return index
                }
            }
        }

        return -1
    }

    /**
     * Does nothing if an action mode is already running. Otherwise it swaps the main list for the
     * deletable one, hides the manage button, and opens the action bar through the host.
     */
    private fun startActionMode() {
        if (actionMode == null) {
            if (actionModeCallback == null)
                createActionModeCallback()

            requireView().findViewById<TextView>(R.id.catalogue_list_manage).visibility = View.GONE

            requireView().findViewById<ViewGroup>(R.id.catalogue_list_deletable).visibility = View.VISIBLE
            requireView().findViewById<ViewGroup>(R.id.catalogue_list).visibility = View.GONE

            actionMode = actionModeInterface!!.startActionBar(actionModeCallback!!)
            actionMode!!.setTitle(R.string.catalogue_list_title_delete)

            // Rebinds every row so each one picks up the selection image and the delete label that
            // `fillView` shows in action mode.
            cataloguesAdapter!!.notifyDataSetChanged()
            deletableCataloguesAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Counts catalogues that are downloaded or downloading; 0 when nothing is loaded. It is the
     * deletable adapter's item count and drives the manage button.
     */
    private val deletableCataloguesCount: Int
        get() {
            var count = 0
            catalogues?.forEach { wrapper ->
                if (wrapper.catalogue.isDownloadedOrDownloading) {
                    count++
                }
            }

            return count
        }

    /**
     * The button shows only outside action mode and when something is deletable.
     */
    private fun setManageButtonVisibility() {
        val nbDeletable = deletableCataloguesCount

        requireView().findViewById<View>(R.id.catalogue_list_manage)?.visibility = if (nbDeletable == 0 || actionMode != null) View.GONE else View.VISIBLE

        if (nbDeletable == 0 && actionMode != null) {
            // Finishing the mode calls `onDestroyActionMode`, which restores the main list.
            actionMode!!.finish()
        }
    }

    private fun createActionModeCallback() {
        // The action mode carries no menu items; it only provides the title bar and a way back
        // out.
        actionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                // Cleared before the views are touched, so `setManageButtonVisibility` and the
                // rebinding rows both see normal mode.
                actionMode = null

                requireView().findViewById<ViewGroup>(R.id.catalogue_list)?.visibility = View.VISIBLE
                requireView().findViewById<ViewGroup>(R.id.catalogue_list_deletable)?.visibility = View.GONE

                setManageButtonVisibility()

                // Safe calls are used here because this can run after the adapters are created, at
                // any point in the mode's life.
                cataloguesAdapter?.notifyDataSetChanged()
                deletableCataloguesAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * One row layout serves both adapters. It keeps the last bound catalogue so that taps act on
     * it, and it reads `actionMode` and `catalogueDownloadErrors` from the fragment when binding.
     */
    inner class CatalogueViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.catalogue_list_item, parent, false)), View.OnClickListener, View.OnLongClickListener {
        protected var thumbnailView by notNull<ImageView>()
        protected var downloadView by notNull<View>()
        protected var stateIconView by notNull<ImageView>()
        protected var progressView by notNull<ProgressBar>()
        protected var progressViewIndicator by notNull<DonutProgress>()
        protected var nameView by notNull<TextView>()
        protected var stateView by notNull<TextView>()
        protected var updateView by notNull<View>()
        protected var isSelectedImage by notNull<ImageView>()

        /**
         * Null until the first `fillView`; taps before then are ignored.
         */
        private var catalogue: Catalogue? = null

        init {
            with(itemView) {
                thumbnailView = findViewById(R.id.catalogue_item_thumbnail)
                downloadView = findViewById(R.id.catalogue_item_download)
                stateIconView = findViewById(R.id.catalogue_item_state_icon)
                progressView = findViewById(R.id.catalogue_item_progress)
                progressViewIndicator = findViewById(R.id.catalogue_item_progress_indicator)
                nameView = findViewById(R.id.catalogue_item_name)
                stateView = findViewById(R.id.catalogue_item_state)
                updateView = findViewById(R.id.catalogue_item_update)
                isSelectedImage = findViewById(R.id.catalogue_item_multiselect_image)

                setOnClickListener(this@CatalogueViewHolder)
                setOnLongClickListener(this@CatalogueViewHolder)
            }
        }

        /**
         * Draws the row from a catalogue plus its progress. `percentProgress` below 0 means
         * unknown, and `fileProgress` -1 means no byte count yet.
         */
        fun fillView(catalogue: Catalogue, percentProgress: Int, fileProgress: Long) {
            this.catalogue = catalogue

            nameView.text = catalogue.name

            // The tag remembers which catalogue id the thumbnail was loaded for. A rebind of the
            // same catalogue, such as a progress update, does not restart the image request.
            val tag = thumbnailView.getTag(R.id.catalogue_contents_list)
            if (tag == null || tag != catalogue.id) {
                thumbnailView.setTag(R.id.catalogue_contents_list, catalogue.id)

                Glide.with(context!!)
                    .load(catalogue.thumbnail)
                    .transition(DrawableTransitionOptions().crossFade())
                    .apply(RequestOptions()
                        .signature(IntegerVersionSignature(catalogue.version))
                        .placeholder(R.drawable.catalogue_placeholder))
                    .into(thumbnailView)
            }

            val isMultiSelectMode = actionMode != null
            isSelectedImage.visibility = if (isMultiSelectMode) View.VISIBLE else View.INVISIBLE

            // In action mode every row shows the delete label instead of its state text.
            val stateId = if (isMultiSelectMode) R.string.catalogue_state_downloaded_delete else catalogue.state.stringId
            stateView.text = getString(stateId)

            // The download area shows for catalogues not yet downloaded and for any catalogue with
            // a recorded error.
            val hasStateIcon = !catalogue.isDownloaded || catalogueDownloadErrors.contains(catalogue)
            downloadView.visibility = if (hasStateIcon) View.VISIBLE else View.GONE

            if (!hasStateIcon) {
                stateIconView.visibility = View.INVISIBLE
                progressViewIndicator.visibility = View.INVISIBLE
                progressView.visibility = View.INVISIBLE
            } else {
                stateIconView.visibility = View.VISIBLE
                // Priority is error, then stop while downloading, then download.
                val drawableId = when {
                    catalogueDownloadErrors.contains(catalogue) -> R.drawable.ic_error
                    catalogue.isDownloading -> R.drawable.ic_stop
                    else -> R.drawable.ic_download
                }
                stateIconView.setImageResource(drawableId)

                // Refresh the progress indicator
                if (catalogueDownloadErrors.contains(catalogue) || !catalogue.isDownloading) {
                    progressView.visibility = View.INVISIBLE
                    progressViewIndicator.visibility = View.INVISIBLE
                } else {
                    // Example: -1 shows the indeterminate bar, 0 shows the donut at 1, and 42
                    // shows the donut at 42 with the step or size text below.
                    if (percentProgress < 0) {
                        progressView.visibility = View.VISIBLE
                        progressViewIndicator.visibility = View.INVISIBLE
                    } else if (percentProgress == 0) {
                        progressView.visibility = View.INVISIBLE
                        progressViewIndicator.visibility = View.VISIBLE
                        progressViewIndicator.progress = 1
                    } else if (percentProgress > 0) {
                        progressView.visibility = View.INVISIBLE
                        progressViewIndicator.visibility = View.VISIBLE
                        progressViewIndicator.progress = percentProgress

                        // With no byte count, the text follows the same PERCENT_PDF_FILE
                        // threshold used in onDownloadCatalogueProgress. Otherwise it reads as
                        // "done of total", for example "3.1 MB / 12 MB".
                        if (fileProgress == -1L) {
                            // If we don't know yet the file size, display the step
                            stateView.setText(if (percentProgress < DownloadCatalogueJob.PERCENT_PDF_FILE) R.string.catalogue_state_download_waiting else R.string.catalogue_state_download_installing)
                        } else {
                            val progressText = Formatter.formatShortFileSize(context, fileProgress)
                            val sizeText = Formatter.formatShortFileSize(context, catalogue.size)
                            stateView.text = getString(R.string.catalogue_download_progress, progressText, sizeText)
                        }
                    }
                }
            }

            // Set last so the error text replaces any state or progress text chosen above.
            if (catalogueDownloadErrors.contains(catalogue)) {
                stateView.setText(R.string.catalogue_state_download_error)
            }

            // The update badge depends only on `isLocalVersionOutdated`, not on the mode or the
            // download state.
            updateView.visibility = if (catalogue.isLocalVersionOutdated) View.VISIBLE else View.GONE
        }

        /**
         * Outside action mode, an outdated catalogue asks whether to open or update it, and a
         * downloaded one opens. A running download without a recorded error asks to cancel.
         * Anything else, including a failed one, starts a download. In action mode every tap asks
         * to delete.
         */
        override fun onClick(v: View) {
            catalogue?.let {
                if (actionMode == null) {
                    when {
                        it.isLocalVersionOutdated -> openOutdatedCatalogue(it)
                        it.isDownloaded -> context!!.startActivity(CatalogueActivity.createIntent(context!!, it))
                        it.isDownloading && !catalogueDownloadErrors.contains(it) -> deleteCatalogue(it)
                        else -> downloadCatalogue(it)
                    }
                } else {
                    deleteCatalogue(it)
                }
            }
        }

        /**
         * Only a downloaded catalogue starts the action mode by long press; returning false
         * otherwise lets the press fall through.
         */
        override fun onLongClick(view: View): Boolean {
            catalogue?.let {
                if (actionMode == null && it.isDownloaded) {
                    startActionMode()
                    return true
                }
            }
            return false
        }
    }

    /**
     * Starts at once on a non-metered network. On a metered one, it first asks for confirmation
     * and shows the catalogue's full size in the dialog title.
     */
    private fun downloadCatalogue(catalogue: Catalogue) {
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)) {
            startDownload(catalogue)
        } else {
            val size = catalogue.size
            val sizeText = Formatter.formatFileSize(context, size)

            context!!.let {
                AlertDialog.Builder(it).apply {
                    setTitle(getString(R.string.catalogue_list_download_metered_dialog_title, sizeText))
                    setMessage(R.string.catalogue_list_download_metered_dialog_message)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        startDownload(catalogue)
                    }
                    setNegativeButton(android.R.string.cancel, null)
                }.show()
            }
        }
    }

    /**
     * Clears the error mark and persists the catalogue, so the row switches from the error icon as
     * soon as the download is requested.
     */
    private fun startDownload(catalogue: Catalogue) {
        (activity!!.application as EvvotorApplication).startCatalogueDownload(catalogue)

        // Update UI
        catalogueDownloadErrors.remove(catalogue)
        updateCatalogueUI(catalogue, -1, -1, true)
    }

    private fun deleteCatalogue(catalogue: Catalogue) {
        // The same dialog serves both cases: cancel texts for a running download and delete texts
        // otherwise.
        val isDownloading = catalogue.isDownloading

        val titleId = if (isDownloading) R.string.catalogue_list_cancel_dialog_title else R.string.catalogue_list_delete_dialog_title
        val messageId = if (isDownloading) R.string.catalogue_list_cancel_dialog_message else R.string.catalogue_list_delete_dialog_message
        val positiveId = if (isDownloading) R.string.catalogue_list_cancel_dialog_positive else R.string.catalogue_list_delete_dialog_positive
        val negativeId = if (isDownloading) R.string.catalogue_list_cancel_dialog_negative else R.string.catalogue_list_delete_dialog_negative

        AlertDialog.Builder(context!!).apply {
            setTitle(titleId)
            setMessage(messageId)
            // Cancels any running download, updates the row at once, then queues
            // `DeleteCataloguesJob` on the loading queue; its `CatalogueDeleted` event triggers
            // the final refresh. Nothing happens if `app` is null.
            setPositiveButton(positiveId) { _, _ ->
                if (app != null) {
                    app!!.cancelCatalogueDownload(catalogue)

                    // Don't wait for job to notify adapter
                    val index = getIndexForCatalogueId(catalogue.id)
                    if (index > -1) {
                        // The deletable index is looked up while the row is still counted; the
                        // catalogue then stops counting as deletable before notifyItemRemoved.
                        val deletedIndex = getIndexForDeletableCatalogueId(catalogue.id)
                        // The state is set before the wrapper update, so the rebind shows the
                        // catalogue as not downloaded.
                        catalogue.state = Catalogue.State.NotDownloaded

                        catalogues!![index].updateProgress(catalogue, -1, -1)

                        cataloguesAdapter!!.notifyItemChanged(index)

                        if (deletedIndex > -1) {
                            // The removal is notified at once, before the job posts
                            // `CatalogueDeleted`.
                            deletableCataloguesAdapter!!.notifyItemRemoved(deletedIndex)
                        }
                    }

                    // The job takes a list, here holding just this catalogue.
                    val catalogues = ArrayList<Catalogue>(1)
                    catalogues.add(catalogue)
                    app!!.getJobManager(JobQueueName.Loading).addJobInBackground(
                        DeleteCataloguesJob(app!!, catalogues)
                    )
                }
            }
            setNegativeButton(negativeId, null)
        }.show()
    }

    /**
     * Offers three choices for an outdated catalogue: open the local copy, start downloading the
     * new version, or cancel.
     */
    private fun openOutdatedCatalogue(catalogue: Catalogue) {
        context!!.let {
            AlertDialog.Builder(it).apply {
                setTitle(R.string.catalogue_list_update_dialog_title)
                setMessage(R.string.catalogue_list_update_dialog_message)
                setPositiveButton(R.string.catalogue_list_update_dialog_action_open) { _, _ ->
                    startActivity(CatalogueActivity.createIntent(context!!, catalogue))
                }
                // This path starts the download through `app` directly, without the
                // metered-network check in `downloadCatalogue`.
                setNegativeButton(R.string.catalogue_list_update_dialog_action_update) { _, _ ->
                    if (app != null) {
                        app!!.startCatalogueDownload(catalogue)
                    }
                }
                setNeutralButton(R.string.catalogue_list_update_dialog_action_cancel, null)
            }.show()
        }
    }

    private inner class DeletableCataloguesAdapter : CataloguesAdapter() {
        /**
         * Shares row creation with the full adapter but shows only deletable catalogues.
         */
        override fun getItemCount() = deletableCataloguesCount

        override fun onBindViewHolder(holder: CatalogueViewHolder, position: Int) {
            var index = -1
            // Maps a list position back to a wrapper. The counter rises only on deletable entries,
            // and the match is checked right after, so a position resolves to the deletable entry
            // that raised the counter to it. For example, with [Downloaded A, NotDownloaded B,
            // Downloading C], position 1 binds C.
            for (wrapper in catalogues!!) {
                if (wrapper.catalogue.isDownloadedOrDownloading)
                    index++

                if (index == position) {
                    holder.fillView(wrapper.catalogue, wrapper.percentProgress, wrapper.progress)
                    break
                }
            }
        }
    }

    private open inner class CataloguesAdapter : RecyclerView.Adapter<CatalogueViewHolder>() {
        /**
         * A null list counts as empty, so an attached RecyclerView draws nothing before the first
         * load.
         */
        override fun getItemCount() = catalogues?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CatalogueViewHolder(parent)

        override fun onBindViewHolder(holder: CatalogueViewHolder, position: Int) {
            // Positions map one-to-one onto `catalogues`.
            catalogues!![position].let { wrapper ->
                holder.fillView(wrapper.catalogue, wrapper.percentProgress, wrapper.progress)
            }
        }
    }

    /**
     * Wraps each catalogue with progress -1, -1, meaning unknown, in the same order as the input;
     * an empty input gives an empty list.
     */
    private fun convertCatalogueListInCatalogueWrapper(catalogueList: List<Catalogue>): List<CatalogueDownloadProgressWrapper> {
        val wrappers = ArrayList<CatalogueDownloadProgressWrapper>()

        catalogueList.forEach { catalogue ->
            wrappers.add(CatalogueDownloadProgressWrapper(catalogue, -1, -1))
        }


        return wrappers
    }

    /**
     * A grid layout manager whose layout pass catches `IndexOutOfBoundsException`, logs it and
     * leaves that pass unfinished instead of throwing.
     */
    class WrapContentGridLayoutManager : GridLayoutManager {
        private val fragment: CatalogueListFragment

        constructor(fragment: CatalogueListFragment, context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
            this.fragment = fragment
        }

        constructor(fragment: CatalogueListFragment, context: Context, spanCount: Int) : super(context, spanCount) {
            this.fragment = fragment
        }

        constructor(fragment: CatalogueListFragment, context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) : super(context, spanCount, orientation, reverseLayout) {
            this.fragment = fragment
        }

        /**
         * On the exception nothing else runs; the next layout pass starts afresh.
         */
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                Log.e(TAG, "meet a IOOBE in RecyclerView")
            }

        }

        companion object {
            val TAG = "GridLinearLayoutManager"
        }
    }

    /**
     * Pairs a catalogue with its latest download progress, as used by the adapters;
     * `updateCatalogueUI` and `deleteCatalogue` replace all three values together.
     */
    private class CatalogueDownloadProgressWrapper(
        var catalogue: Catalogue,
        var percentProgress: Int,
        var progress: Long
    ) {

        fun updateProgress(catalogue: Catalogue, percentProgress: Int, progress: Long) {
            this.catalogue = catalogue
            this.percentProgress = percentProgress
            this.progress = progress
        }
    }

    /**
     * A Glide cache signature based on the catalogue version. Thumbnails with the same source but
     * different versions get different cache entries, so a new version reloads its image.
     */
    private class IntegerVersionSignature(private val currentVersion: Int) : Key {
        override fun updateDiskCacheKey(md: MessageDigest) {
            // The version is written big-endian into the first four bytes of a 32-byte buffer, and
            // the remaining bytes stay zero.
            md.update(ByteBuffer.allocate(32).putInt(currentVersion).array())
        }

        /**
         * Equality and `hashCode` both rest only on the version, matching the bytes fed to the
         * digest.
         */
        override fun equals(o: Any?): Boolean {
            if (o is IntegerVersionSignature) {
                return currentVersion == o.currentVersion
            }
            return false
        }

        override fun hashCode(): Int {
            return currentVersion
        }
    }

    /**
     * Pages come from the `PageViewImage` constants, in declaration order; the page count equals
     * the number of constants.
     */
    class ImageViewPagerAdapter(private val context: Context) : PagerAdapter() {
        override fun getPageTitle(position: Int) = ""
        /**
         * `instantiateItem` returns the page view itself, so identity is the right test.
         */
        override fun isViewFromObject(view: View, o: Any) = view === o
        override fun getCount() = PageViewImage.values().size

        /**
         * Each page is a new `ImageView` with the container's layout params and horizontal padding
         * in pixels; Glide loads the drawable into it.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val imageView = ImageView(context)
            val lp = collection.layoutParams
            imageView.layoutParams = lp
            imageView.setPadding(60, 0, 60, 0)
            val pageViewImage = PageViewImage.values()[position]
            Glide.with(context).load(pageViewImage.image).into(imageView)
            collection.addView(imageView)
            return imageView
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            // Removes the view that `instantiateItem` returned for this page.
            collection.removeView(view as View)
        }
    }

    /**
     * The declaration order sets the order of the onboarding pages.
     */
    private enum class PageViewImage(val image: Int) {
        image_1(R.drawable.catalogue_onboarding_card_1),
        image_2(R.drawable.catalogue_onboarding_card_2),
        image_3(R.drawable.catalogue_onboarding_card_3),
        image_4(R.drawable.catalogue_onboarding_card_4);
    }

    /**
     * The host must implement `ActionModeInterface`, or attachment fails with a
     * `RuntimeException`. The fragment then registers with the app's event bus once, if it is not
     * registered already.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            actionModeInterface = context as ActionModeInterface
        } catch (e: ClassCastException) {
            throw RuntimeException("Activity must implement actionModeInterface")
        }

        if (context is Activity) {
            context.setTitle(R.string.title_activity_catalogue)
        }

        val eventBus = app?.eventBus
        if (eventBus?.isRegistered(this) == false) {
            eventBus.register(this)
        }
    }

    override fun onDetach() {
        // Cleared before detaching, so no reference to the old host survives it.
        actionModeInterface = null

        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
