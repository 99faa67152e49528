/*
 * Gives ORMLite access to CatalogueSectionPage rows, holds the column names shared with the
 * entity, and adds a bulk delete by catalogue.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CatalogueSectionPageDao extends BaseDaoImpl<CatalogueSectionPage, Integer> {

    public static final String TABLE_NAME = "CatalogueSectionPage";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CATALOGUE = "catalogue";
    public static final String FIELD_CATALOGUE_SECTION = "catalogueSection";
    public static final String FIELD_START = "start";
    public static final String FIELD_END = "end";

    public CatalogueSectionPageDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CatalogueSectionPage.class);
    }

    /**
     * Filters on the page's own catalogue column, so the pages of every section level go in one
     * statement without loading the sections first.
     */
    public void deleteForCatalogue(Catalogue catalogue) throws SQLException {
        DeleteBuilder<CatalogueSectionPage, Integer> deleteBuilder = deleteBuilder();
        Where<CatalogueSectionPage, Integer> deleteWhere = deleteBuilder.where();
        deleteWhere.eq(FIELD_CATALOGUE, catalogue);
        delete(deleteBuilder.prepare());
    }

}
