/*
 * Background job that loads the user's current and old catalogues and posts the outcome on the app
 * event bus. The new-catalogues flag in shared preferences is read once and removed. So only the
 * first load after the flag was set reports hasNew and carries the old list separately. An empty
 * result or a cancellation posts Failure.
 */
package com.evvotor.quickshop.catalogue.list.job

import android.annotation.SuppressLint
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.home.UserType

class LoadCatalogueListJob : BaseJob(1) {

    @SuppressLint("ApplySharedPref")
    override fun onRun() {
        val db = app.database
        val dao = db.getCatalogueDao()
        val user = app.loggedInUser
        // With no logged-in user, the EVVOTOR catalogues are used.
        val userType = if (user != null) UserType.fromUserBrand(user.brand) else UserType.EVVOTOR
        val catalogues = dao.queryForCurrent(userType)
        val oldCatalogues = dao.queryForOld(userType)
        // catalogues now holds the current entries followed by the old ones, while oldCatalogues
        // still holds only the old part.
        catalogues.addAll(oldCatalogues)
        val prefs = app.sharedPreferences
        val hasNew = prefs.getBoolean(DownloadCataloguesJob.NEW_CATALOGUES_AVAILABLE, false)
        if (hasNew) {
            // commit writes synchronously, so the flag is gone before the event is posted.
            prefs.edit().remove(DownloadCataloguesJob.NEW_CATALOGUES_AVAILABLE).commit()
        }
        val event = if (catalogues.isEmpty()) {
            Failure()
        } else {
            Success(catalogues, hasNew, if (hasNew) oldCatalogues else null)
        }
        app.eventBus.post(event)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(Failure())
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class Success(
        val catalogues: List<Catalogue>,
        val hasNew: Boolean,
        val oldCatalogues: List<Catalogue>? = null
    )

    class Failure
}
