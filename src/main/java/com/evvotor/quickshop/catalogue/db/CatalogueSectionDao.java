/*
 * Gives ORMLite access to CatalogueSection rows. It queries a catalogue's top-level sections,
 * whose subsections are reached through each section's foreign collection, and it deletes sections
 * in bulk by catalogue.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CatalogueSectionDao extends BaseDaoImpl<CatalogueSection, Integer> {

    static final String TABLE_NAME = "CatalogueSection";
    static final String FIELD_ID = "id";
    static final String FIELD_CATALOGUE = "catalogue";
    static final String FIELD_PARENT_SECTION = "parentSection";
    static final String FIELD_NAME = "name";

    public CatalogueSectionDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CatalogueSection.class);
    }

    /**
     * Returns only sections with no parent, in no fixed order; nested sections come from
     * getSubSections.
     */
    public List<CatalogueSection> queryForSections(Catalogue catalogue) throws SQLException {
        QueryBuilder<CatalogueSection, Integer> queryBuilder = queryBuilder();
        Where<CatalogueSection, Integer> catalogueSectionWhere = queryBuilder.where();
        catalogueSectionWhere
                .eq(FIELD_CATALOGUE, catalogue).and()
                .isNull(FIELD_PARENT_SECTION);
        return query(queryBuilder.prepare());
    }

    /**
     * Matching on the catalogue column alone removes every level of the tree in one statement,
     * because subsections carry their catalogue too. Page rows are left alone here;
     * CatalogueSectionPageDao has its own delete.
     */
    public void deleteForCatalogue(Catalogue catalogue) throws SQLException {
        DeleteBuilder<CatalogueSection, Integer> deleteBuilder = deleteBuilder();
        Where<CatalogueSection, Integer> deleteWhere = deleteBuilder.where();
        deleteWhere.eq(FIELD_CATALOGUE, catalogue);
        delete(deleteBuilder.prepare());
    }

}
