/*
 * Gives ORMLite access to CatalogueCategory rows, holds the column names that the entity's
 * annotations use, and adds a bulk delete by catalogue.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CatalogueCategoryDao extends BaseDaoImpl<CatalogueCategory, Integer> {

    public static final String TABLE_NAME = "CatalogueCategory";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CATALOGUE = "catalogue";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PAGE = "page";

    public CatalogueCategoryDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CatalogueCategory.class);
    }

    /**
     * Issues a single DELETE for every category whose catalogue column equals the given
     * catalogue's id; a catalogue with no categories deletes nothing.
     */
    public void deleteForCatalogue(Catalogue catalogue) throws SQLException {
        DeleteBuilder<CatalogueCategory, Integer> deleteBuilder = deleteBuilder();
        Where<CatalogueCategory, Integer> deleteWhere = deleteBuilder.where();
        deleteWhere.eq(FIELD_CATALOGUE, catalogue);
        delete(deleteBuilder.prepare());
    }

}
