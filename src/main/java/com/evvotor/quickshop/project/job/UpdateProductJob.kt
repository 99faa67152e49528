/*
 * Saves an edited product item and marks its project as modified, as a background job. onRun loads
 * the owning project, gives it a numbered temporary name if it has none, and fills the product's
 * description from a catalogue entry when the SKU is an entered product code. It then writes the
 * product and the project back and posts a success event carrying the product. loadMainCatalogue
 * picks the catalogue for that lookup, and onCancel posts the failure event with the same product
 * instead.
 */
package com.evvotor.quickshop.project.job

import android.text.TextUtils
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.home.UserType
import com.evvotor.quickshop.product.db.ProductItem

class UpdateProductJob(private val product: ProductItem) : BaseJob() {
    override fun onRun() {
        val databaseHelper = app.database
        val projectDao = databaseHelper.projectItemDao
        val project = projectDao.queryForId(product.projectId)
        // A null or empty name gets the next temporary number from the app counter, which advances
        // on each such call.
        if (TextUtils.isEmpty(project.name)) {
            project.name =
                app.getString(R.string.project_temp_name, app.getAndIncrementTemporaryProjectCount())
        }
        if (ProductItem.isInputProductCode(product.sku)) {
            var productDescription: String?
            try {
                val mainCatalogue = loadMainCatalogue()
                val skuDao = databaseHelper.catalogueSkuDao
                val catalogueSku = skuDao.queryForCode(mainCatalogue, product.sku)
                productDescription = catalogueSku?.description
            } catch (e: Exception) {
                e.printStackTrace()
                productDescription = ""
            }
            // Only a non-empty catalogue description replaces the product's own; a missing SKU
            // entry or a failed lookup keeps the existing text.
            if (!TextUtils.isEmpty(productDescription)) {
                product.description = productDescription
            }
        }
        checkStock(product, app)
        val productListDao = databaseHelper.productItemDao
        productListDao.update(product)
        // The project's modified time is bumped only after the product row is written, so the
        // saved project reflects this edit.
        project.updateModifiedTimeStamp()
        projectDao.update(project)

        app.eventBus.post(UpdateProductSuccess(product))
    }

    // Specialist catalogue of the user's brand first, then the main catalogue, then any catalogue.
    private fun loadMainCatalogue(): Catalogue? {
        val databaseHelper = app.database
        val catalogueDao = databaseHelper.catalogueDao

        val loggedInUser = app.loggedInUser
        val specialistCatalogues =
            catalogueDao.queryForSpecialistCatalogues(
                UserType.fromUserBrand(
                    loggedInUser?.brand
                )
            )
        var catalogue = specialistCatalogues?.firstOrNull()
        if (catalogue == null) {
            catalogue = catalogueDao.queryForMain()
            if (catalogue == null) {
                val allDatabaseCatalogues = catalogueDao.queryForAll()
                catalogue = allDatabaseCatalogues?.get(0)
            }
        }
        return catalogue
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(UpdateProductFailure(product))
    }

    class UpdateProductSuccess(val product: ProductItem)

    class UpdateProductFailure(val product: ProductItem)

}
