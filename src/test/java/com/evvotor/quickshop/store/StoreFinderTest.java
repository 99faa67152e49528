/*
 * Drives StoreListActivity under Robolectric against the stub server. Each test launches the
 * finder, simulates a GPS fix with moveTo, then polls with Screens.waitFor until the list, the
 * detail panel or the error dialog reaches the expected state. The static helpers turn what is on
 * screen into plain strings for the assertions: store names from the laid-out RecyclerView rows,
 * and the message of the dialog tagged ErrorDialogFragment.tag. Place look-ups go through the
 * StoreRuns.Places shadow named in @Config, whose PLACES map a test fills before searching by
 * place.
 */
package com.evvotor.quickshop.store;

import static com.evvotor.quickshop.store.StoreRuns.app;
import static com.evvotor.quickshop.store.StoreRuns.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.store.locations.Store;
import com.evvotor.quickshop.store.locations.StoreJSON;

import com.google.gson.Gson;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D1: the store finder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreRuns.Places.class)
public class StoreFinderTest extends StubServerTest {

    /**
     * Runs before each test so that the finder starts with permission granted and GPS on. It also
     * waits until the three downloaded stores are in the table and the check is stamped, so the
     * lists asserted below come from the full table.
     */
    @Before
    public void phoneWithLocation() {
        StoreRuns.locationAllowed();
        StoreRuns.storesDownloaded();
    }

