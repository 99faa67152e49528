/*
 * Gson maps a JSON array of index sections onto this list. Each section has a name, a list of
 * start and end page ranges and nested sections of the same type, so the index forms a tree of any
 * depth.
 */
package com.evvotor.quickshop.catalogue.list;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class IndexDataJSON extends LinkedList<IndexDataJSON.Section>
{
    public static class Section
    {
        @SerializedName("Name")
        private String name;
        @SerializedName("Pages")
        private List<Page> pages;
        /**
         * Null rather than empty when a section has no "Sections" key, so code walking the tree
         * must check before recursing.
         */
        @SerializedName("Sections")
        private List<Section> subSections;

        public String getName()
        {
            return name;
        }

        public List<Page> getPages()
        {
            return pages;
        }

        public List<Section> getSubSections()
        {
            return subSections;
        }
    }

    public static class Page
    {
        @SerializedName("Start")
        private int start;
        @SerializedName("End")
        private int end;

        public int getStart()
        {
            return start;
        }

        public int getEnd()
        {
            return end;
        }
    }
}
