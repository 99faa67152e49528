/*
 * Holds one suggestion's SKU and name; toString returns only the SKU.
 */
package com.evvotor.quickshop.product

data class PredictionItem(
        val sku: String,
        val name: String
) {
    override fun toString(): String {
        return sku
    }
}
