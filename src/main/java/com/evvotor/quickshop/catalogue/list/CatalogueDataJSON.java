/*
 * Gson fills these classes from a JSON object whose "sections" array holds sections, each with a
 * title, a page number and its own list of named products with page numbers. An absent key leaves
 * an int field at 0 and a list or string field null.
 */
package com.evvotor.quickshop.catalogue.list;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogueDataJSON
{
    @SerializedName("sections")
    private List<Section> sections;

    public List<Section> getSections()
    {
        return sections;
    }

    public static class Product
    {
        @SerializedName("name")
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

    public static class Section
    {
        @SerializedName("page")
        private int page;
        @SerializedName("title")
        private String title;
        @SerializedName("products")
        private List<Product> products;

        public String getTitle()
        {
            return title;
        }

        public int getPage()
        {
            return page;
        }

        public List<Product> getProducts()
        {
            return products;
        }
    }
}
