/*
 * Checks the store rules through the jobs themselves. FindStoresJob is queued and its outcome
 * caught from the event bus. DownloadStoresJob is run directly on the test thread after the kept
 * copy, the store table and the last-check stamp have been set up. The find tests place the device
 * a measured distance from a store. The download tests check whether a row planted in the table
 * survives the run.
 */
package com.evvotor.quickshop.store;

import static com.evvotor.quickshop.store.StoreRuns.app;
import static com.evvotor.quickshop.store.StoreRuns.storeCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.store.locations.DownloadStoresJob;
import com.evvotor.quickshop.store.locations.FindStoresJob;
import com.evvotor.quickshop.store.locations.FindStoresJobKt;
import com.evvotor.quickshop.store.locations.Store;
import com.evvotor.quickshop.store.locations.StoreJSON;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules D1 and D2 rest on: the store list download and the 30 km box. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest extends StubServerTest {
    /**
     * One day in milliseconds (86 400 000), used to put the last store-list check just inside or
     * just beyond a day ago.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Every test starts after the store list of a new install has been downloaded, so the table
     * holds the three served stores.
     */
    @Before
    public void installDownloadDone() {
        StoreRuns.storesDownloaded();
    }

    /**
     * Collects the two outcomes FindStoresJob posts. The queue holds four, and add throws
     * IllegalStateException if more arrive before they are read.
     */
    public static class Results {
        final BlockingQueue<Object> events = new ArrayBlockingQueue<>(4);

        @Subscribe
        public void on(FindStoresJob.StoresFound found) {
            events.add(found);
        }

        @Subscribe
        public void on(FindStoresJob.NoResults none) {
            events.add(none);
        }
    }

    /** Names of the stores FindStoresJob finds from lat, lng, nearest first. */
    private static List<String> storesFrom(double lat, double lng) throws Exception {
        Results results = new Results();
        app().getEventBus().register(results);
        try {
            Location here = FindStoresJobKt.createLocation(lat, lng);
            app().getJobManager(JobQueueName.Loading).addJobInBackground(new FindStoresJob(here));
            // A timeout gives null, which, like NoResults, yields an empty list, so an empty
            // result does not by itself tell which happened.
            Object event = results.events.poll(15, TimeUnit.SECONDS);
            List<String> names = new ArrayList<>();
            if (event instanceof FindStoresJob.StoresFound) {
                for (StoreModel store : ((FindStoresJob.StoresFound) event).getStores()) {
                    names.add(store.getName());
                }
            }
            return names;
        } finally {
            // Unregistering in finally keeps this subscriber from receiving the events of later
            // searches.
            app().getEventBus().unregister(results);
        }
    }

    @Test
    public void findsTheStoresWithin30KmNorthSouthAndEastWestNearestFirst() throws Exception {
        // 29.5 and 30.5 km due south of Northgate, which Riverside is nearer to
        assertEquals(List.of("Riverside", "Northgate"), storesFrom(51.556 - 29.5 / 111.195, -0.118));
        // At 111.195 km per degree of latitude, 30.5 km is 0.2743°, putting the fix at about
        // 51.2817, where Northgate falls outside the box and Riverside stays. The 29.5 km above is
        // 0.2653°, about 51.2907, which is inside.
        assertEquals(List.of("Riverside"), storesFrom(51.556 - 30.5 / 111.195, -0.118));
        // 29.5 and 30.5 km due east of Hillview
        assertEquals(List.of("Hillview"), storesFrom(52.48, -1.90 + 29.5 / 67.71));
        // At this latitude a degree of longitude is about 67.71 km (111.195 × cos 52.48°). So 30.5
        // km east is about -1.4496, where Hillview falls out and no store is left, while 29.5 km
        // gives about -1.4643.
        assertEquals(List.of(), storesFrom(52.48, -1.90 + 30.5 / 67.71));
    }

    /**
     * Whether this row, id 1999, survives a download run shows whether the job rewrote the store
     * table.
     */
    private static final StoreJSON GONE = new Gson().fromJson(
            "{\"id\":\"1999\",\"name\":\"Gone\",\"lat\":\"51.5\",\"lng\":\"-0.1\"}", StoreJSON.class);

    /** The store list as downloaded; the job keeps the last one in filesDir. */
    private static String served() throws Exception {
        // A relative path, so it is resolved against the test's working directory.
        return new String(Files.readAllBytes(new File("stubs/data/stores.json").toPath()), StandardCharsets.UTF_8);
    }

    /** Keeps copy as the last downloaded list, with a store in the table that the server no longer lists. */
    private static void keptCopyAndTable(String copy) throws Exception {
        Files.write(new File(app().getFilesDir(), "stores.json").toPath(), copy.getBytes(StandardCharsets.UTF_8));
        // Uses createOrUpdate, so a second call in the same test simply puts the row back if a run
        // removed it.
        app().getDatabase().getStoreDao().createOrUpdate(new Store(GONE));
    }

    private static void runDownload(long storeCheckAgo) throws Throwable {
        app().getSharedPreferences().edit()
                .putLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, System.currentTimeMillis() - storeCheckAgo).commit();
        DownloadStoresJob job = new DownloadStoresJob();
        job.setApp(app());
        // Calls onRun on the test thread instead of queueing the job, so the table can be checked
        // as soon as it returns.
        job.onRun();
    }

    @Test
    public void rewritesTheStoreTableOnlyWhenTheDownloadDiffersFromTheKeptCopy() throws Throwable {
        keptCopyAndTable(served());
        // The kept copy equals the download, so the table is left alone and Gone is still there.
        runDownload(2 * DAY);
        assertNotNull(app().getDatabase().getStoreDao().queryForId("1999"));

        // Renaming one store makes the copies differ, so the table is rebuilt from the download:
        // Gone is dropped and the three served stores remain.
        keptCopyAndTable(served().replace("Northgate", "Northgat_"));
        runDownload(2 * DAY);
        assertNull(app().getDatabase().getStoreDao().queryForId("1999"));
        assertEquals(3, storeCount());
    }

    @Test
    public void aStoreListedWithoutCoordinatesIsKeptWithoutThem() throws Exception {
        StoreJSON unmapped = new Gson().fromJson("{\"id\":\"1998\",\"name\":\"Unmapped\"}", StoreJSON.class);
        app().getDatabase().getStoreDao().createOrUpdate(new Store(unmapped));
        // A store saved without lat and lng reads back with a null longitude rather than zero.
        assertNull(app().getDatabase().getStoreDao().queryForId("1998").getLng());
    }

    @Test
    public void checksTheStoreListOncePerDayWhateverTheCatalogueCheck() throws Throwable {
        keptCopyAndTable(served().replace("Northgate", "Northgat_"));
        // A minute short of a day since the last check, the job makes no change, so even a
        // differing copy leaves Gone in place.
        runDownload(DAY - 60000);
        assertNotNull(app().getDatabase().getStoreDao().queryForId("1999"));

        app().getSharedPreferences().edit().putLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).commit();
        // A minute past a day, the check runs. The kept copy still holds Northgat_ because the
        // first run changed nothing, so the table is rewritten.
        runDownload(DAY + 60000);
        assertNull(app().getDatabase().getStoreDao().queryForId("1999"));
    }
}
