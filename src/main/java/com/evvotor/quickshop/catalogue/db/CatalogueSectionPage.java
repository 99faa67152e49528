/*
 * Maps one page range of a section to a row linked both to that section and directly to the
 * catalogue, and formats the range for display through string resources.
 */
package com.evvotor.quickshop.catalogue.db;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evvotor.quickshop.R;

@DatabaseTable(tableName = CatalogueSectionPageDao.TABLE_NAME)
public class CatalogueSectionPage {

    @DatabaseField(columnName = CatalogueSectionPageDao.FIELD_ID, generatedId = true, index = true)
    private int id;

    /**
     * Copied from the section so that CatalogueSectionPageDao can delete pages by catalogue
     * without going through the sections.
     */
    @DatabaseField(columnName = CatalogueSectionPageDao.FIELD_CATALOGUE, canBeNull = false, foreign = true)
    private Catalogue catalogue;

    @DatabaseField(columnName = CatalogueSectionPageDao.FIELD_CATALOGUE_SECTION, canBeNull = false, foreign = true)
    private CatalogueSection catalogueSection;

    @DatabaseField(columnName = CatalogueSectionPageDao.FIELD_START)
    private int start;

    @DatabaseField(columnName = CatalogueSectionPageDao.FIELD_END)
    private int end;

    public CatalogueSectionPage() {
        // Default constructor needed for database access.
    }

    /**
     * Takes the catalogue from the section, so the section must already have one set.
     */
    public CatalogueSectionPage(CatalogueSection catalogueSection, int start, int end) {
        this.catalogue = catalogueSection.getCatalogue();
        this.catalogueSection = catalogueSection;
        this.start = start;
        this.end = end;
    }

    public int getId() {
        return id;
    }

    public Catalogue getCatalogue() {
        return catalogue;
    }

    public CatalogueSection getCatalogueSection() {
        return catalogueSection;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Shows a single page, using start only, when start equals end or the range runs backwards.
     * For example, 12 to 12 and 12 to 9 both give the one-page string for 12, while 12 to 15 gives
     * the range string with 12 and 15.
     */
    public String getPageRangeForDisplay(Context context) {
        if (start == end || end < start) {
            return context.getString(R.string.catalogue_contents_page, start);
        }
        return context.getString(R.string.catalogue_contents_page_range, start, end);
    }

}
