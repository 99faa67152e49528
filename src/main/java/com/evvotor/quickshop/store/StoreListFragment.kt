/*
 * Lists stores near the device's location and shows the currently selected store with its address,
 * distance and opening times. When the view is created it queues a store download, fills the
 * selected-store panel and sets up the list. Each resume then either asks for a single location
 * fix or, if a location is already held, queues a FindStoresJob for it. Results and failures come
 * back as EventBus events on the main thread, and the @Subscribe handlers hide the progress and
 * either fill the adapter or show an error. The held location field is shared state: the nearby
 * search and the partial-name search both need it set by onLocationChanged first.
 */
package com.evvotor.quickshop.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.BaseViewHolder
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.location.LocationFragment
import com.evvotor.quickshop.app.permissions.PermissionsRational
import com.evvotor.quickshop.app.format
import com.evvotor.quickshop.app.spannedText
import com.evvotor.quickshop.dialog.hideError
import com.evvotor.quickshop.dialog.hideProgress
import com.evvotor.quickshop.dialog.showError
import com.evvotor.quickshop.dialog.showProgress
import com.evvotor.quickshop.project.BaseAdapter
import com.evvotor.quickshop.store.jobs.GetStoreDetailJob
import com.evvotor.quickshop.store.locations.DownloadStoresJob
import com.evvotor.quickshop.store.locations.FindStoresByPartialStoreNameJob
import com.evvotor.quickshop.store.locations.FindStoresJob
import com.google.android.gms.location.LocationRequest
import java.io.IOException
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists stores near the user's location and shows the currently selected store.
 */
class StoreListFragment : LocationFragment(), StoreViewHolder.StoreViewHolderListener {
    /**
     * Last non-null fix from onLocationChanged. It stays null until the first fix, and
     * restartIfLocationNotFound and searchForStoresWithPartialQuery branch on it to choose between
     * requesting a location and searching.
     */
    private var location: Location? = null

