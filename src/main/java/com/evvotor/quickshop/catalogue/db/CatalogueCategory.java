/*
 * Maps one entry of a catalogue's category list, a name and the page it points to, to a row whose
 * catalogue column links it to the owning Catalogue.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CatalogueCategoryDao.TABLE_NAME)
public class CatalogueCategory {

    /**
     * Assigned by the database on insert, so it stays 0 on instances built with the public
     * constructor until the DAO creates them.
     */
    @DatabaseField(columnName = CatalogueCategoryDao.FIELD_ID, generatedId = true, index = true)
    private int id;

    /**
     * Required link, stored as the catalogue's id; CatalogueCategoryDao.deleteForCatalogue filters
     * on this column.
     */
    @DatabaseField(columnName = CatalogueCategoryDao.FIELD_CATALOGUE, canBeNull = false, foreign = true)
    private Catalogue catalogue;

    @DatabaseField(columnName = CatalogueCategoryDao.FIELD_NAME)
    private String name;

    @DatabaseField(columnName = CatalogueCategoryDao.FIELD_PAGE)
    private int page;

    public CatalogueCategory() {
        // Default constructor needed for database access.
    }

    public CatalogueCategory(Catalogue catalogue, String name, int page) {
        this.catalogue = catalogue;
        this.name = name;
        this.page = page;
    }

    public int getId() {
        return id;
    }

    public Catalogue getCatalogue() {
        return catalogue;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }

}
