/*
 * Runs queries on the Project table on top of ORMLite's generic DAO; the column-name constants
 * match the columns declared in ProjectItem.
 */
package com.evvotor.quickshop.project.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.evvotor.quickshop.app.EvvotorApplication;

import java.sql.SQLException;
import java.util.List;

public class ProjectItemDao extends BaseDaoImpl<ProjectItem, Integer> {

    public static final String TABLE_NAME = "Project";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    static final String FIELD_DATE = "date";
    public static final String FIELD_MODIFIED_TIME_STAMP = "ModifiedTime";
    private static final String WEB_BASKET_NAME = "Web Basket";

    public ProjectItemDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ProjectItem.class);
    }

    /**
     * Returns every project whose id differs from the given one; an id that matches no row returns
     * all projects.
     */
    public List<ProjectItem> queryForAllExcludeWeb(int id) throws SQLException {
        return queryBuilder().where()
        .ne(FIELD_ID, id)
        .query();
    }

    /**
     * Counts projects whose date equals today's formatted date and whose name starts with Web
     * Basket; the trailing % makes LIKE a prefix match.
     */
    public long queryForTodaysWebCount() throws SQLException {
        String today = EvvotorApplication.getCurrentDateFormatted();
        QueryBuilder<ProjectItem, Integer> queryBuilder = queryBuilder();
        return queryBuilder.where()
        .eq(FIELD_DATE, today)
        .and()
        .like(FIELD_NAME, WEB_BASKET_NAME + "%")
        .countOf();
    }
}
