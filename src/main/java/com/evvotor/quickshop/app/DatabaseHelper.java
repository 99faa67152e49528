/*
 * Creates and upgrades the app's SQLite database through OrmLite and hands out one cached DAO per
 * entity table. On a fresh install onCreate builds every table. When the stored version is below
 * DATABASE_VERSION, onUpgrade instead runs, in ascending order, each step whose version is above
 * the old one. The DAO getters build their object on first call from the inherited
 * connectionSource, and close clears them so later calls build new ones.
 */
package com.evvotor.quickshop.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueCategory;
import com.evvotor.quickshop.catalogue.db.CatalogueCategoryDao;
import com.evvotor.quickshop.catalogue.db.CatalogueDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSection;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionPage;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionPageDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSku;
import com.evvotor.quickshop.catalogue.db.CatalogueSkuDao;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.product.db.ProductItemDao;
import com.evvotor.quickshop.project.db.ProjectItem;
import com.evvotor.quickshop.project.db.ProjectItemDao;
import com.evvotor.quickshop.store.locations.Store;
import com.evvotor.quickshop.store.locations.StoreDao;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Kept so upgrade steps can reach the application object.
     */
    private final Context context;

    private static final String DATABASE_NAME = "quickshop.db";
    /**
     * Raising this makes onUpgrade run once with the stored version as oldVersion, so each schema
     * change needs a matching oldVersion block there while onCreate builds the final schema
     * directly.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * Cached DAOs, created lazily by their getters and cleared by close.
     */
    private ProjectItemDao projectItemDao;
    private ProductItemDao productItemDao;
    private StoreDao storeDao;
    private CatalogueDao catalogueDao;
    private CatalogueCategoryDao catalogueCategoryDao;
    private CatalogueSkuDao catalogueSkuDao;
    private CatalogueSectionDao catalogueSectionDao;
    private CatalogueSectionPageDao catalogueSectionPageDao;



    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * This cast throws ClassCastException unless the application context is a EvvotorApplication.
     */
    protected EvvotorApplication getApp() {
        return (EvvotorApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Fresh installs go through onCreate and not onUpgrade, so these calls must give the
        // latest schema, and any table added in an upgrade step must also be created here.
        try {
            TableUtils.createTable(connectionSource, ProjectItem.class);
            TableUtils.createTable(connectionSource, ProductItem.class);
            TableUtils.createTable(connectionSource, Store.class);

            TableUtils.createTable(connectionSource, Catalogue.class);
            TableUtils.createTable(connectionSource, CatalogueCategory.class);
            TableUtils.createTable(connectionSource, CatalogueSku.class);
            TableUtils.createTable(connectionSource, CatalogueSection.class);
            TableUtils.createTable(connectionSource, CatalogueSectionPage.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            // Databases from version 1 flag the application as upgrading and reset its has-ran
            // preference before any schema change.
            getApp().setIsUpgrade(true);
            getApp().setHasRanPreference(false);
        }

        if (oldVersion < 3) {
            // With ADD COLUMN and a DEFAULT, SQLite gives rows already in Product the default
            // value instead of null.
            try {
                // adds column with default values
                // for some reason we use real and not integer
                getProductItemDao().executeRaw("ALTER TABLE 'Product' ADD COLUMN 'Is Valid Sku' REAL DEFAULT 1;");
                getProductItemDao().executeRaw("ALTER TABLE 'Product' ADD COLUMN 'Description' REAL DEFAULT '';");
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 3", e);
                throw new RuntimeException(e);
            }
        }

            if (oldVersion < 4) {
                try {
                    // Store first appears at version 4; fresh installs get it from onCreate.
                    TableUtils.createTable(connectionSource, Store.class);
                } catch (SQLException e) {
                    Log.e(DatabaseHelper.class.getName(), "Error updating database to version 4", e);
                    throw new RuntimeException(e);
                }
            }

        if (oldVersion < 5) {
            try {
                // The five catalogue tables first appear at version 5 and are built from their
                // current class definitions.
                TableUtils.createTable(connectionSource, Catalogue.class);
                TableUtils.createTable(connectionSource, CatalogueCategory.class);
                TableUtils.createTable(connectionSource, CatalogueSku.class);
                TableUtils.createTable(connectionSource, CatalogueSection.class);
                TableUtils.createTable(connectionSource, CatalogueSectionPage.class);
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 5", e);
                throw new RuntimeException(e);
            }
        }


        if (oldVersion < 6) {
            // Project rows that existed before version 6 receive the given default in
            // ModifiedTime.
            try {
                // adds column with default values
                // for some reason we use real and not integer
                getProjectItemDao().executeRaw("ALTER TABLE Project ADD COLUMN ModifiedTime REAL DEFAULT '';");
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 6", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion < 7) {
            try {
                // executeRaw runs any SQL on the shared connection, so the Store DAO can drop the
                // Message table, which no entity in this helper maps.
                getStoreDao().executeRaw("DROP TABLE Message;");
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 7", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion < 8) {
            // Existing Product rows get 0 in productItemDate, and the productPredictionItem table
            // is dropped in the same step.
            try {
                // adds column with default values
                // for some reason we use real and not integer
                getProductItemDao().executeRaw("ALTER TABLE Product ADD COLUMN productItemDate REAL DEFAULT 0;");
                getProductItemDao().executeRaw("DROP TABLE productPredictionItem;");
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 8", e);
                throw new RuntimeException(e);
            }
        }

        // Databases older than 5 are excluded because the version-5 block just created Catalogue
        // from its current class, so only tables made at versions 5 to 8 get targetAudience added
        // here.
        if (oldVersion < 9 && oldVersion >= 5) {
            try {
                // update catalogue with target audience
                getCatalogueDao().executeRaw("ALTER TABLE Catalogue ADD COLUMN targetAudience INTEGER;");

            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 9", e);
                throw new RuntimeException(e);
            }
        }

        // No step exists for versions 10 to 12, so databases at 9 to 12 run only this block.
        if (oldVersion < 13) {
            try {
                getStoreDao().executeRaw("DROP TABLE Receipt;");
                getStoreDao().executeRaw("DROP TABLE ReceiptLine;");
            } catch (SQLException e) {
                Log.e(DatabaseHelper.class.getName(), "Error updating database to version 13", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each getter builds its DAO on first call from the inherited connectionSource and returns
     * that same instance until close clears it; the upgrade steps above use these getters too.
     */
    public ProjectItemDao getProjectItemDao() throws SQLException {
        if (projectItemDao == null) {
            projectItemDao = new ProjectItemDao(connectionSource);
        }
        return projectItemDao;
    }

    public ProductItemDao getProductItemDao() throws SQLException {
        if (productItemDao == null) {
            productItemDao = new ProductItemDao(connectionSource);
        }
        return productItemDao;
    }

    public StoreDao getStoreDao() throws SQLException {
        if (storeDao == null) {
            storeDao = new StoreDao(connectionSource);
        }
        return storeDao;
    }


    public CatalogueDao getCatalogueDao() throws SQLException {
        if (catalogueDao == null) {
            catalogueDao = new CatalogueDao(connectionSource);
        }
        return catalogueDao;
    }

    public CatalogueCategoryDao getCatalogueCategoryDao() throws SQLException {
        if (catalogueCategoryDao == null) {
            catalogueCategoryDao = new CatalogueCategoryDao(connectionSource);
        }
        return catalogueCategoryDao;
    }

    public CatalogueSkuDao getCatalogueSkuDao() throws SQLException {
        if (catalogueSkuDao == null) {
            catalogueSkuDao = new CatalogueSkuDao(connectionSource);
        }
        return catalogueSkuDao;
    }

    public CatalogueSectionDao getCatalogueSectionDao() throws SQLException {
        if (catalogueSectionDao == null) {
            catalogueSectionDao = new CatalogueSectionDao(connectionSource);
        }
        return catalogueSectionDao;
    }

    public CatalogueSectionPageDao getCatalogueSectionPageDao() throws SQLException {
        if (catalogueSectionPageDao == null) {
            catalogueSectionPageDao = new CatalogueSectionPageDao(connectionSource);
        }
        return catalogueSectionPageDao;
    }


    @Override
    public void close() {
        // Clearing the cached DAOs after the connection closes makes a later getter call build a
        // new DAO instead of returning one tied to the closed connection.
        super.close();
        projectItemDao = null;
        productItemDao = null;
        storeDao = null;

        catalogueDao = null;
        catalogueCategoryDao = null;
        catalogueSkuDao = null;
        catalogueSectionDao = null;
        catalogueSectionPageDao = null;
    }


}