    /**
     * Lazy so the adapter is built on first use, after the fragment is attached; activity!! throws
     * if it is first touched while detached.
     */
    private val storeListRecyclerViewAdapter: StoreListRecyclerViewAdapter by lazy {
        StoreListRecyclerViewAdapter(activity!!)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.store_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The store download goes on the Network queue each time the view is created, whether or
        // not a location is known.
        app.getJobManager(JobQueueName.Network).addJobInBackground(DownloadStoresJob())
        // Throws if the fragment was created without arguments; getStoreListFragmentArguments
        // builds the expected bundle.
        val arguments = arguments!!

        // A missing key reads as false, which selects the pick-store button text.
        val isOrderingOnline = arguments.getBoolean(KEY_ORDER_ONLINE, false)

        if (isOrderingOnline) {
            requireView().findViewById<AppCompatButton>(R.id.check_stock).text = getString(R.string.order_online_store_select_button_text)
        } else {
            requireView().findViewById<AppCompatButton>(R.id.check_stock).text = getString(R.string.pick_store_select_button_text)
        }
        initializeRecyclerView()

        // Shows the stored selection before any search runs; a null selection hides the panel.
        showSelectedStore(app.getSelectedStore())

        // The button only returns RESULT_OK and closes; no store is put in the result, so the
        // caller must read the selection elsewhere.
        requireView().findViewById<AppCompatButton>(R.id.check_stock).setOnClickListener { v ->
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }

        // The map query is built from the name and town text views, so it follows whichever store
        // the panel last showed.
        requireView().findViewById<FrameLayout>(R.id.map_and_directions).setOnClickListener { v ->
            launchGoogleMapsIntent(
                    requireView().findViewById<TextView>(R.id.store_detail_name).text.toString()
                        + ", " + requireView().findViewById<TextView>(R.id.store_detail_town).text.toString()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume reruns the search: it requests a fix when none is held, otherwise it
        // searches again around the held location.
        restartIfLocationNotFound()
    }

    private fun startLocationUpdates() {
        // A fix is asked for only when the location-services check passes and a permissions
        // manager exists and reports the permissions; otherwise no progress is shown and nothing
        // is requested.
        if (checkLocationServices()) {
            if (permissionsManager != null && permissionsManager!!.hasRequiredPermissions()) {
                val message = getString(R.string.searching_for_location)
                showProgress(message)

                // The single update arrives in onLocationChanged, or a failure arrives in
                // onLocationError.
                requestSingleLocationUpdate(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            }
        }
    }

    override fun onLocationChanged(location: Location?) {
        // Null fixes are ignored, so the previous location and list stay as they were.
        if (location != null) {
            this.location = location
            Log.e(TAG, "onLocationChanged Location updated: $location")
            // The list is cleared first, so the count check below finds it empty and the searching
            // progress is shown.
            storeListRecyclerViewAdapter.clear()

            hideError()
            if (storeListRecyclerViewAdapter.itemCount == 0) {
                val message = getString(R.string.searching_for_stores)
                showProgress(message)
            }
            // The nearby search runs on the Loading queue, and its outcome arrives as a
            // FindStoresJob event. If app is null, no job is queued and the progress stays up.
            app?.getJobManager(JobQueueName.Loading)?.addJobInBackground(FindStoresJob(location))
        }
    }

    override fun onLocationError() {
        // Only the spinner is cleared; location stays null, so the next resume asks again.
        hideProgress()
    }

    override fun requestLocationServices() {
        requestLocationServices(REQUEST_CODE_SERVICE_LOCATION, R.string.location_services_title, R.string.location_services_message)
    }

    override fun createRational(requestCode: Int): PermissionsRational {
        // Only the location permission request is supported; any other code throws.
        if (REQUEST_CODE_PERMISSION_LOCATION != requestCode) {
            throw RuntimeException("Unknown permissions request")
        }

        return PermissionsRational(
                R.string.location_permissions_message, android.R.string.yes,
                android.R.string.no
        )
    }

    private fun launchGoogleMapsIntent(address: String) {
        // With geo:0,0 the map searches by the query text, not coordinates, e.g. "Evvotor, <store
        // name>, <town>".
        val uri = Uri.parse("geo:0,0?q=Evvotor, $address")
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        startActivity(mapIntent)

        // The analytics event is sent after the map intent, with the same value as both page type
        // and page name.
        val data = HashMap<String, String>()
        data["basicPageType"] = "Store Map Page"
        data["basicPageName"] = "Store Map Page"

        TealiumAnalytics.trackEvent("Store Map Page", data);
    }

    private fun initializeRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview)!!.adapter = storeListRecyclerViewAdapter
        // With change animations on, rows fade as clear and setItems update the list.
        val itemAnimator = FadeInAnimator()
        itemAnimator.supportsChangeAnimations = true
        requireView().findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator = itemAnimator
    }

    fun startSearchingForLocalStores() {
        restartIfLocationNotFound()
    }

    /**
     * Handles the event where the location has not been set when displaying results.
     * In this case we re-request the location services so it can be set; otherwise
     * the stores near the known location are searched again.
     */
    private fun restartIfLocationNotFound() {
        // Any earlier error or spinner is dismissed first, so the screen starts each search in a
        // neutral state.
        hideError()
        hideProgress()
        if (location == null) {
            startLocationUpdates()
        } else {
            Log.e(TAG, "restartIfLocationNotFound Location updated: $location")
            storeListRecyclerViewAdapter.clear()
            if (storeListRecyclerViewAdapter.itemCount == 0) {
                val message = getString(R.string.searching_for_stores)
                showProgress(message)
            }
            // location!! holds here because this branch runs only when location was non-null.
            app?.getJobManager(JobQueueName.Loading)?.addJobInBackground(FindStoresJob(location!!))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only REQUEST_PERMISSIONS (the location request's 101) is handled, and only the first
            // grant result is checked.
            REQUEST_PERMISSIONS -> // If request is cancelled, the result arrays are empty.
                if (grantResults.size != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // A grant takes the same path as a resume, which requests a fix because
                        // none is held yet.
                        startSearchingForLocalStores()
                    }
                }
        }
    }

    /**
     * Unlike the partial search, this runs even with a null location, passing it on as is. It uses
     * the Network queue and shows no progress.
     */
    fun searchForStoresWithQuery(searchQuery: String) {
        hideError()
        Log.e(TAG, "searchForStoresWithQuery Location updated: $location")
        storeListRecyclerViewAdapter.clear()
        app.getJobManager(JobQueueName.Network).addJobInBackground(FindStoresJob(location, searchQuery))
    }

    /**
     * A partial-name search needs a location. Without one, the query is dropped and a fix is
     * requested instead, and that fix leads to a plain nearby search.
     */
    fun searchForStoresWithPartialQuery(searchQuery: String) {
        hideError()
        if (location == null) {
            startLocationUpdates()
        } else {
            Log.e(TAG, "searchForStoresWithPartialQuery Location updated: $location")
            storeListRecyclerViewAdapter.clear()
            app.getJobManager(JobQueueName.Network).addJobInBackground(FindStoresByPartialStoreNameJob(location!!, searchQuery))
        }
    }

    /**
     * Entering search mode hides the selected panel and the confirm button and empties the list.
     * Leaving it restores both from app and reruns the nearby search.
     */
    fun setSearching(searching: Boolean) {
        if (searching) {
            hideSelectedStore()
            requireView().findViewById<FrameLayout>(R.id.check_stock_layout).visibility = View.GONE
            storeListRecyclerViewAdapter.clear()
        } else {
            showSelectedStore(app.getSelectedStore())
            requireView().findViewById<FrameLayout>(R.id.check_stock_layout).visibility = View.VISIBLE
            restartIfLocationNotFound()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.FindError) {
        hideProgress()
        // Each error status maps to its own message. Only Connectivity uses the one-argument
        // showError; the others pass true.
        when (findStoresResult.errorStatus) {
            FindStoresJob.Error.NoGeoCoder -> showError(getString(R.string.searching_for_stores_error_no_geocoder), true)
            FindStoresJob.Error.Other -> showError(getString(R.string.searching_for_stores_error), true)
            FindStoresJob.Error.LocationNotFound -> showError(getString(R.string.searching_for_stores_error_no_results), true)
            FindStoresJob.Error.Connectivity -> showError(getString(R.string.stores_error_message))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.NoResults?) {
        hideProgress()
        showError(getString(R.string.searching_for_stores_error_no_stores_found), true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindStoreResults(findStoresResult: FindStoresJob.StoresFound) {
        Log.d(TAG, "Find Store Results Received")

        hideProgress()
        // The found stores replace the adapter's items wholesale.
        storeListRecyclerViewAdapter.setItems(findStoresResult.stores)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJobEventError(jobErrorEvent: JobErrorEvent) {
        hideProgress()
        val errorMessage: String
        // The message is chosen in order: the service-unavailable text, then the job's own
        // messages if non-empty, then the generic stores error.
        if (jobErrorEvent.isUnavailable) {
            errorMessage = getString(R.string.service_unavailable_error)
        } else if (!jobErrorEvent.getMessages().isEmpty()) {
            errorMessage = jobErrorEvent.getMessages()
        } else {
            errorMessage = getString(R.string.stores_error_message)
        }
        showError(errorMessage, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoreModel(storeModel: StoreModel) {
        hideProgress()
        // Any StoreModel posted on the bus replaces the selected-store panel, which also makes the
        // panel and confirm button visible.
        showSelectedStore(storeModel)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetStoreDetailFailed(failure: GetStoreDetailJob.GetStoreDetailFailure) {
        hideProgress()
        // Connectivity failures get the connection message; every other failure type gets the
        // service-unavailable text.
        val message = when (failure.fail) {
            BaseJob.NetworkJobErrorType.Connectivity -> getString(R.string.connection_unavailable_error)
            else -> getString(R.string.service_unavailable_error)
        }
        showError(message, true)
    }

    override fun showStoreDetails(model: StoreModel) {
        // A row tap shows progress, queues the detail fetch and closes the search. The host
        // activity must be a StoreListActivity or the cast throws.
        showProgress(getString(R.string.fetching_store_details))
        app?.getJobManager(JobQueueName.Network)?.addJobInBackground(GetStoreDetailJob(model))
        (activity as StoreListActivity).closeSearch()
    }

    private fun showSelectedStore(selectedStore: StoreModel?) {
        // The progress is hidden even when there is no store to show.
        hideProgress()
        if (selectedStore != null) {
            Log.d(TAG, selectedStore.toString())

            requireView().findViewById<View>(R.id.selected_store_view).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.check_stock_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.store_detail_name).text = selectedStore.name?.spannedText
            // The distance is converted to a Double, formatted with format(), and placed into the
            // store_distance string.
            requireView().findViewById<TextView>(R.id.store_detail_distance).text = getString(R.string.store_distance, selectedStore.distance.toDouble().format())

            requireView().findViewById<TextView>(R.id.store_detail_road).text = selectedStore.address2
            requireView().findViewById<TextView>(R.id.store_detail_town).text = selectedStore.address3
            requireView().findViewById<TextView>(R.id.store_detail_county).text = selectedStore.county
            requireView().findViewById<TextView>(R.id.store_detail_postcode).text = selectedStore.postCode

            // Opening times are set as raw text, so line breaks in the model stay as plain
            // newlines.
            requireView().findViewById<TextView>(R.id.store_details_opening_hours_mon_fri).text = selectedStore.openingTimes

        } else {
            hideSelectedStore()
        }
    }

    /**
     * Renders the opening times as Html, turning each line break into a <br /> tag.
     */
    @Throws(IOException::class)
    private fun parseOpeningTimes(store: StoreModel): CharSequence {
        val openingTimes = store.openingTimes
        // For example, "Mon-Fri 9-5\r\nSat 9-1" becomes "Mon-Fri 9-5<br />Sat 9-1". Only CRLF
        // pairs are replaced, so a lone "\n" is left as is and Html collapses it to a space.
        val modifiedOpeningTimes = openingTimes.replace("\r\n", "<br />")
        // API 24 and above take the flags overload; older versions fall back to the
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(modifiedOpeningTimes, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(modifiedOpeningTimes)
        }
    }

    private fun hideSelectedStore() {
        requireView().findViewById<View>(R.id.selected_store_view).visibility = View.GONE
    }

    /**
     * An inner class, so each StoreViewHolder gets the enclosing fragment as its listener for
     * showStoreDetails.
     */
    inner class StoreListRecyclerViewAdapter(context: Context) : BaseAdapter<StoreModel>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
            val inflater = LayoutInflater.from(parent.context)
            return StoreViewHolder(inflater, parent, this@StoreListFragment)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as StoreViewHolder).fillView(listItems[position] as StoreModel)
        }

    }

    companion object {
        /**
         * This is the only request code that onRequestPermissionsResult acts on.
         */
        private const val REQUEST_PERMISSIONS = 101
        private const val KEY_ORDER_ONLINE = "KEY_ORDER_ONLINE"
        private const val TAG = "StoreList"

        @JvmStatic
        fun getStoreListFragmentArguments(orderOnline: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(KEY_ORDER_ONLINE, orderOnline)
            return bundle
        }
    }
}
