/*
 * Holds a stock-check reply parsed by Gson: a result code, messages and a product with its branch
 * stock, whose JSON name fills description.
 */
package com.evvotor.quickshop.project.job;

import com.google.gson.annotations.SerializedName;

public class CheckStockResponse {
    @SerializedName("product")
    public Product product;
    @SerializedName("result")
    public int result;
    @SerializedName("messages")
    public String[] messages;

    public static class Product {
        @SerializedName("name")
        public String description;
        @SerializedName("cpcBranchStock")
        public int cpcBranchStock;
    }
}
