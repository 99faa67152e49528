/*
 * Looks up each product's stock for a store over the network and writes the outcome onto the
 * product. The job checks, saves and announces products one at a time, then posts a final event.
 * On cancel, products not yet reached go back to Unchecked. checkStock blocks, so it must run off
 * the main thread.
 */
package com.evvotor.quickshop.project.job

import android.os.Looper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.product.db.ProductItem
import com.evvotor.quickshop.store.StoreModel
import retrofit2.Response

class CheckProductStockJob(
    private val products: List<ProductItem>,
    private val store: StoreModel?
) : BaseJob() {

    /**
     * Starts as a copy of products and shrinks as each one is finished, so onCancel knows which
     * were never checked.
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

fun checkStock(
    product: ProductItem, app: EvvotorApplication, store: StoreModel? = null
) {
    // execute() below is a blocking network call, so a call from the main thread is refused
    // outright.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        throw IllegalStateException("Must not be accessed from main thread")
    }
    val selectedStore: StoreModel? = store ?: app.selectedStore
    // If there is no store, from the argument or the app, or the SKU is already known to be
    // invalid, no request is made and the product stays Unchecked.
    if (selectedStore == null || !product.isValidSku) {
        product.stockStatus = ProductItem.StockStatus.Unchecked
        return
    }
    // Fetch stock results
    val checkStockCall = app.restClient.apiService.getCheckStockResponse(
        product.sku, app.getString(R.string.selected_store_cookie, selectedStore.code)
    )
    // A thrown exception leaves this null. A null response, any code other than 200, or a missing
    // body all end in the Error branch.
    var checkStockResponse: Response<CheckStockResponse>? = null
    try {
        checkStockResponse = checkStockCall.execute()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    if (checkStockResponse != null && checkStockResponse.code() == 200 && checkStockResponse.body() != null) {
        val result = checkStockResponse.body()
        // A result of -1 means the store does not know this SKU. isValidSku is then cleared, so
        // later checks skip the network. Any other value is taken as found.
        if (result!!.result != -1) {
            product.stock = result.product.cpcBranchStock
            product.description = result.product.description
            product.stockStatus = ProductItem.StockStatus.Checked
        } else {
            product.stockStatus = ProductItem.StockStatus.Unchecked
            product.description = ""
            product.isValidSku = false
        }
    } else {
        // Response failed
        RestClient.reportCrashlytics(checkStockCall.request(), checkStockResponse)
        FirebaseCrashlytics.getInstance().recordException(Exception("Check Stock Job Failed"))
        product.stockStatus = ProductItem.StockStatus.Error
    }
}
