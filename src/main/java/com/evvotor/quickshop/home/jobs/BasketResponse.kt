/*
 * Gson model of the basket JSON. The trolley holds the order amounts and a list of product lines.
 * Each line holds a commerceId, a quantity and a nested product. The outer class offers three
 * helpers that read the trolley and return safe defaults when it or its product list is missing.
 * The basket jobs use these helpers to decide what to cache and what to post.
 */
package com.evvotor.quickshop.home.jobs

import com.google.gson.annotations.SerializedName

class BasketResponse {
    @SerializedName("trolley") // nullable
    var trolley: TrolleyResponse? = null
        private set

    /**
     * True only when the trolley exists and its product list is non-null and non-empty.
     */
    fun hasProducts(): Boolean {
        return (trolley != null && trolley!!.products != null && !trolley!!.products!!
            .isEmpty())
    }

    /**
     * Returns 0.0 when there is no trolley.
     */
    fun total() : Double {
        return trolley?.total ?: 0.0
    }

    /**
     * Counts items, not lines. For example, lines with quantities 2 and 3 give 5. With no trolley
     * or no product list, the result is 0.
     */
    fun totalProducts() : Int {
        var count = 0
        trolley?.products?.let {
            for(p in it) {
                count += p.quantity
            }
        }
        return count
    }


    inner class TrolleyResponse {
        @SerializedName("deliveryPromotionCode")
        private val deliveryPromotionCode: String? = null

        @SerializedName("deliveryPromotion")
        private val deliveryPromotion: String? = null

        @SerializedName("refundGoods")
        private val refundGoods: String? = null

        @SerializedName("refundShipping")
        private val refundShipping: String? = null

        @SerializedName("promotion")
        private val promotion: String? = null

        @SerializedName("promotionCode")
        private val promotionCode: String? = null

        @SerializedName("vat")
        private val vat: String? = null

        @SerializedName("totalGoodsExVat")
        private val totalGoodsExVat = 0.0

        @SerializedName("totalGoods")
        private val totalGoods = 0.0

        @SerializedName("total")
        internal var total = 0.0
            private set

        @SerializedName("totalExVat")
        private val totalExVat = 0.0

        @SerializedName("tax")
        private val tax = 0.0

        @SerializedName("shipping")
        private val shipping = 0.0

        @SerializedName("discountExVat")
        private val discountExVat = 0.0

        @SerializedName("discount")
        private val discount = 0.0

        @SerializedName("products") // nullable?
        var products: List<ProductResponse>? = null
            private set

        inner class ProductResponse {
            @SerializedName("commerceId") // nullable
            var commerceId: String? = null
                private set

            @SerializedName("quantity")
            var quantity = 0
                private set

            @SerializedName("product") // nullable?
            var product: Product? = null
                private set

            inner class Product {
                @SerializedName("name")
                var name: String? = null
                    private set

                @SerializedName("description") // nullable?
                var description: String? = null
                    private set

                @SerializedName("id")
                var sku: String? = null
                    private set

                @SerializedName("stock") // nullable?
                private val stockText: String? = null
                val stock: Int
                    get() {
                        var stock = 0
                        if (stockText != null) {
                            try {
                                stock = stockText.toInt()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }
                        }
                        return stock
                    }

            }
        }
    }
}