    private StoreListActivity openFinder() {
        return Screens.launch(StoreListActivity.class, StoreListActivity.Companion.getStoreListActivityIntent(app(), true));
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not the adapter's items, so
     * the result is what is on screen at the moment of the call.
     */
    private static List<String> listed(StoreListActivity finder) {
        RecyclerView list = finder.findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.store_name)).getText().toString());
        }
        return names;
    }

    /**
     * Waits for an exact row count rather than a non-empty list, so a filter that is still
     * narrowing (two rows going to one) is not read half way.
     */
    private static List<String> waitForListed(StoreListActivity finder, int count) {
        Screens.waitFor(() -> listed(finder).size() == count);
        return listed(finder);
    }

    /**
     * Waits for both the fragment and its dialog, since the fragment can be found by its tag while
     * getDialog still returns null.
     */
    private static String errorShown(StoreListActivity finder) {
        Screens.waitFor(() -> finder.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment.tag") != null
                && ((DialogFragment) finder.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment.tag")).getDialog() != null);
        DialogFragment error = (DialogFragment) finder.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment.tag");
        return ((TextView) error.getDialog().findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void listsNearbyStoresByDistanceThenShowsAndRecordsTheChosenOne() {
        StoreListActivity finder = openFinder();
        // The fix arrives after launch, so the list is the one built from this location, with
        // Northgate before Riverside.
        moveTo(51.52, -0.13);

        assertEquals(List.of("Northgate", "Riverside"), waitForListed(finder, 2));

        RecyclerView list = finder.findViewById(R.id.recyclerview);
        // Tapping the first row (Northgate) selects it app-wide and fills the detail views, and
        // the wait below shows it also sets a selectedStore cookie for the API.
        list.getChildAt(0).performClick();
        Screens.waitFor(() -> app().getSelectedStore() != null);
        assertEquals("B001", app().getSelectedStore().getCode());
        TextView name = finder.findViewById(R.id.store_detail_name);
        Screens.waitFor(() -> "Northgate".equals(name.getText().toString()));
        assertEquals("Mon-Fri 07:00-17:30, Sat 08:00-12:00",
                ((TextView) finder.findViewById(R.id.store_details_opening_hours_mon_fri)).getText().toString());
        // String.valueOf turns a missing cookie (null) into "null", so the wait keeps polling
        // instead of throwing.
        Screens.waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie("http://127.0.0.1:8765/api/"))
                .contains("selectedStore=B001"));

        finder.findViewById(R.id.map_and_directions).performClick();
        Intent map = shadowOf(finder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The directions intent is a geo URI whose query is the chain name followed by the store's
        // fields, addressed to the maps app's package.
        assertEquals("geo:0,0?q=Evvotor, Northgate, Northgate", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        // Choosing to check stock returns RESULT_OK to the caller and closes the finder.
        finder.findViewById(R.id.check_stock).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        assertTrue(finder.isFinishing());
    }

    @Test
    public void findsByNameAsTheUserTypesAndByPlace() {
        StoreListActivity finder = openFinder();
        moveTo(51.52, -0.13);
        waitForListed(finder, 2);

        finder.getSearchItem().expandActionView();
        SearchView search = (SearchView) finder.getSearchItem().getActionView();
        // Passing false sets the text without submitting, so this checks filtering by name as the
        // user types.
        search.setQuery("Riv", false);
        assertEquals(List.of("Riverside"), waitForListed(finder, 1));

        // The place look-up is made with " uk" appended to the typed text, as the ASKED check
        // below confirms, so the shadow's entry is keyed that way.
        StoreRuns.Places.PLACES.put("Hillview uk", new double[]{52.47, -1.89});
        search.setQuery("Hillview", true);
        assertEquals(List.of("Hillview"), waitForListed(finder, 1));
        // the typed name may list the store before the place is looked up
        Screens.waitFor(() -> StoreRuns.Places.ASKED.contains("Hillview uk"));

        finder.getSearchItem().collapseActionView();
        // Collapsing the search restores the finder's own title.
        assertEquals("Choose a store", finder.getTitle().toString());
    }

    @Test
    public void saysWhenNothingIsFound() {
        StoreListActivity finder = openFinder();
        // This fix has no store near it, so the finder shows the error dialog rather than an empty
        // list.
        moveTo(50.0, 1.0);
        assertEquals("No stores were found.", errorShown(finder));

        finder.getSearchItem().expandActionView();
        ((SearchView) finder.getSearchItem().getActionView()).setQuery("Nowhere", true);
        // "Nowhere" has no PLACES entry, so the shadow geocoder returns an empty list and the
        // finder reports the place as unknown.
        assertEquals("That place could not be found.", errorShown(finder));
    }

    @Test
    public void saysWhenTheServerRefusesOrTheNetworkIsDown() throws Exception {
        // a store the downloaded list still names, that the server no longer knows
        StoreJSON closed = new Gson().fromJson("{\"id\":\"1999\",\"branchCode\":\"B999\",\"name\":\"Closed\","
                + "\"lat\":\"51.53\",\"lng\":\"-0.13\"}", StoreJSON.class);
        // Put straight into the table, Closed lies 0.01° north of the fix used below, which is
        // nearer than the downloaded stores, so it heads the list of three.
        app().getDatabase().getStoreDao().create(new Store(closed));
        StoreListActivity finder = openFinder();
        moveTo(51.52, -0.13);
        assertEquals("Closed", waitForListed(finder, 3).get(0));

        ((RecyclerView) finder.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // Selecting a store the stub server does not know produces the service-unavailable
        // message.
        assertEquals("The service is unavailable. Please try again later.", errorShown(finder));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next selection fails with the connection message instead,
        // even though that row is a downloaded store.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((RecyclerView) finder.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        // errorShown would return at once while the earlier dialog is still up, so this polls the
        // current message until it changes.
        Screens.waitFor(() -> errorShownNow(finder).startsWith("Please check"));
        assertEquals("Please check your internet connection and try again.", errorShownNow(finder));
    }

    /**
     * Reads the dialog message without waiting, and gives "" while no dialog is showing so that
     * polling can go on.
     */
    private static String errorShownNow(StoreListActivity finder) {
        DialogFragment error = (DialogFragment) finder.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment.tag");
        if (error == null || error.getDialog() == null) {
            return "";
        }
        return ((TextView) error.getDialog().findViewById(R.id.error_message)).getText().toString();
    }
}
