/*
 * Searches and maintains CatalogueSku rows within one catalogue. It offers a search that matches
 * text anywhere in descriptions or at the start of codes, an exact lookup by uppercased code, and
 * a bulk delete by catalogue.
 */
package com.evvotor.quickshop.catalogue.db;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

public class CatalogueSkuDao extends BaseDaoImpl<CatalogueSku, String> {

    /**
     * Log tag used by queryForCode.
     */
    public static final String TAG = "Product";

    public static final String TABLE_NAME = "CatalogueSku";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CATALOGUE = "catalogue";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_DESCRIPTION = "description";

    public CatalogueSkuDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CatalogueSku.class);
    }

    /**
     * Descriptions match when they contain the term anywhere, and codes match when they start with
     * it. For example, the term 12 matches a code beginning 12 and a description with 12 in the
     * middle. Case handling follows the database's LIKE rules.
     */
    public List<CatalogueSku> queryForSearch(Catalogue catalogue, String searchTerm) throws SQLException {
        QueryBuilder<CatalogueSku, String> queryBuilder = queryBuilder();
        Where<CatalogueSku, String> catalogueSkuWhere = queryBuilder.where();
        catalogueSkuWhere
                .like(FIELD_DESCRIPTION, "%" + searchTerm + "%").or()
                .like(FIELD_CODE, searchTerm + "%")
                .and()
                .eq(FIELD_CATALOGUE, catalogue);
        return query(queryBuilder.prepare());
    }

    /**
     * Returns null at once for a null catalogue. Otherwise it returns the first row of that
     * catalogue whose code equals the given code uppercased in the default locale, or null if none
     * matches; for example, "ab12" looks up "AB12". A null code throws NullPointerException.
     */
    public CatalogueSku queryForCode(Catalogue catalogue, String code) throws SQLException {
        if (catalogue == null) {
            return null;
        }

        // Debug log of the code being looked up and the catalogue's size.
        Log.d(TAG, "code: " + code + " Catalogue size: " + catalogue.getSize());

        String query = code.toUpperCase(Locale.getDefault());
        QueryBuilder<CatalogueSku, String> queryBuilder = queryBuilder();
        Where<CatalogueSku, String> catalogueSkuWhere = queryBuilder.where();
        catalogueSkuWhere
                .eq(FIELD_CATALOGUE, catalogue).and()
                .eq(FIELD_CODE, query);
        return queryForFirst(queryBuilder.prepare());
    }

    /**
     * Removes every SKU of the catalogue in one statement.
     */
    public void deleteForCatalogue(Catalogue catalogue) throws SQLException {
        DeleteBuilder<CatalogueSku, String> deleteBuilder = deleteBuilder();
        Where<CatalogueSku, String> deleteWhere = deleteBuilder.where();
        deleteWhere.eq(FIELD_CATALOGUE, catalogue);
        delete(deleteBuilder.prepare());
    }

}
