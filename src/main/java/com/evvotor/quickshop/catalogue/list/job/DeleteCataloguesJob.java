/*
 * Removes the downloaded data of catalogues while keeping their database rows. Each catalogue is
 * marked NotDownloaded with no local version, its files are deleted, its category, SKU, section
 * and section-page rows are removed, and a CatalogueDeleted event is posted. The job runs the
 * static delete for each catalogue in its list, in order, and delete can also be called directly.
 */
package com.evvotor.quickshop.catalogue.list.job;

import com.evvotor.quickshop.app.DatabaseHelper;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueDao;
import com.evvotor.quickshop.catalogue.db.CatalogueCategoryDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSectionPageDao;
import com.evvotor.quickshop.catalogue.db.CatalogueSkuDao;

import java.sql.SQLException;
import java.util.List;

public class DeleteCataloguesJob extends BaseJob
{
    private final EvvotorApplication app;
    private final List<Catalogue> cataloguesToDelete;

    public DeleteCataloguesJob(EvvotorApplication app, List<Catalogue> cataloguesToDelete)
    {
        super(1);
        this.app = app;
        this.cataloguesToDelete = cataloguesToDelete;
    }

    public static void delete(EvvotorApplication app, Catalogue catalogue) throws SQLException
    {
        DatabaseHelper database = app.getDatabase();
        CatalogueDao catalogueDao = database.getCatalogueDao();
        CatalogueCategoryDao catalogueCategoryDao = database.getCatalogueCategoryDao();
        CatalogueSkuDao catalogueSkuDao = database.getCatalogueSkuDao();
        CatalogueSectionDao catalogueSectionDao = database.getCatalogueSectionDao();
        CatalogueSectionPageDao catalogueSectionPageDao = database.getCatalogueSectionPageDao();

        // The row is saved as not downloaded before any files or child rows are removed, so if a
        // later step throws, the record already no longer claims to be downloaded.
        catalogue.setLocalVersion(null);
        catalogue.setState(Catalogue.State.NotDownloaded);
        catalogueDao.update(catalogue);

        catalogue.deleteFiles(app);

        catalogueCategoryDao.deleteForCatalogue(catalogue);
        catalogueSkuDao.deleteForCatalogue(catalogue);
        catalogueSectionDao.deleteForCatalogue(catalogue);
        catalogueSectionPageDao.deleteForCatalogue(catalogue);

        // Posted only after every earlier step succeeded; an SQLException before this point skips
        // it.
        app.getEventBus().post(new CatalogueDeleted(catalogue));
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable
    {
        // An exception from one catalogue ends the loop and leaves the catalogues after it
        // untouched.
        for (Catalogue catalogue : cataloguesToDelete)
        {
            delete(app, catalogue);
        }
    }

    public static class CatalogueDeleted
    {
        private final Catalogue catalogue;

        /**
         * Package-private, so only code in this package creates the event.
         */
        CatalogueDeleted(Catalogue catalogue)
        {
            this.catalogue = catalogue;
        }

        public Catalogue getCatalogue()
        {
            return catalogue;
        }
    }
}
