/*
 * Runs the nearest-store flow of a list's details screen and of the store finder under
 * Robolectric, with StoreRuns seeding stores and lists, allowing location and moving the device.
 * Each test sets up permission and location providers first, opens a screen, then drives
 * permission results, prompts and location updates and reads the store banner. Robolectric does
 * not answer permission requests or started screens itself, so their results are handed to the
 * screen by hand. The Nearest subscriber lets one test wait for the nearest-store event before
 * checking that a store chosen earlier was kept.
 */
package com.evvotor.quickshop.store;

import static com.evvotor.quickshop.store.StoreRuns.app;
import static com.evvotor.quickshop.store.StoreRuns.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.home.jobs.NearestStoreByTimeJob;
import com.evvotor.quickshop.project.ProjectDetailsActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** D2: a list with no store chosen finds the nearest store by travel time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class NearestStoreTest extends StubServerTest {

    private static ProjectDetailsActivity openList(int list) {
        // Opens the details screen of a list by its id.
        return Screens.launch(ProjectDetailsActivity.class, ProjectDetailsActivity.getProjectDetailsIntent(app(), list));
    }

    private static String banner(Activity screen, int id) {
        // Reads one text view inside the selected-store banner, such as the store name or its
        // title.
        return ((TextView) screen.findViewById(R.id.project_details_selected_store_banner).findViewById(id)).getText().toString();
    }

    @Test
    public void aListFindsTheNearestStoreByTravelTimeAndChecksStockThere() throws Exception {
        // With location allowed and stores loaded, the banner waits on a location before any store
        // is known.
        StoreRuns.locationAllowed();
        StoreRuns.storesDownloaded();
        ProjectDetailsActivity details = openList(StoreRuns.newList("Bathroom", "10001", 1));
        assertEquals("Finding your location…", banner(details, R.id.selected_store));

        // Once a location arrives, the nearest store by travel time shows under Nearest store, and
        // the stock line of the list's only item is filled in from that store.
        moveTo(51.52, -0.17);
        Screens.waitFor(() -> banner(details, R.id.selected_store).equals("Northgate"));
        assertEquals("Nearest store", banner(details, R.id.store_title));
        Screens.waitFor(() -> "12 in stock".equals(((TextView) details.findViewById(R.id.product_stock)).getText().toString()));
    }

    @Test
    public void thePermissionAndLocationServicesPromptsLeadOnOnceGranted() throws Exception {
        // Both providers are off and permission is not granted, so the screen first asks for fine
        // location.
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        StoreRuns.storesDownloaded();
        ProjectDetailsActivity details = openList(StoreRuns.newList("Garden", "10004", 1));
        Screens.waitFor(() -> true);

        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        // Takes one started-for-result intent off the queue, so the later call sees the settings
        // screen the prompt opens.
        shadowOf(details).getNextStartedActivityForResult();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        // The grant is made on the shadow before the result is delivered, so any later permission
        // check agrees with that result.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // With permission but no provider on, the screen asks for location services, and yes
        // starts the location source settings for a result.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on location services to find stores near you.",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // the user turns on network location only
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Returning from settings with only the network provider on is enough: a network fix leads
        // to Northgate.
        shadowOf(details).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Screens.waitFor(() -> true);
        moveTo(LocationManager.NETWORK_PROVIDER, 51.52, -0.13);
        Screens.waitFor(() -> banner(details, R.id.selected_store).equals("Northgate"));
    }

    private static String dialogMessage() {
        // Reads the message through the dialog's view, which works for the androidx rationale
        // dialog as well as the platform one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void declinedPromptsAreOfferedAgainWhenTheUserComesBack() throws Exception {
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the rationale flag set the screen explains before asking, so the first thing shown
        // is the rationale dialog.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        StoreRuns.storesDownloaded();
        ActivityController<ProjectDetailsActivity> list = Robolectric.buildActivity(ProjectDetailsActivity.class,
                ProjectDetailsActivity.getProjectDetailsIntent(app(), StoreRuns.newList("Loft", "10004", 1))).setup();
        Screens.waitFor(() -> true);

        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("Allow location access to find stores near you.", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) rationale).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> true);
        // Declining and then pausing and resuming must build a new rationale dialog with the same
        // message, not reuse the old one.
        list.pause().resume();
        Screens.waitFor(() -> true);
        assertNotSame(rationale, ShadowDialog.getLatestDialog());
        assertEquals("Allow location access to find stores near you.", dialogMessage());

        // allowed in the settings meanwhile, with location still off
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> true);
        // With permission now granted but both providers still off, the next resume shows the
        // location services prompt instead.
        list.pause().resume();
        Screens.waitFor(() -> true);
        AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on location services to find stores near you.", shadowOf(services).getMessage().toString());
        services.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> true);
        // Declining that prompt and resuming again must offer a new services prompt.
        list.pause().resume();
        Screens.waitFor(() -> true);
        assertNotSame(services, ShadowAlertDialog.getLatestAlertDialog());
        StoreRuns.jobsEnded();
    }

    /** Hears the nearest store results. */
    public static class Nearest {
        final AtomicBoolean found = new AtomicBoolean();

        /**
         * Called on the main thread for each nearest-store result; it only records that one
         * arrived, through a flag the test's wait reads.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(NearestStoreByTimeJob.NearestStoreByTime nearest) {
            found.set(true);
        }
    }

    @Test
    public void aStoreChosenBeforeTheLocationArrivesStaysChosen() throws Exception {
        StoreRuns.locationAllowed();
        StoreRuns.storesDownloaded();
        ActivityController<ProjectDetailsActivity> list = Robolectric.buildActivity(ProjectDetailsActivity.class,
                ProjectDetailsActivity.getProjectDetailsIntent(app(), StoreRuns.newList("Porch", "10001", 1))).setup();
        ProjectDetailsActivity details = list.get();
        // Registered before the store is chosen and the location arrives, so it cannot miss the
        // nearest-store result; it is unregistered at the end.
        Nearest nearest = new Nearest();
        app().getEventBus().register(nearest);
        // Store 1003 is chosen before any location arrives, and the pause and resume makes the
        // banner show it.
        app().setSelectedStore(new StoreModel(app().getDatabase().getStoreDao().queryForId("1003")));
        list.pause().resume();
        assertEquals("Hillview", banner(details, R.id.selected_store));

        // After the nearest-store result arrives and the screen settles, the banner must still
        // show the chosen store under Your store, not the nearest one.
        moveTo(51.52, -0.17);
        Screens.waitFor(nearest.found::get);
        Screens.waitFor(() -> true);
        assertEquals("Hillview", banner(details, R.id.selected_store));
        assertEquals("Your store", banner(details, R.id.store_title));
        app().getEventBus().unregister(nearest);
        StoreRuns.jobsEnded();
    }

    @Test
    public void theStoreFinderListsStoresOnceLocationIsAllowed() {
        // Only GPS is on and permission is not yet granted, so the finder asks for it; after the
        // grant and a location, it lists two stores.
        shadowOf(StoreRuns.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StoreRuns.storesDownloaded();
        StoreListActivity finder = Screens.launch(StoreListActivity.class,
                StoreListActivity.Companion.getStoreListActivityIntent(app(), false));
        Screens.waitFor(() -> true);

        ShadowActivity.PermissionsRequest asked = shadowOf(finder).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        finder.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.waitFor(() -> true);
        moveTo(51.52, -0.13);
        Screens.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) finder.findViewById(R.id.recyclerview)).getChildCount() == 2);
    }
}
