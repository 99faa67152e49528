/*
 * Folds an added product into the one stored row that queryForSku returns for its sku and project.
 * That row gains the added quantity and a stock check, and the incoming row is deleted. The
 * project's modified time is then saved before a success event carries both items.
 */
package com.evvotor.quickshop.project.job

import android.util.Log
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem

class MergeProductJob(private val product: ProductItem) : BaseJob() {
    private val TAG = "Merge Product"

    override fun onRun() {
        val projectItemDao = app.database.projectItemDao
        val projectItem = projectItemDao.queryForId(product.projectId)
        val productItemDao = app.database.productItemDao
        val productItems: MutableList<ProductItem> = productItemDao.queryForSku(product.sku, product.projectId)

        // With zero or several matches the job writes nothing and posts no event at all.
        if (!productItems.isEmpty() && productItems.size == 1) {
            val existingProduct = productItems.get(0)
            existingProduct.quantity += product.quantity
            checkStock(existingProduct, app)
            productItemDao.update(existingProduct)
            productItemDao.delete(product)
            // The timestamp is saved only after both product writes have been made.
            projectItem.updateModifiedTimeStamp()
            projectItemDao.update(projectItem)
            app.eventBus.post(MergeProductSuccess(existingProduct, product))
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        Log.d(TAG, throwable.toString())
        app.eventBus.post(MergeProductFailure(product))
    }

    class MergeProductSuccess(val mergedProduct: ProductItem, val deleteProduct: ProductItem)

    class MergeProductFailure(val product: ProductItem)
}
