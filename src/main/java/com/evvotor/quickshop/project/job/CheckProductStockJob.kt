package com.evvotor.quickshop.project.job

import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.store.StoreModel

class CheckProductStockJob(
    private val products: List<ProductItem>,
    private val store: StoreModel?
) : BaseJob() {

    /**
     * A copy of the input list. Each product is removed once it is saved, so onCancel resets only
     * the products the run never reached.
     */
    private val uncheckedProducts: MutableList<ProductItem> = products.toMutableList()

    class CheckStockSuccess
    data class CheckProductStockSuccess(val product: ProductItem)

    override fun onRun() {
        val productItemDao = app.database.productItemDao

        for (product in products) {
            checkStock(product, app, store)

            productItemDao.update(product)

            uncheckedProducts.remove(product)
            app.eventBus.post(CheckProductStockSuccess(product))
        }

        /**
         * Posted once after the loop, even when the product list is empty.
         */
        app.eventBus.post(CheckStockSuccess())
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        // Return unchecked products as unchecked
        for (product in uncheckedProducts) {
            product.stockStatus = ProductItem.StockStatus.Unchecked
            app.eventBus.post(CheckProductStockSuccess(product))
        }
    }
}
