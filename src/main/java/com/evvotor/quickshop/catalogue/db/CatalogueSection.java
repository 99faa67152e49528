/*
 * Maps one named section of a catalogue's contents. A section can nest under a parent section and
 * lists the page ranges it covers. Top-level sections have a null parent, and subsections copy
 * their catalogue from the parent, so every section row carries its catalogue. That lets deletes
 * and the Catalogue.sections collection reach every level. Equality compares the name and the
 * parent chain, not the id.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

@DatabaseTable(tableName = CatalogueSectionDao.TABLE_NAME)
public class CatalogueSection {

    @DatabaseField(columnName = CatalogueSectionDao.FIELD_ID, generatedId = true, index = true)
    private int id;

    @DatabaseField(columnName = CatalogueSectionDao.FIELD_CATALOGUE, canBeNull = false, foreign = true)
    private Catalogue catalogue;

    /**
     * Null for a top-level section; CatalogueSectionDao.queryForSections selects on that.
     */
    @DatabaseField(columnName = CatalogueSectionDao.FIELD_PARENT_SECTION, foreign = true)
    private CatalogueSection parentSection;

    @DatabaseField(columnName = CatalogueSectionDao.FIELD_NAME)
    private String name;

    @ForeignCollectionField(orderColumnName = CatalogueSectionPageDao.FIELD_START)
    private ForeignCollection<CatalogueSectionPage> pages;

    /**
     * Filled from the sections whose parentSection column points at this one, sorted by name.
     */
    @ForeignCollectionField(orderColumnName = CatalogueSectionDao.FIELD_NAME)
    private ForeignCollection<CatalogueSection> subSections;

    public CatalogueSection() {
        // Default constructor needed for database access.
    }

    public CatalogueSection(Catalogue catalogue, String name) {
        this.catalogue = catalogue;
        this.name = name;
    }

    /**
     * The parent must already hold its catalogue; a null parent throws NullPointerException here.
     */
    public CatalogueSection(CatalogueSection parentSection, String name) {
        this.parentSection = parentSection;
        this.catalogue = parentSection.catalogue;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public Catalogue getCatalogue() {
        return catalogue;
    }

    public CatalogueSection getParentSection() {
        return parentSection;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the first character of the name, uppercased with UK rules; for example, "valves"
     * gives "V". An empty or null name throws.
     */
    public String getSectionTitle() {
        return name.substring(0, 1).toUpperCase(Locale.UK);
    }

    public ForeignCollection<CatalogueSectionPage> getPages() {
        return pages;
    }

    public ForeignCollection<CatalogueSection> getSubSections() {
        return subSections;
    }

    /**
     * Two sections are equal when their names match and their parents are equal, compared
     * recursively up the chain. Same-named sections under different parents therefore differ, and
     * ids are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CatalogueSection)) {
            return false;
        }
        CatalogueSection other = (CatalogueSection) o;
        if (parentSection == null) {
            return other.parentSection == null && name.equals(other.name);
        } else {
            return parentSection.equals(other.parentSection) && name.equals(other.name);
        }
    }

    /**
     * Built from the parent's hash and the name's hash, so sections that equals treats as equal
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        return (parentSection == null ? 0 : parentSection.hashCode()) * 100 * name.hashCode();
    }

}
