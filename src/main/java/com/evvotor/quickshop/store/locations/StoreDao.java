/*
 * ORMLite data access for Store rows: it prunes rows whose Id is outside a given set, and looks
 * stores up by a latitude/longitude rectangle such as one from LocationUtils.calculateBoundingBox,
 * by a substring across name and address columns, or by branch code. Each method builds a where
 * clause from the column-name constants, prepares it and runs it through the inherited BaseDaoImpl
 * query or delete.
 */
package com.evvotor.quickshop.store.locations;

import android.graphics.RectF;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StoreDao extends BaseDaoImpl<Store, String> {

    /**
     * Column names the where clauses below filter on.
     */
    static final String FIELD_ADDRESS = "address";
    static final String FIELD_ADDRESS2 = "address2";
    static final String FIELD_BRANCH_CODE = "branchCode";
    static final String FIELD_COUNTY = "county";
    static final String FIELD_ID = "Id";
    static final String FIELD_IS_NEW = "isNew";
    static final String FIELD_LAT = "lat";
    static final String FIELD_LNG = "lng";
    static final String FIELD_NAME = "name";
    static final String FIELD_POSTCODE = "postCode";
    static final String FIELD_STANDARD_OPEN_HOURS = "standardOpenHours";
    static final String FIELD_TOWN = "town";
    static final String FIELD_WEB = "web";
    static final String TABLE_NAME = "Store";
    
    public StoreDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Store.class);
    }

    /**
     * Deletes every row whose Id is not in ids and returns the number of rows removed.
     */
    public int deleteOthers(List<String> ids) throws SQLException {
        DeleteBuilder<Store, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().notIn(FIELD_ID, ids);
        return this.delete(deleteBuilder.prepare());
    }

    public List<Store> queryInBoundingBox(RectF bounds) throws SQLException {
        QueryBuilder<Store, String> qb = queryBuilder();
        // Latitude must lie in (left, right] and longitude in (bottom, top]: the lower edges are
        // exclusive and the upper ones inclusive.
        qb.where()
                .gt(FIELD_LAT, bounds.left)
                .and()
                .le(FIELD_LAT, bounds.right)
                .and()
                .gt(FIELD_LNG, bounds.bottom)
                .and()
                .le(FIELD_LNG, bounds.top);
        return query(qb.prepare());
    }

    public List<Store> queryForPartialNameString(String searchString) throws SQLException {
        QueryBuilder<Store, String> qb = queryBuilder();
        // The same %term% pattern is tested against five columns joined by OR; SelectArg binds it
        // as a query parameter, while % or _ inside the term still act as LIKE wildcards.
        qb.where()
                .like(FIELD_NAME, new SelectArg("%" + searchString + "%"))
                .or()
                .like(FIELD_ADDRESS, new SelectArg("%" + searchString + "%"))
                .or()
                .like(FIELD_TOWN, new SelectArg("%" + searchString + "%"))
                .or()
                .like(FIELD_COUNTY, new SelectArg("%" + searchString + "%"))
                .or()
                .like(FIELD_POSTCODE, new SelectArg("%" + searchString + "%"));
        return query(qb.prepare());
    }

    public Store queryForBranchCode(String branchCode) throws SQLException {
        QueryBuilder<Store, String> qb = queryBuilder();
        qb.where()
                .eq(FIELD_BRANCH_CODE, branchCode);
        // queryForFirst yields null when no row matches.
        return queryForFirst(qb.prepare());
    }
}
