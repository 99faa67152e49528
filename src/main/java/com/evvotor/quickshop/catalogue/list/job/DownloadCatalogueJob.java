/*
 * Downloads one catalogue's PDF and its category, SKU and index JSON files into local storage,
 * then loads the JSON into database tables, posting started, progress, complete and error events
 * on the app event bus. onRun checks free space, marks the catalogue Downloading and calls
 * download(), which runs downloadFiles() then importData() and only then stores the new local
 * version and the Downloaded state. Only the PDF and SKU files are fetched up front; category and
 * index files are fetched during import when reading them finds no file. A synchronized cancel
 * flag set by cancel() is polled between every step and inside every loop, and a canceled run ends
 * without an error event.
 */
package com.evvotor.quickshop.catalogue.list.job;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvotor.quickshop.app.DatabaseHelper;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.app.base.JobQueueName;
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
import com.evvotor.quickshop.catalogue.list.CatalogueCategoryJSON;
import com.evvotor.quickshop.catalogue.list.CatalogueSkuJSON;
import com.evvotor.quickshop.catalogue.list.IndexDataJSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

/**
 * Progress runs 0 to 100: the PDF download fills up to 70, then each later download or import step
 * adds 5.
 */
public class DownloadCatalogueJob extends BaseJob {
    private static final String TAG = "DownloadCatalogueJob";

    /**
     * Read buffer of 512 KiB per chunk copied from the response to the file.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512 * 1024;
    /**
     * Milliseconds to wait with no answer from the server before posting the first progress
     * report.
     */
    private static final int DOWNLOAD_BUFFER_START_TIME = 15000;
    /**
     * Floor for PDF progress, so reports never drop below the value the delayed report already
     * showed.
     */
    private static final int DOWNLOAD_BUFFER_START_PERCENTAGE = 10;

    /**
     * Six steps of 5 follow the PDF's 70, giving 70 + 6 * 5 = 100.
     */
    private static final int PERCENT_SECTIONS = 5;
    public static final int PERCENT_PDF_FILE = 70;

    private final EvvotorApplication app;
    /**
     * Not final because download() sets it to null after a FileNotFoundException, so later events
     * carry a null catalogue.
     */
    private Catalogue catalogue;

    /**
     * The four local paths are fixed at construction; reportDownloadComplete and
     * reportImportComplete match on these exact File objects by reference.
     */
    private final File downloadPDFFile;
    private final File downloadSKUFile;
    private final File downloadCategoryFile;
    private final File downloadIndexFile;

    /**
     * The lock guards canceled, which cancel() writes from another thread while onRun polls it
     * through isCanceled().
     */
    private final Object cancelLock = new Object();
    private boolean canceled = false;

    /**
     * Replaced on each downloadFile call by runMidFileDownloadProgressWithDelay with a handler on
     * a fresh HandlerThread.
     */
    private Handler mHandler;
    private final Runnable downloadRunnable = () -> reportProgress(DOWNLOAD_BUFFER_START_PERCENTAGE);

    public DownloadCatalogueJob(EvvotorApplication app, Catalogue catalogue) {
        super(1);

        this.app = app;
        this.catalogue = catalogue;

        downloadPDFFile = catalogue.getLocalPDFFile(app);
        downloadCategoryFile = catalogue.getLocalCategoryFile(app);
        downloadSKUFile = catalogue.getLocalSKUFile(app);
        downloadIndexFile = catalogue.getLocalIndexFile(app);
    }

    /**
     * Only raises the flag; a running step notices it at its next check, and a running transfer
     * throws IOException so its partial file is deleted.
     */
    public void cancel() {
        synchronized (cancelLock) {
            canceled = true;
        }
    }

