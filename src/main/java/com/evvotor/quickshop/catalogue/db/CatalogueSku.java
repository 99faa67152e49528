/*
 * Maps one product code in a catalogue to the page it appears on and its description, linked to
 * its catalogue row. Equality and hashing use the code alone.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CatalogueSkuDao.TABLE_NAME)
public class CatalogueSku {

    /**
     * Assigned by the database on insert; lookups go by catalogue and code, not by this id.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @DatabaseField(columnName = CatalogueSkuDao.FIELD_ID, generatedId = true, index = true)
    private int id;

    @DatabaseField(columnName = CatalogueSkuDao.FIELD_CATALOGUE, canBeNull = false, foreign = true)
    private Catalogue catalogue;

    @DatabaseField(columnName = CatalogueSkuDao.FIELD_CODE)
    private String code;

    @DatabaseField(columnName = CatalogueSkuDao.FIELD_PAGE)
    private int page;

    @DatabaseField(columnName = CatalogueSkuDao.FIELD_DESCRIPTION)
    private String description;

    public CatalogueSku() {
        // Default constructor needed for database access.
    }

    /**
     * Stores the code as given. CatalogueSkuDao.queryForCode compares against an uppercased code,
     * so a code must be stored in uppercase to be found that way.
     */
    public CatalogueSku(Catalogue catalogue, String code, int page, String description) {
        this.catalogue = catalogue;
        this.code = code;
        this.page = page;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public Catalogue getCatalogue() {
        return catalogue;
    }

    public String getCode() {
        return code;
    }

    public int getPage() {
        return page;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Objects with equal codes are equal even when they belong to different catalogues, and a null
     * code throws; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CatalogueSku)) {
            return false;
        }

        CatalogueSku other = (CatalogueSku) o;

        return this.code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return this.code.hashCode();
    }

    /**
     * Includes the owning Catalogue's toString, which prints that catalogue's fields and
     * collections as well.
     */
    @Override
    public String toString() {
        return "CatalogueSku{" +
                "id=" + id +
                ", catalogue=" + catalogue +
                ", code='" + code + '\'' +
                ", page=" + page +
                ", description='" + description + '\'' +
                '}';
    }
}
