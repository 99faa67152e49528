/*
 * Runs a background catalogue search: onRun picks a catalogue, queries its SKUs for the term,
 * remembers the term and posts SearchCatalogueSuccess on the app event bus. onCancel posts
 * SearchCatalogueFailure carrying the same term, so listeners can tell which search ended.
 */
package com.evvotor.quickshop.catalogue.pdf.jobs

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.catalogue.db.CatalogueSku

import java.sql.SQLException

class SearchCatalogueJob(
    private val catalogueId: Int,
    private val searchTerm: String?
) : BaseJob() {

    class SearchCatalogueSuccess(
        val catalogueSkuList: List<CatalogueSku>,
        val searchTerm: String?
    )

    class SearchCatalogueFailure(
        val searchTerm: String?
    )

    @Throws(SQLException::class)
    override fun onRun() {
        val database = app.database
        val catalogueDao = database.catalogueDao
        val catalogueSkuDao = database.catalogueSkuDao

        /**
         * A negative id (such as -1) selects the main catalogue; 0 or above is looked up by id.
         */
        val catalogue = if (catalogueId > -1) {
            catalogueDao.queryForId(catalogueId)
        } else {
            catalogueDao.queryForMain()
        }

        val searchCatalogue = catalogueSkuDao.queryForSearch(catalogue, searchTerm)

        /**
         * The term is saved only after the query returns, so a thrown SQLException leaves the
         * stored term unchanged.
         */
        app.saveCatalogueSearchTerm(searchTerm)

        app.eventBus.post(SearchCatalogueSuccess(searchCatalogue!!, searchTerm))
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(SearchCatalogueFailure(searchTerm))
    }
}
