/*
 * Queries and maintains Catalogue rows. A catalogue is current while its removedDate is null. The
 * user type maps to an audience code, which puts specialist catalogues in front of the current
 * list and widens the old list. deleteOthers reconciles the table with a list of ids to keep:
 * absent catalogues that have a local copy are stamped as removed, and absent ones without a copy
 * are deleted.
 */
package com.evvotor.quickshop.catalogue.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.evvotor.quickshop.home.UserType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CatalogueDao extends BaseDaoImpl<Catalogue, Integer> {

    /**
     * Column names that the Catalogue annotations refer to, so renaming one changes the schema.
     */
    public static final String TABLE_NAME = "Catalogue";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    static final String FIELD_FILE = "file";
    static final String FIELD_THUMBNAIL = "thumbnail";
    static final String FIELD_CATEGORY_DATA = "categoryData";
    static final String FIELD_SKU_DATA = "skuData";
    static final String FIELD_INDEX_DATA = "indexData";
    static final String FIELD_MAIN = "main";
    static final String FIELD_VERSION = "version";
    static final String FIELD_SIZE = "size";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_STATE = "state";
    public static final String FIELD_TARGET_AUDIENCE = "targetAudience";
    public static final String FIELD_REMOVED_DATE = "removedDate";
    public static final String FIELD_LOCAL_VERSION = "localVersion";


    public CatalogueDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Catalogue.class);
    }

    /**
     * Returns the first catalogue flagged main, or null if there is none; no ordering is applied,
     * so if several are flagged the one returned is not fixed.
     */
    public Catalogue queryForMain() throws SQLException {
        QueryBuilder<Catalogue, Integer> queryBuilder = queryBuilder();
        Where<Catalogue, Integer> catalogueWhere = queryBuilder.where();
        catalogueWhere.eq(FIELD_MAIN, true);
        return queryForFirst(queryBuilder.prepare());
    }

    /**
     * Builds the list in two parts. The general part holds catalogues that are not removed and
     * have no audience, main first, then highest id first. When the user type maps to an audience,
     * the specialist list goes in front. For PLUMBFIX, audience-1 catalogues come first, followed
     * by the general ones; for an unmapped or null type, only the general ones are returned.
     */
    public List<Catalogue> queryForCurrent(UserType userType) throws SQLException {
        QueryBuilder<Catalogue, Integer> queryBuilder = queryBuilder();
        Where<Catalogue, Integer> catalogueWhere = queryBuilder.where();
        catalogueWhere
                .isNull(FIELD_REMOVED_DATE).and()
                .isNull(FIELD_TARGET_AUDIENCE);
        queryBuilder.orderBy(FIELD_MAIN, false)
                .orderBy(FIELD_ID, false);

        List<Catalogue> currentCatalogues = query(queryBuilder.prepare());
        List<Catalogue> specialistCatalogues = queryForSpecialistCatalogues(userType);
        if (specialistCatalogues != null) {
            List<Catalogue> catalogues = new ArrayList<>(specialistCatalogues.size() + currentCatalogues.size());
            catalogues.addAll(specialistCatalogues);
            catalogues.addAll(currentCatalogues);
            return catalogues;
        }

        return currentCatalogues;
    }

    /**
     * Old catalogues are those with a removedDate, sorted by most recently removed and then main
     * first. General ones are always included, plus those for the user's audience when it maps to
     * one, so catalogues for the other audience never appear.
     */
    public List<Catalogue> queryForOld(UserType userType) throws SQLException {
        QueryBuilder<Catalogue, Integer> queryBuilder = queryBuilder();
        queryBuilder.orderBy(FIELD_REMOVED_DATE, false);
        Where<Catalogue, Integer> catalogueWhere = queryBuilder.where();
        Integer targetAudience = getTargetAudience(userType);
        // Without an audience code the filter is removed AND general; with one it is removed AND
        // (general OR this audience).
        if (targetAudience == null) {
            catalogueWhere
                    .and(
                            catalogueWhere.isNotNull(FIELD_REMOVED_DATE),
                            catalogueWhere.isNull(FIELD_TARGET_AUDIENCE));
        } else {
            catalogueWhere
                    .and(
                            catalogueWhere.isNotNull(FIELD_REMOVED_DATE),
                            catalogueWhere.or(
                                    catalogueWhere.isNull(FIELD_TARGET_AUDIENCE),
                                    catalogueWhere.eq(FIELD_TARGET_AUDIENCE, targetAudience)));

        }
        queryBuilder.orderBy(FIELD_MAIN, false);
        return query(queryBuilder.prepare());
    }

    /**
     * The given ids are the full set to keep, and the order of the two statements matters. Absent
     * rows with a localVersion are first given the current time as removedDate, then absent rows
     * without one are deleted. The return value counts only the deletions. For example, keeping
     * [1,2] when row 3 has localVersion 4 and row 5 has none stamps row 3, deletes row 5 and
     * returns 1.
     */
    public int deleteOthers(List<Integer> catalogueIds) throws SQLException {

        //Set removed dates on local catalogues.
        long removedDate = System.currentTimeMillis();
        UpdateBuilder<Catalogue, Integer> updateBuilder = updateBuilder();
        Where<Catalogue, Integer> updateWhere = updateBuilder.where();

        updateWhere
                .notIn(FIELD_ID, catalogueIds)
                .and()
                .isNotNull(FIELD_LOCAL_VERSION);
        updateBuilder.updateColumnValue(
                FIELD_REMOVED_DATE,
                removedDate);
        update(updateBuilder.prepare());

        //Delete the rest.
        DeleteBuilder<Catalogue, Integer> deleteBuilder = deleteBuilder();
        Where<Catalogue, Integer> deleteWhere = deleteBuilder.where();
        deleteWhere
                .notIn(FIELD_ID, catalogueIds)
                .and()
                .isNull(FIELD_LOCAL_VERSION);

        return super.delete(deleteBuilder.prepare());

    }

    /**
     * Returns null rather than an empty list when the user type has no audience code, which is how
     * queryForCurrent knows to skip the merge. Otherwise it returns the non-removed catalogues for
     * that audience, main first, then highest id first.
     */
    public List<Catalogue> queryForSpecialistCatalogues(UserType userType) throws SQLException {

        Integer targetAudience = getTargetAudience(userType);
        if (targetAudience == null) {
            return null;
        }

        QueryBuilder<Catalogue, Integer> queryBuilder = queryBuilder();
        Where<Catalogue, Integer> catalogueWhere = queryBuilder.where();
        catalogueWhere
                .isNull(FIELD_REMOVED_DATE).and()
                .eq(FIELD_TARGET_AUDIENCE, targetAudience);

        queryBuilder.orderBy(FIELD_MAIN, false)
                .orderBy(FIELD_ID, false);
        return query(queryBuilder.prepare());

    }

    /**
     * Returns every catalogue whose stored state is Downloading, in no set order.
     */
    public List<Catalogue> queryForDownloading() throws SQLException {
        QueryBuilder<Catalogue, Integer> queryBuilder = queryBuilder();
        Where<Catalogue, Integer> catalogueWhere = queryBuilder.where();
        catalogueWhere.eq(FIELD_STATE, Catalogue.State.Downloading);
        return query(queryBuilder.prepare());
    }


    /**
     * Maps ELECTRICFIX to 0 and PLUMBFIX to 1. Any other value, null included, gives null, which
     * callers read as general catalogues only.
     */
    private Integer getTargetAudience(UserType userType) {
        if (UserType.ELECTRICFIX.equals(userType)) {
            return 0;
        } else if (UserType.PLUMBFIX.equals(userType)) {
            return 1;
        } else {
            return null;
        }
    }

}
