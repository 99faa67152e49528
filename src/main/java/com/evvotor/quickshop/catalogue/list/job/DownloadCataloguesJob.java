/*
 * Fetches the catalogue list from the REST client and syncs the local catalogue table: each
 * returned id is created or updated, and all other rows are deleted. It runs when forced, when the
 * table is empty or count fails, or when the interval from a resource integer has passed since the
 * check time stamped in shared preferences. If the table already had rows and the list brings in a
 * catalogue that is new locally, it sets NEW_CATALOGUES_AVAILABLE when that catalogue has no
 * audience or matches the logged-in user's brand. Success posts DownloadComplete; any Throwable
 * posts JobErrorEvent.
 */
package com.evvotor.quickshop.catalogue.list.job;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.JobErrorEvent;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueDao;
import com.evvotor.quickshop.catalogue.list.CatalogueResponse;
import com.evvotor.quickshop.home.UserResponse;
import com.evvotor.quickshop.home.UserType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DownloadCataloguesJob extends BaseJob {
    /**
     * Preference key set to true here on new catalogues; nothing in this class sets it back.
     */
    public static final String NEW_CATALOGUES_AVAILABLE = "NEW_CATALOGUES_AVAILABLE";
    private static final String TAG = "DownloadCataloguesJob";
    /**
     * Static, so the read-compare-stamp sequence in shouldRun is serialized across all instances.
     */
    private static final Object RUN_CHECK_LOCK = new Object();

    /**
     * True skips both the empty-table and interval checks; DownloadCatalogueJob queues a forced
     * run after removing a catalogue.
     */
    private final boolean force;

    private CatalogueDao catalogueDao;

    private int minutesBetweenChecks;
    private SharedPreferences sharedPreferences;

    public DownloadCataloguesJob() {
        this(false);
    }

    DownloadCataloguesJob(boolean force) {
        super(1, true);

        this.force = force;
    }

    @Override
    public void onAdded() {

    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onRun() throws Throwable {
        catalogueDao = app.getDatabase().getCatalogueDao();
        sharedPreferences = app.getSharedPreferences();

        minutesBetweenChecks = app.getResources().getInteger(R.integer.evvotor_catalogue_list_update_check_min_minutes);

        // shouldRun() is evaluated last because it stamps KEY_LAST_CATALOGUE_UPDATE_CHECK. Forced
        // runs and runs on an empty table leave the stamp unchanged.
        if (force || !doesContainCatalogueListItems() || shouldRun()) {
            CatalogueResponse response;
            try {
                response = app.getRestClient().getCatalogues();

                List<CatalogueResponse.CatalogueJSON> catalogueObjects = response.getCatalogues();
                if (catalogueObjects != null && !catalogueObjects.isEmpty()) {
                    Log.e(TAG, "Downloaded catalogue list, got: " + catalogueObjects.size());
                    // The display's half width is passed to updateDBObject. With no WindowManager
                    // nothing is stored, yet DownloadComplete is still posted.
                    final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {

                        boolean forPlumb = false;
                        boolean forElectric = false;
                        boolean forBoth = false;

                        final List<Integer> ids = new ArrayList<>(catalogueObjects.size());

                        // Counted before any insert, so the first fill of an empty table never
                        // raises the new-catalogue flag.
                        final long count = catalogueDao.countOf();

                        final Display display = windowManager.getDefaultDisplay();
                        final Point size = new Point();
                        display.getSize(size);
                        final int halfWidth = size.x / 2;

                        for (CatalogueResponse.CatalogueJSON catalogueJSON : catalogueObjects) {
                            ids.add(catalogueJSON.getId());
                            Catalogue catalogue = catalogueDao.queryForId(catalogueJSON.getId());

                            if (catalogue == null) {
                                catalogue = new Catalogue(catalogueJSON.getId());
                                catalogueJSON.updateDBObject(catalogue, halfWidth);

                                // Only ids not yet stored are classified. A null audience maps to
                                // -1 and means both; 0 means electric, 1 means plumb, and other
                                // values set no flag.
                                switch(catalogue.getTargetAudience() == null ? -1 : catalogue.getTargetAudience()) {
                                    case -1:
                                        forBoth = true;
                                        break;
                                    case 0:
                                        forElectric = true;
                                        break;
                                    case 1:
                                        forPlumb = true;
                                        break;
                                }
                            }
                            // Runs for every entry, so existing rows pick up changed fields and
                            // new ones get the same update a second time.
                            catalogueJSON.updateDBObject(catalogue, halfWidth);
                            catalogueDao.createOrUpdate(catalogue);
                        }

                        // Rows whose ids the server no longer returns are removed.
                        catalogueDao.deleteOthers(ids);

                        if (count != 0) {
                            boolean newCatalogueAvailable = forBoth;

                            // Example: one new catalogue with audience 1 flags a PLUMBFIX user but
                            // not an ELECTRICFIX user, and with no logged-in user nothing is
                            // flagged.
                            if (!newCatalogueAvailable && (forPlumb || forElectric)) {
                                final UserResponse.UserProfile loggedInUser = app.getLoggedInUser();
                                if (loggedInUser != null) {
                                    final UserType type = UserType.Companion.fromUserBrand(loggedInUser.getBrand());
                                    if (UserType.ELECTRICFIX == type) {
                                        newCatalogueAvailable = forElectric;
                                    } else if (UserType.PLUMBFIX == type) {
                                        newCatalogueAvailable = forPlumb;
                                    }
                                }
                            }

                            if (newCatalogueAvailable) {
                                app.getSharedPreferences().edit().putBoolean(NEW_CATALOGUES_AVAILABLE, true).commit();
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Downloaded catalogue list, AND IT IS EMPTY");
                }
                app.getEventBus().post(new DownloadComplete());
            } catch (Throwable t) {
                Log.e(TAG, "Downloaded catalogue list, ERROR", t);
                // Failures are told apart by exception text; only this exact 404 string posts
                // JobErrorEvent(-1).
                if (t.toString().equals("retrofit.RetrofitError: 404 Not Found")) {
                    app.getEventBus().post(new JobErrorEvent(-1));
                } else {
                    app.getEventBus().post(new JobErrorEvent());
                }
            }
        }
    }

    private boolean doesContainCatalogueListItems() {
        try {
            return catalogueDao.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed count counts as an empty table, so onRun fetches the list.
            return false;
        }
    }

    @SuppressLint("CommitPrefEdits")
    private boolean shouldRun() {
        boolean run = false;
        synchronized (RUN_CHECK_LOCK) {
            long now = System.currentTimeMillis();
            // Example: 30 minutes gives 1,800,000 ms; with no stored stamp (-1), -1 + 1,800,000 is
            // below the current time, so the check runs and stamps now.
            long diff = minutesBetweenChecks * 60 * 1000;
            long lastUpdateCheck = sharedPreferences.getLong(EvvotorApplication.KEY_LAST_CATALOGUE_UPDATE_CHECK, -1);
            if (diff + lastUpdateCheck < now) {
                run = true;
            }
            long millisSinceRun = now - lastUpdateCheck;
            Log.e(TAG, "Job run after " + millisSinceRun + " millis, (" + (millisSinceRun / (60 * 1000)) + " minutes).");
            if (run) {
                Log.e(TAG, "Job run after 5 minutes, so continuing");
                sharedPreferences.edit().putLong(EvvotorApplication.KEY_LAST_CATALOGUE_UPDATE_CHECK, now).apply();
            }
        }
        return run;
    }

    public static class DownloadComplete {
    }
}
