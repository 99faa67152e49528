/*
 * Shows a banner with either the user's selected store or the nearest store found by location. The
 * view listens on the app event bus only while attached, and takes nearest-store results only
 * while its state is still a searching or not-found state. Callers move it through those states
 * with setLocationType; setStore fixes a store and switches to LocationFound, after which later
 * nearest-store events are ignored. setLocationState decides whether the subtitle shows a progress
 * message or the store's name.
 */
package com.evvotor.quickshop.project.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.ButterKnife
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.spannedText
import com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob
import com.evvotor.quickshop.store.StoreModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectedStoreView : ConstraintLayout {
    private var locationState: LocationState? = null
    var store: StoreModel? = null
        private set

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        init()
    }

    private val app: EvvotorApplication?
        get() = context.applicationContext as EvvotorApplication

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is guarded so reattaching does not register twice; detaching unregisters so
        // no events reach a removed view.
        val app = app
        if (app != null) {
            val eventBus = app.eventBus
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        }
    }

    override fun onDetachedFromWindow() {
        val app = app
        if (app != null) {
            val eventBus = app.eventBus
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        }
        super.onDetachedFromWindow()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNearestStoreByTimeFailed(failure: NearestStoreByTimeJob.NearestStoreByTimeFailure) {
        // A failure event can still carry a store, which is shown as the nearest one; without it
        // the subtitle shows the not-found text, a state that still lets a later result through.
        if (isFindingLocationOrStore) {
            val nearestStore = failure.store
            if (nearestStore == null) {
                setLocationType(LocationType.LocationNotFound)
                return
            }
            findViewById<TextView>(R.id.store_title).setText(R.string.store_banner_nearest_store_title)
            setStore(failure.store, false)
        }
    }

    @Subscribe(
        sticky = true,
        threadMode = ThreadMode.MAIN
    )
    /**
     * Sticky, so a result posted before this view registered is delivered as soon as it attaches;
     * the store is shown as nearest, not selected, and also handed to the app.
     */
    fun onNearestStoreByTimeFound(nearestStore: NearestStoreByTimeJob.NearestStoreByTime) {
        if (isFindingLocationOrStore) {
            findViewById<TextView>(R.id.store_title).setText(R.string.store_banner_nearest_store_title)
            setStore(nearestStore.store, false)
            app?.setNearestStore(nearestStore.toNearestStore())
        }
    }

    fun setLocationType(locationType: LocationType) {
        setLocationState(locationType.locationState)
    }

    /**
     * True before a location is known or after locating failed, but not while nearest stores are
     * being searched.
     */
    val isFindingLocation: Boolean
        get() = (LocationState.FindingLocation == locationState
                || LocationState.LocationNotFound == locationState)

    val isFindingLocationOrStore: Boolean
        get() = (LocationState.FindingLocation == locationState
                || LocationState.LocationNotFound == locationState
                || LocationState.FindingNearestStores == locationState)

    private fun setLocationState(locationState: LocationState) {
        // Store is not selected yet and the location state changed.
        val store = store
        // Example: init runs with store and state both null, so FindingLocation is recorded and
        // its subtitle shown; a repeat call with the same state changes nothing.
        if (store == null && this.locationState != locationState) {

            // Update store view visible if store is not selected yet.

            this.locationState = locationState
            val subtitleView: TextView? = findViewById(R.id.selected_store)
            subtitleView?.setText(locationState.subtitleText)
            return
        }
        val storeName = store?.name
        // With a store set, the new state is not recorded; only the store's name, as spanned text,
        // replaces the subtitle.
        if (!storeName.isNullOrEmpty()) { // selected
            val subtitleView: TextView? = findViewById(R.id.selected_store)
            subtitleView?.text = storeName?.spannedText
        }
    }

    /**
     * Inflates the layout into this view, binds it, and starts in FindingLocation so the banner
     * accepts nearest-store results.
     */
    private fun init() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (inflater != null) {
            inflater.inflate(R.layout.selected_store_view_layout, this)
            ButterKnife.bind(this)
            setLocationState(LocationState.FindingLocation)
        }
    }

    fun setChangeStoreOnClickListener(onClickListener: () -> Unit) {
        findViewById<TextView>(R.id.change_store_button)!!.setOnClickListener { onClickListener.invoke() }
    }

    /**
     * The selected-store title is used only when isSelected is true and a store is given;
     * setStore(null, true) still shows the nearest-store title and the location-found subtitle.
     */
    fun setStore(selectedStore: StoreModel?, isSelected: Boolean) {
        this.store = selectedStore
        val resId =
            if (isSelected && selectedStore != null) R.string.project_details_selected_store_title
            else R.string.store_banner_nearest_store_title
        findViewById<TextView>(R.id.store_title)!!.setText(resId)
        setLocationState(LocationState.LocationFound)
        // Recorded here too, as setLocationState keeps the state once a store is set; the banner
        // then stops taking nearest-store results.
        locationState = LocationState.LocationFound
    }

    enum class LocationState(val subtitleText: Int) {
        FindingLocation(R.string.card_header_subtitle_finding_location),
        FindingNearestStores(R.string.card_header_subtitle_finding_nearest_stores),
        LocationNotFound(R.string.card_header_subtitle_location_not_found),
        LocationFound(R.string.store_banner_location_found);
    }

    /**
     * Holds the states callers may set; LocationFound is left out because only setStore reaches
     * it.
     */
    enum class LocationType(val locationState: LocationState) {
        FindingLocation(LocationState.FindingLocation),
        FindingNearestStores(LocationState.FindingNearestStores),
        LocationNotFound(LocationState.LocationNotFound);
    }
}
