package com.evvotor.quickshop.project.job

import android.text.TextUtils
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.catalogue.db.Catalogue
import com.evvotor.quickshop.home.UserType
import com.evvotor.quickshop.product.predictionItem
import com.evvotor.quickshop.product.db.ProductItem

class CreateProductJob(
    private val projectId: Int,
    private val enteredProductName: String,
    private val quantity: String?
) : BaseJob() {

    class CreateProductSuccess(val product: ProductItem)
    class CreateProductFailure

    override fun onRun() {
        val projectItemDao = app.database.projectItemDao
        val projectItem = projectItemDao.queryForId(projectId)

        var newQuantity = 0
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so both count as zero.
            newQuantity = Integer.parseInt(quantity)
        } catch (e: NumberFormatException) {
            // An invalid quantity counts as zero
        }

        // Give an unnamed project a temporary name
        if (TextUtils.isEmpty(projectItem!!.name)) {
            projectItem.name = app.getString(
                R.string.project_temp_name, app.getAndIncrementTemporaryProjectCount()
            )
        }

        // Fetch ProductItem if already in project
        val productDao = app.database.productItemDao
        val productItems = productDao.queryForListId(projectId)
        // Matching on SKU means re-entering a code already in the project adds to that row instead
        // of creating a duplicate. Text that becomes a note (no positive quantity) takes a row of
        // its own, so no product row is turned into a note.
        var productItem = productItems.firstOrNull { newQuantity > 0 && it.sku == enteredProductName }

        if (productItem == null) {
            productItem = ProductItem(projectId)
        }

        var description = ""
        // A product code is stored as a SKU only with a positive quantity. Otherwise the text
        // becomes a note, so a valid code entered with quantity 0 is saved as a note.
        if (newQuantity > 0 && ProductItem.isInputProductCode(enteredProductName)) {
            productItem.sku = enteredProductName
            // Fetch description from catalogue
            try {
                // A catalogue failure is caught below, and the product is kept without a catalogue
                // description.
                val mainCatalogue = loadMainCatalogue()
                val catalogueSkuDao = app.database.catalogueSkuDao
                description = catalogueSkuDao
                    .queryForCode(mainCatalogue, enteredProductName)?.description ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // An empty lookup result keeps the description the row already had.
            if (!TextUtils.isEmpty(description)) {
                productItem.description = description
            }
        } else {
            productItem.note = enteredProductName
            productItem.sku = ""
        }
        checkStock(productItem, app)
        // For example, an existing quantity of 3 plus an entered "2" gives 5.
        productItem.quantity += newQuantity
        productDao.createOrUpdate(productItem)

        // Update timestamp for project
        projectItem.updateModifiedTimeStamp()
        projectItemDao.update(projectItem)

        app.eventBus.post(CreateProductSuccess(productItem))

        // Get all Prediction Items
        val productsByDate = productDao.queryForAllSortByDate()
        // Duplicate prediction items collapse, newest first. The sticky post lets subscribers that
        // register later still get the latest list.
        val predictionItems = productsByDate.map { p -> p.predictionItem }.distinct()
        app.eventBus.postSticky(GetPredictionItemsJob.GetPredictionItemsSuccess(predictionItems.toMutableList()))
    }

    private fun loadMainCatalogue(): Catalogue? {
        val catalogueDao = app.database.catalogueDao
        // Lookup order: the specialist catalogue for the user's brand, then the main catalogue,
        // then any catalogue.
        val specialistCatalogues =
            catalogueDao.queryForSpecialistCatalogues(UserType.fromUserBrand(app.loggedInUser?.brand))

        // Fetch current main catalogue
        var currentCatalogue = specialistCatalogues?.firstOrNull()

        // Catalogue doesn't exist
        if (currentCatalogue == null) {
            // Load main catalogue
            currentCatalogue = catalogueDao.queryForMain()
        }

        // Catalogue doesn't exist
        if (currentCatalogue == null) {
            // Load any catalogue
            val allCatalogues = catalogueDao.queryForAll()
            if (allCatalogues != null) {
                // An empty list throws here, and the catch in onRun leaves the description empty.
                currentCatalogue = allCatalogues.get(0)
            }
        }

        return currentCatalogue
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(CreateProductFailure())
    }
}
