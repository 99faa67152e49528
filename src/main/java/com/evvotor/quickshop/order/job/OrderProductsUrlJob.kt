/*
 * Builds an online-order URL from a project's completed products and posts it on the app event
 * bus, or posts a failure event if the job is cancelled. onRun appends one formatted
 * code-and-quantity fragment per completed product to a base URL, then adds the selected store's
 * branch code unless deliveryOnly is set.
 */
package com.evvotor.quickshop.order.job

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.base.BaseJob

class OrderProductsUrlJob @JvmOverloads constructor(
    private val deliveryOnly: Boolean = false,
    private val projectId: Int
) : BaseJob() {
    class OrderProductsUrlFailure()
    class OrderProductsUrlSuccess(val url: String)

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(OrderProductsUrlFailure())
    }

    override fun onRun() {

        val stringBuilder = StringBuilder()
        app.database
            .productItemDao
            .queryForListId(projectId)
            .filter { it.isProductComplete }
            .forEachIndexed { j, product ->
                stringBuilder.append(
                    app.getString(
                        R.string.order_online_product_code_and_quantity,
                        j,
                        product.sku,
                        j,
                        product.quantity.toString()
                    )
                )
            }

        val fullProductUrl = StringBuilder()
            .append(app.getString(R.string.order_online_base_url))
            .append(stringBuilder.toString())
            .append(
                when (deliveryOnly) {
                    true -> ""
                    // Needs a selected store whenever deliveryOnly is false; a null store throws
                    // here.
                    false -> app.getString(R.string.order_online_branch_code, app.selectedStore!!.code)
                }
            )
            .toString()

        app.eventBus.post(OrderProductsUrlSuccess(fullProductUrl))
    }
}
