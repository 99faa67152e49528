/*
 * Gson maps a JSON array of SKU entries onto this list, each entry giving a code, a description
 * and a page number. Missing keys leave the strings null and the page at 0.
 */
package com.evvotor.quickshop.catalogue.list;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

public class CatalogueSkuJSON extends LinkedList<CatalogueSkuJSON.Sku>
{
    public static class Sku
    {
        @SerializedName("code")
        private String code;
        @SerializedName("page")
        private int page;
        @SerializedName("description")
        private String description;

        public String getCode()
        {
            return code;
        }

        public int getPage()
        {
            return page;
        }

        public String getDescription()
        {
            return description;
        }
    }
}
