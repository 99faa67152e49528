/*
 * Finds stored stores within 30 km of a point and reports them on the app event bus, nearest
 * first. The point is the supplied location, or the first geocoder match for a non-empty search
 * string, which then takes precedence. Each outcome is posted as one event: StoresFound, NoResults
 * or FindError.
 */
package com.evvotor.quickshop.store.locations

import android.location.Geocoder
import android.location.Location
import android.text.TextUtils
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.store.StoreModel

/**
 * Find stores in range either by the supplied location or by geocoding supplied address string
 */
class FindStoresJob(private val currentLocation: Location?, private val searchString: String?) :
    BaseJob(1) {

    constructor(currentLocation: Location?) : this(currentLocation, null)

    override fun onRun() {
        var location = currentLocation
        //if supplied search string geocode it to find location
        if (!TextUtils.isEmpty(searchString)) {
            // Network, then geocoder presence, are checked before geocoding; a failure posts
            // FindError and ends the run.
            if (!app.isNetworkAvailable) {
                app.eventBus.post(FindError(Error.Connectivity))
                return
            }
            if (!Geocoder.isPresent()) {
                app.eventBus.post(FindError(Error.NoGeoCoder))
                return
            }
            val geoCoder = Geocoder(app)
            // The query gets " uk" appended and asks for up to 20 matches, of which only the first
            // is used.
            val addressArray = geoCoder.getFromLocationName(
                "$searchString uk", MAX_ADDRESS_SEARCH_RESULTS
            )
            if (addressArray == null || addressArray.isEmpty()) {
                app.eventBus.post(FindError(Error.LocationNotFound))
                return
            }
            val bestMatch = addressArray[0]
            location = createLocation(bestMatch.latitude, bestMatch.longitude)
        }

        // Reached as null when there is no search string and no location was supplied.
        if (location == null) {
            app.eventBus.post(FindError(Error.LocationNotFound))
            return
        }

        //create a bounding box to query the stores in range
        val bbox = LocationUtils.calculateBoundingBox(
            location.latitude, location.longitude, SEARCH_RANGE_METERS
        )
        val storeDao = app.database.getStoreDao()
        // The bounding box is a coarse filter, so results are not cut to an exact 30000 m radius.
        val stores = storeDao.queryInBoundingBox(bbox)

        // An empty match is reported as NoResults, not as an error.
        if (stores == null || stores.isEmpty()) {
            app.eventBus.post(NoResults())
            return
        }

        //work out distance away stores are and sort by distance
        val distances: MutableList<StoreModel> = ArrayList(
            stores.size
        )
        for (store in stores) {
            distances.add(createStoreModel(store, location))
        }
        //sort lambda
        distances.sortWith { s1, s2 ->
            if (s1.distance == s2.distance) {
                0
            } else if (s1.distance < s2.distance) -1 else 1
        }
        app.eventBus.post(StoresFound(distances))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

        // Only this exact message maps to NoGeoCoder; any other cause, including a null throwable,
        // maps to Other.
        if ("Service not Available" == throwable?.message)
            app.eventBus.post(FindError(Error.NoGeoCoder))
        else
            app.eventBus.post(FindError(Error.Other))
    }

    class StoresFound(val stores: List<StoreModel>)
    class NoResults
    class FindError(val errorStatus: FindStoresJob.Error)

    enum class Error {
        NoGeoCoder,
        Connectivity,
        LocationNotFound,
        Other,
    }

    companion object {

        private const val SEARCH_RANGE_METERS = 30000.0
        private const val MAX_ADDRESS_SEARCH_RESULTS = 20
    }
}

fun createLocation(lat: Double, lng: Double): Location {
    return Location("").apply {
        latitude = lat
        longitude = lng
    }
}

/**
 * This method populates both the miles and the meters distance fields in the model
 */
fun createStoreModel(store: Store, currentLocation: Location): StoreModel {
    val storeLoc = createLocation(store.lat, store.lng)
    return StoreModel(store).apply {
        // Miles come from meters, so 1000 m gives about 0.62.
        distance = (currentLocation.distanceTo(storeLoc) * 0.000621371192).toFloat()
        distanceInMeters = currentLocation.distanceTo(storeLoc)
    }
}
