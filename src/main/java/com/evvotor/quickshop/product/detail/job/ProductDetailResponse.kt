package com.evvotor.quickshop.product.detail.job

import com.google.gson.annotations.SerializedName

/**
 * Filled by Gson and posted as the success event. A result of -1 means the product was not found,
 * or is no longer available when that flag is set.
 */
class ProductDetailResponse {
    @SerializedName("result")
    val result: Int = 0

    @SerializedName("noLongerAvailable")
    val isNoLongerAvailable: Boolean = false

    @SerializedName("product")
    val product: Product = Product()

    /**
     * Prices and the star rating arrive as numeric text, or empty when unknown.
     */
    class Product {
        @SerializedName("name")
        val name: String = ""

        @SerializedName("description")
        val description: String = ""

        @SerializedName("price")
        val price: String = ""

        @SerializedName("priceWas")
        val priceWas: String = ""

        @SerializedName("starRating")
        val starRating: String = ""

        @SerializedName("video")
        val video: String? = null

        @SerializedName("bullets")
        val bullets: List<String>? = null

        @SerializedName("attributes")
        val attributes: List<Attribute>? = null
    }

    class Attribute {
        @SerializedName("name")
        val name: String = ""

        @SerializedName("value")
        val value: String = ""
    }
}
