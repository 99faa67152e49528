/*
 * Queries the local store table with the trimmed search term, turns each result into a model with
 * createStoreModel using the current location, and posts them as FindStoresJob.StoresFound.
 * Cancellation posts FindStoresJob's Other error.
 */
package com.evvotor.quickshop.store.locations

import android.location.Location
import com.evvotor.quickshop.app.base.BaseJob

class FindStoresByPartialStoreNameJob(private val currentLocation : Location, private val searchTerm : String) : BaseJob()
{
    override fun onRun()
    {
        val storeDao = app.database.storeDao
        val stores = storeDao.queryForPartialNameString(searchTerm.trim()).map { store -> createStoreModel(store, currentLocation) }
        app.eventBus.post(FindStoresJob.StoresFound(stores))
    }

    override fun onCancel(cancelReason : Int, throwable : Throwable?)
    {
        app.eventBus.post(FindStoresJob.FindError(FindStoresJob.Error.Other))
    }
}