    @Override
    public void onRun() throws Throwable {
        // If the folder neither exists nor can be created, onRun ends without posting any event.
        if (downloadPDFFile.getParentFile().exists() || downloadPDFFile.getParentFile().mkdirs()) {
            final long requiredSpace = catalogue.getSize();
            final StatFs stat = new StatFs(downloadPDFFile.getParentFile().getAbsolutePath());
            final long availableSpace = stat.getAvailableBytes();

            // Equal free and required bytes also count as too little space; the error is flagged
            // as noSpaceAvailable.
            if (availableSpace <= requiredSpace) {
                app.getEventBus().post(new CatalogueDownloadError(catalogue, true));
                return;
            }
            // An outdated local copy is deleted first, so downloadFile's exists() check cannot
            // keep stale files.
            if (catalogue.isLocalVersionOutdated()) {
                DeleteCataloguesJob.delete(app, catalogue);
            }

            CatalogueDao catalogueDao = app.getDatabase().getCatalogueDao();
            // Downloading is stored before any transfer starts, so the database shows it while the
            // work runs.
            catalogue.setState(Catalogue.State.Downloading);
            catalogueDao.update(catalogue);
            app.getEventBus().post(new CatalogueDownloadStarted(catalogue));

            final boolean downloadSuccess = download();

            if (downloadSuccess) {
                app.getEventBus().post(new CatalogueDownloadComplete(catalogue));
            } else {
                // A canceled run returns false but posts no error, since the cancel came on
                // purpose.
                if (!isCanceled()) {
                    app.getEventBus().post(new CatalogueDownloadError(catalogue));
                }
            }
        }
    }

