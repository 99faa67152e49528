package com.evvotor.quickshop.product.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductItemDao extends BaseDaoImpl<ProductItem, Integer> {

    /**
     * Column names of the Product table. Description, Is Valid Sku and productItemDate are also
     * named in DatabaseHelper's upgrade SQL.
     */
    public static final String TABLE_NAME = "Product";
    public static final String FIELD_ID = "id";
    public static final String FIELD_PROJECT_ID = "projectId";
    public static final String FIELD_SKU = "sku";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_DESCRIPTION = "Description";
    public static final String FIELD_IS_VALID_SKU = "Is Valid Sku";
    public static final String FIELD_DATE = "productItemDate";

    public ProductItemDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ProductItem.class);
    }

    /**
     * All products of one project.
     */
    public List<ProductItem> queryForListId(int projectId) throws SQLException {
        return queryBuilder().where()
        .eq(FIELD_PROJECT_ID, projectId)
        .query();
    }

    /**
     * Products of one project with exactly this SKU. Notes have no SKU, so a blank one matches
     * nothing: an edited note is saved, not taken for a duplicate of the list's other notes.
     */
    public List<ProductItem> queryForSku(String sku, int projectId) throws SQLException {
        if (sku == null || sku.isEmpty()) {
            return new ArrayList<>();
        }
        return queryBuilder().where()
        .eq(FIELD_SKU, new SelectArg(sku))
        .and()
        .eq(FIELD_PROJECT_ID, projectId)
        .query();
    }

    /**
     * Every product of every project, newest first.
     */
    public List<ProductItem> queryForAllSortByDate() throws SQLException {
        return queryBuilder()
        .orderBy(FIELD_DATE, false)
        .query();
    }
}
