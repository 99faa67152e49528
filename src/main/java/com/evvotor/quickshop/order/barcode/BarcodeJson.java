/*
 * Gson model of the JSON payload behind an order barcode. Java field names differ from JSON keys
 * where annotated: products is written as "items", and Product.quantity as "qty".
 */
package com.evvotor.quickshop.order.barcode;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BarcodeJson {
    @SerializedName("os")
    public String os;

    @SerializedName("uid")
    public String uid;

    @SerializedName("items")
    public List<Product> products;

    @SerializedName("promos")
    public List<Promo> promos;

    @SerializedName("pushtoken")
    public String pushtoken;

    /**
     * One line item, holding a product code and a count, written as {"sku":…, "qty":…}.
     */
    public static class Product {
        @SerializedName("sku")
        public final String sku;
        
        @SerializedName("qty")
        public final int quantity;

        public Product(String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }
    }

    public static class Promo {
        @SerializedName("code")
        public final String code;

        public Promo(String code) {
            this.code = code;
        }
    }
}
