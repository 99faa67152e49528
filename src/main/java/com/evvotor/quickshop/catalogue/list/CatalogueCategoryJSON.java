/*
 * Gson maps a JSON array of category entries onto this list, each entry giving a category name and
 * a page number.
 */
package com.evvotor.quickshop.catalogue.list;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

public class CatalogueCategoryJSON extends LinkedList<CatalogueCategoryJSON.Category>
{
    public static class Category
    {
        @SerializedName("category")
        private String name;
        @SerializedName("page")
        private int page;

        public String getName()
        {
            return name;
        }

        public int getPage()
        {
            return page;
        }
    }
}
