@file:JvmName("ProductPredictionAdapterKt")

package com.evvotor.quickshop.product

import com.evvotor.quickshop.catalogue.db.CatalogueSku
import com.evvotor.quickshop.product.db.ProductItem

/**
 * Products supply sku and description.
 */
val ProductItem.predictionItem get() = PredictionItem(sku, description)

/**
 * Catalogue entries supply code as the SKU.
 */
val CatalogueSku.predictionItem get():PredictionItem {
    return PredictionItem(code, description)
}
