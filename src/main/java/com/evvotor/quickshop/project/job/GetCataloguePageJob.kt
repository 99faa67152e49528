package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.home.UserType
import com.evvotor.quickshop.product.db.ProductItem

class GetCataloguePageJob(val item: ProductItem) : BaseJob() {

    /**
     * Check if user is specialist, then check if item is in the specialist catalogue.
     * If not then retrieve main catalogue and search for it.
     */
    override fun onRun() {
        val database = app.database
        val catalogueDao = database.catalogueDao
        val catalogueSkuDao = database.catalogueSkuDao
        // With no logged-in user, the lookup behaves as for a EVVOTOR user and searches only the
        // main catalogue.
        val userType = app.loggedInUser?.let {
            UserType.fromUserBrand(it.brand)
        } ?: UserType.EVVOTOR

        var catalogue: Catalogue?
        var page = -1

        // Specialist users search their first specialist catalogue first. A hit posts success and
        // returns, so the main catalogue is searched only on a miss.
        if (UserType.EVVOTOR != userType) {
            // None may be stored yet, and then the main catalogue is searched.
            val specialistCatalogue = catalogueDao.queryForSpecialistCatalogues(userType)?.firstOrNull()
            val sku = catalogueSkuDao.queryForCode(specialistCatalogue, item.sku)
            if (sku != null) {
                catalogue = specialistCatalogue
                page = sku.page
                // A null catalogue is reported as id -1 rather than as a failure.
                app.eventBus.post(CataloguePageSuccess(item, catalogue?.id ?: -1, page))
                return
            }
        }

        catalogue = catalogueDao.queryForMain()
        val catalogueSku = catalogueSkuDao.queryForCode(catalogue, item.sku)
        if (catalogueSku != null) {
            page = catalogueSku.page
            app.eventBus.post(CataloguePageSuccess(item, catalogue?.id ?: -1, page))
        } else {
            app.eventBus.post(CataloguePageFailure(item))
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(CataloguePageFailure(item))
    }

    data class CataloguePageSuccess(val item: ProductItem, val catalogueId: Int, val page: Int)

    class CataloguePageFailure(val item: ProductItem)
}
