/*
 * Gson reads a catalogue list response into a status code and a list of catalogue entries.
 * updateDBObject copies one entry onto a stored Catalogue record, picks one thumbnail URL and
 * reports whether the server's version is newer.
 */
package com.evvotor.quickshop.catalogue.list;

import com.google.gson.annotations.SerializedName;
import com.evvotor.quickshop.catalogue.db.Catalogue;

import java.util.List;

public class CatalogueResponse
{
    @SerializedName("Status")
    private int status;

    @SerializedName("Catalogues")
    private List<CatalogueJSON> catalogues;

    public int getStatus()
    {
        return status;
    }

    public List<CatalogueJSON> getCatalogues()
    {
        return catalogues;
    }

    /**
     * Read only inside CatalogueJSON.updateDBObject; it is package-private and has no getters.
     */
    static class Thumbnail
    {
        @SerializedName("Width")
        private int width;

        @SerializedName("Height")
        private int height;

        @SerializedName("Url")
        private String url;
    }

    public static class CatalogueJSON
    {
        @SerializedName("Id")
        private int id;

        @SerializedName("Version")
        private int version;

        @SerializedName("Name")
        private String name;

        @SerializedName("Size")
        private long size;

        @SerializedName("Description")
        private String description;

        @SerializedName("Url")
        private String url;

        @SerializedName("Thumbnails")
        private List<Thumbnail> thumbnails;

        @SerializedName("CategoryFileUrl")
        private String categoryFileUrl;

        @SerializedName("Main")
        private boolean main;

        /**
         * Boxed so that a missing key stays null instead of becoming 0, and it is passed to the
         * record as it is.
         */
        @SerializedName("TargetAudience")
        private Integer targetAudience;

        @SerializedName("SkuFileUrl")
        private String skuFileUrl;

        @SerializedName("IndexFileUrl")
        private String indexFileUrl;

        public int getId()
        {
            return id;
        }

        public int getVersion()
        {
            return version;
        }

        public String getName()
        {
            return name;
        }

        public long getSize()
        {
            return size;
        }

        public String getDescription()
        {
            return description;
        }

        public String getUrl()
        {
            return url;
        }

        public String getCategoryFileUrl()
        {
            return categoryFileUrl;
        }

        public boolean isMain()
        {
            return main;
        }

        /**
         * Overwrites every mapped field of the record with this entry's values. It returns true
         * only when this version is strictly higher than the stored one, so a changed name or URL
         * at the same version still returns false.
         */
        public boolean updateDBObject(Catalogue catalogue, int intendedWidth)
        {
            // Must be computed before setVersion below, since comparing afterwards would always
            // give false.
            boolean changed = version > catalogue.getVersion();
            catalogue.setVersion(version);
            catalogue.setName(name);
            catalogue.setSize(size);
            catalogue.setDescription(description);
            catalogue.setFile(url);
            catalogue.setCategoryDataUrl(categoryFileUrl);
            catalogue.setSkuDataUrl(skuFileUrl);
            catalogue.setIndexDataUrl(indexFileUrl);
            catalogue.setMain(main);
            catalogue.setTargetAudience(targetAudience);

            Thumbnail bestThumb = null;
            // bestThumb is the smallest nearest thumbnail to the width of intendedWidth
            if (thumbnails != null)
            {
                for (Thumbnail thumb : thumbnails)
                {
                    // Only strictly wider thumbnails count: with widths 100, 300 and 500 and an
                    // intendedWidth of 250 this picks 300. A width equal to intendedWidth is
                    // skipped, and among equal widths the first one listed wins.
                    if (thumb.width > intendedWidth && (bestThumb == null || thumb.width < bestThumb.width))
                        bestThumb = thumb;
                }

                // No thumbnail is wider than intendedWidth, so fall back to the widest: widths 100
                // and 300 with an intendedWidth of 600 give 300.
                if (bestThumb == null)
                {
                    for (Thumbnail thumb : thumbnails)
                    {
                        if (bestThumb == null || bestThumb.width < thumb.width)
                            bestThumb = thumb;
                    }
                }
            }
            // A null or empty thumbnail list sets the record's thumbnail to null.
            catalogue.setThumbnail(bestThumb != null ? bestThumb.url : null);

            return changed;
        }
    }
}
