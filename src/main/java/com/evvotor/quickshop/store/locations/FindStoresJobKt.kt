@file:JvmName("FindStoresJobKt")

package com.evvotor.quickshop.store.locations

import android.location.Location
import com.evvotor.quickshop.store.StoreModel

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
        // Meters to miles: 1609.344 m gives 1.0. So distance holds miles and distanceInMeters
        // holds meters.
        distance = (currentLocation.distanceTo(storeLoc) * 0.000621371192).toFloat()
        distanceInMeters = currentLocation.distanceTo(storeLoc)
    }
}