    /**
     * Returns true only when every step finishes uncanceled; any Throwable is recorded in
     * Crashlytics and yields false.
     */
    private boolean download() {
        try {
            if (isCanceled()) {
                return false;
            }
            downloadFiles();
            if (isCanceled()) {
                return false;
            }
            importData();
            if (isCanceled()) {
                return false;
            }

            // The local version is stored only here, after all imports, so an interrupted run
            // still counts as outdated next time.
            catalogue.setLocalVersion(catalogue.getVersion());
            catalogue.setState(Catalogue.State.Downloaded);
            app.getDatabase().getCatalogueDao().update(catalogue);
            return true;
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A FileNotFoundException, from the response stream or from opening the output file,
            // removes the catalogue row and its files and queues a forced catalogue-list refresh.
            if (e instanceof FileNotFoundException) {
                try{
                    app.getDatabase().getCatalogueDao().delete(catalogue);
                    catalogue.deleteFiles(app);
                    catalogue = null;
                    app.getJobManager(JobQueueName.Network).addJobInBackground(new DownloadCataloguesJob(true));
                } catch (SQLException e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
            return false;
        }
    }

    /**
     * Category and index go through with required false, so downloadFile skips them here;
     * importCategories and importSections fetch them later if they are missing.
     */
    private void downloadFiles() throws IOException {
        downloadFile(catalogue.getFile(), downloadPDFFile, true);
        if (isCanceled()) {
            return;
        }
        downloadFile(catalogue.getCategoryDataUrl(), downloadCategoryFile, false);
        if (isCanceled()) {
            return;
        }
        downloadFile(catalogue.getSkuDataUrl(), downloadSKUFile, true);
        if (isCanceled()) {
            return;
        }
        downloadFile(catalogue.getIndexDataUrl(), downloadIndexFile, false);
    }

    /**
     * Does nothing when the file already exists, the URL is empty or required is false. Otherwise
     * it follows at most one 301 or 302 by hand through the Location header and streams the body
     * into the file.
     */
    private void downloadFile(final String urlString, final File downloadFile, final boolean required) throws IOException {
        if (!downloadFile.exists() && !TextUtils.isEmpty(urlString) && required) {
            Log.d(TAG, "Downloading file: " + urlString);
            FileOutputStream fileOut = null;

            try {
                final URL url = new URL(urlString);
                // Posts a 10% progress report after 15 seconds unless the connection has answered,
                // so progress moves even before data arrives. Each call starts its own HandlerThread,
                // quit when the file is done.
                runMidFileDownloadProgressWithDelay();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                connection.connect();
                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    final String redirectUrl = connection.getHeaderField("Location");
                    connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
                }

                // The output file is created only after the response code is read, so a failed
                // connect leaves no file behind.
                fileOut = new FileOutputStream(downloadFile);

                // The body is about to arrive, so the pending 10% report is dropped.
                mHandler.removeCallbacks(downloadRunnable);

                final InputStream in = connection.getInputStream();
                final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int len1;
                long currentBytesDownloaded = 0;
                // Each chunk is written, counted and reported; a cancel throws IOException so the
                // catch below removes the partial file.
                while (-1 != (len1 = in.read(buffer))) {
                    fileOut.write(buffer, 0, len1);
                    currentBytesDownloaded += len1;
                    reportDownloadProgress(downloadFile, currentBytesDownloaded);
                    if (isCanceled()) {
                        throw new IOException();
                    }
                }
                reportDownloadComplete(downloadFile);
            } catch (IOException e) {
                // Deleting the partial file keeps the next exists() check from treating it as
                // finished; if deletion fails, it is retried at VM exit.
                if (!downloadFile.delete()) {
                    downloadFile.deleteOnExit();
                }
                throw e;
            } finally {
                if (fileOut != null) {
                    fileOut.close();
                }
                // The file's HandlerThread ends with it, dropping a report still waiting.
                if (mHandler != null) {
                    mHandler.getLooper().quit();
                }
            }
        }
    }

    /**
     * Each call starts a new HandlerThread; downloadFile's finally block quits its looper once the
     * file is done.
     */
    private void runMidFileDownloadProgressWithDelay() {
        final HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mHandler.postDelayed(downloadRunnable, DOWNLOAD_BUFFER_START_TIME);
    }

    /**
     * Only the PDF reports byte progress. The SKU file streams silently until
     * reportDownloadComplete.
     */
    private void reportDownloadProgress(File file, long bytesDownloaded) {
        if (downloadPDFFile == file) {
            // Example: size 10,000,000 and 5,000,000 bytes read gives 50, then 50 * 0.7 = 35 after
            // the compound assignment truncates to int; at 1,000,000 bytes, 10 becomes 7 and is
            // raised to the 10 floor.
            int percentage = (int) ((100f / ((float) catalogue.getSize())) * bytesDownloaded);
            percentage *= PERCENT_PDF_FILE / 100f;
            if (percentage < DOWNLOAD_BUFFER_START_PERCENTAGE) {
                percentage = DOWNLOAD_BUFFER_START_PERCENTAGE;
            }
            reportProgress(percentage, bytesDownloaded);
        }
    }

    /**
     * Download completions for PDF, category, SKU and index give 70, 75, 80 and 85.
     */
    private void reportDownloadComplete(File file) {
        if (downloadPDFFile == file) {
            reportProgress(PERCENT_PDF_FILE);
        } else if (downloadCategoryFile == file) {
            reportProgress(PERCENT_PDF_FILE + PERCENT_SECTIONS);
        } else if (downloadSKUFile == file) {
            reportProgress(PERCENT_PDF_FILE + (PERCENT_SECTIONS * 2));
        } else if (downloadIndexFile == file) {
            reportProgress(PERCENT_PDF_FILE + (PERCENT_SECTIONS * 3));
        }
    }

    /**
     * Import completions for category, SKU and index give 90, 95 and 100.
     */
    private void reportImportComplete(File file) {
        if (downloadCategoryFile == file) {
            reportProgress(PERCENT_PDF_FILE + (PERCENT_SECTIONS * 4));
        } else if (downloadSKUFile == file) {
            reportProgress(PERCENT_PDF_FILE + (PERCENT_SECTIONS * 5));
        } else if (downloadIndexFile == file) {
            reportProgress(PERCENT_PDF_FILE + (PERCENT_SECTIONS * 6));
        }
    }

    /**
     * A byte count of -1 marks a report that carries no byte total.
     */
    private void reportProgress(int percentComplete) {
        reportProgress(percentComplete, -1);
    }

    private void reportProgress(int percentComplete, long bytes) {
        app.getEventBus().post(new CatalogueDownloadProgress(catalogue, percentComplete, bytes));
    }

    /**
     * Categories import only when their URL is set, SKUs always, sections only when the index URL
     * is set. A skipped step still reports its percentage, but a cancel inside a step returns
     * before its report.
     */
    private void importData() throws IOException, SQLException {
        if (catalogue.getCategoryDataUrl() != null) {
            importCategories();
            if (isCanceled()) {
                return;
            }
        }
        reportImportComplete(downloadCategoryFile);

        importSkus();
        if (isCanceled()) {
            return;
        }

        reportImportComplete(downloadSKUFile);

        if (catalogue.getIndexDataUrl() != null) {
            importSections();
        }

        reportImportComplete(downloadIndexFile);
    }

    /**
     * Reads the category JSON, fetching it first if readJson finds no usable file. Empty or
     * missing data returns early and leaves existing rows alone; otherwise the catalogue's rows
     * are deleted and rebuilt.
     */
    private void importCategories() throws IOException, SQLException {
        CatalogueCategoryJSON catalogueCategoryJSON = readJson(downloadCategoryFile, CatalogueCategoryJSON.class);

        if (isCanceled()) {
            return;
        }

        if (catalogueCategoryJSON == null) {
            // required true forces the fetch that downloadFiles skipped; readJson has already
            // deleted an unparsable file, so the exists() check passes.
            downloadFile(catalogue.getCategoryDataUrl(), downloadCategoryFile, true);
            catalogueCategoryJSON = readJson(downloadCategoryFile, CatalogueCategoryJSON.class);
        }

        if (catalogueCategoryJSON == null || catalogueCategoryJSON.isEmpty()) {
            return;
        }

        final DatabaseHelper database = app.getDatabase();
        final CatalogueCategoryDao dao = database.getCatalogueCategoryDao();

        dao.deleteForCatalogue(catalogue);

        if (isCanceled()) {
            return;
        }

        final CatalogueCategoryJSON categories = catalogueCategoryJSON;
        // ORMLite's callBatchTasks runs the inserts as one batch. A cancel mid-loop keeps the rows
        // created so far, after the old ones were already deleted.
        dao.callBatchTasks(() -> {
            for (CatalogueCategoryJSON.Category category : categories) {
                dao.create(new CatalogueCategory(catalogue, category.getName(), category.getPage()));
                if (isCanceled()) {
                    break;
                }
            }
            return null;
        });
    }

    /**
     * Same read, fetch, clear and batch-insert pattern as importCategories, applied to SKU rows.
     */
    private void importSkus() throws IOException, SQLException {
        CatalogueSkuJSON catalogueSkuJSON = readJson(downloadSKUFile, CatalogueSkuJSON.class);

        if (isCanceled()) {
            return;
        }

        if (catalogueSkuJSON == null) {
            downloadFile(catalogue.getSkuDataUrl(), downloadSKUFile, true);
            catalogueSkuJSON = readJson(downloadSKUFile, CatalogueSkuJSON.class);
        }

        if (catalogueSkuJSON == null || catalogueSkuJSON.isEmpty()) {
            return;
        }

        final DatabaseHelper database = app.getDatabase();
        final CatalogueSkuDao dao = database.getCatalogueSkuDao();

        dao.deleteForCatalogue(catalogue);

        if (isCanceled()) {
            return;
        }

        final CatalogueSkuJSON skus = catalogueSkuJSON;
        dao.callBatchTasks(() -> {
            for (CatalogueSkuJSON.Sku sku : skus) {
                dao.create(new CatalogueSku(catalogue, sku.getCode(), sku.getPage(), sku.getDescription()));
                if (isCanceled()) {
                    break;
                }
            }
            return null;
        });
    }

    /**
     * Clears both section and section-page rows for the catalogue, then rebuilds the tree from
     * each top-level section of the index JSON.
     */
    private void importSections() throws IOException, SQLException {
        IndexDataJSON indexDataJSON = readJson(downloadIndexFile, IndexDataJSON.class);

        if (isCanceled()) {
            return;
        }

        if (indexDataJSON == null) {
            downloadFile(catalogue.getIndexDataUrl(), downloadIndexFile, true);
            indexDataJSON = readJson(downloadIndexFile, IndexDataJSON.class);
        }

        if (indexDataJSON == null || indexDataJSON.isEmpty()) {
            return;
        }

        final DatabaseHelper database = app.getDatabase();
        final CatalogueSectionDao sectionDao = database.getCatalogueSectionDao();
        final CatalogueSectionPageDao sectionPageDao = database.getCatalogueSectionPageDao();

        sectionDao.deleteForCatalogue(catalogue);
        sectionPageDao.deleteForCatalogue(catalogue);

        if (isCanceled()) {
            return;
        }

        final IndexDataJSON sections = indexDataJSON;
        sectionDao.callBatchTasks(() -> {
            for (IndexDataJSON.Section section : sections) {
                createSection(section, null, sectionDao, sectionPageDao);
                // Returning from the lambda ends the batch; the outer method then sees the flag
                // through importData.
                if (isCanceled()) return null;
            }
            return null;
        });
    }

    /**
     * Builds the tree depth-first. Each section is created before its pages and subsections so
     * they can point at it. Example: section A with pages 1-3 and subsection B stores A, then
     * page(A, 1, 3), then B with parent A.
     */
    private void createSection(IndexDataJSON.Section section, CatalogueSection parentSection, CatalogueSectionDao sectionDao, CatalogueSectionPageDao sectionPageDao) throws SQLException {
        CatalogueSection newSection;
        if(parentSection == null) {
            newSection = new CatalogueSection(catalogue, section.getName());
        } else {
            newSection = new CatalogueSection(parentSection, section.getName());
        }
        sectionDao.create(newSection);

        if (isCanceled()) return;

        List<IndexDataJSON.Page> pages = section.getPages();
        if(pages != null && !pages.isEmpty()) {
            for(IndexDataJSON.Page page : pages) {
                sectionPageDao.create(new CatalogueSectionPage(newSection, page.getStart(), page.getEnd()));
                if (isCanceled()) return;
            }
        }

        List<IndexDataJSON.Section> subSections = section.getSubSections();
        if(subSections != null && !subSections.isEmpty()) {
            for(IndexDataJSON.Section newSubSection : subSections) {
                createSection(newSubSection, newSection, sectionDao, sectionPageDao);
                if (isCanceled()) return;
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed, and deletes an unparsable file so
     * the caller can fetch it again.
     */
    private <JSON> JSON readJson(File file, Class<JSON> clazz) {
        if (!file.exists())
            return null;
        
        JSON result;
        final Gson gson = new GsonBuilder().create();

        FileReader reader = null;
        try {
            reader = new FileReader(file);
            result = gson.fromJson(reader, clazz);
        } catch (Exception e) {
            // Unreadable file: remove it so it can be downloaded again
            if (!file.delete()) {
                file.deleteOnExit();
            }
            result = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    /**
     * Called by the job queue after a throwing run, since shouldReRunOnThrowable always cancels.
     * An error is posted unless cancel() caused it.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (!isCanceled()) {
            app.getEventBus().post(new CatalogueDownloadError(catalogue));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A throw from onRun is never retried; a new job must be queued.
        return RetryConstraint.CANCEL;
    }

    private boolean isCanceled() {
        synchronized (cancelLock) {
            return canceled;
        }
    }

    /** Event bus events */
    abstract static class CatalogueDownloadEvent {
        private final Catalogue catalogue;

        CatalogueDownloadEvent(Catalogue catalogue) {
            this.catalogue = catalogue;
        }

        public Catalogue getCatalogue() {
            return catalogue;
        }
    }

    public static class CatalogueDownloadStarted extends CatalogueDownloadEvent {
        CatalogueDownloadStarted(Catalogue catalogue) {
            super(catalogue);
        }
    }

    /**
     * progress holds the byte count, or -1 when the report has no byte total.
     */
    public static class CatalogueDownloadProgress extends CatalogueDownloadEvent {
        private final int percentComplete;
        private final long progress;

        CatalogueDownloadProgress(Catalogue catalogue, int percentComplete, long progress) {
            super(catalogue);
            this.percentComplete = percentComplete;
            this.progress = progress;
        }

        public int getPercentComplete() {
            return percentComplete;
        }

        public long getProgress() {
            return progress;
        }
    }

    public static class CatalogueDownloadComplete extends CatalogueDownloadEvent {
        CatalogueDownloadComplete(Catalogue catalogue) {
            super(catalogue);
        }
    }

    public static class CatalogueDownloadError extends CatalogueDownloadEvent {
        /**
         * True only when onRun's free-space check fails.
         */
        public final boolean noSpaceAvailable;

        CatalogueDownloadError(Catalogue catalogue) {
            this(catalogue, false);
        }

        CatalogueDownloadError(Catalogue catalogue, boolean noSpaceAvailable) {
            super(catalogue);
            this.noSpaceAvailable = noSpaceAvailable;
        }
    }
}
