/*
 * Checks stock for each item of a list at the chosen store under Robolectric, first by pulling the
 * details screen down and then by changing store through the finder. Stores and the list come from
 * StoreRuns; rows are found by the product code they show, and each check reads the stock or
 * description text and whether the row's warning symbol is visible. The finder is launched from
 * the intent the details screen started, and its result is handed back by hand so the details
 * screen checks again at the new store.
 */
package com.evvotor.quickshop.store;

import static com.evvotor.quickshop.store.StoreRuns.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.project.ProjectDetailsActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** D3: stock check of a list at the chosen store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class StockCheckTest extends StubServerTest {

    private static void choose(String storeId) throws Exception {
        // Makes the stored store with this id the app's chosen store.
        app().setSelectedStore(new StoreModel(app().getDatabase().getStoreDao().queryForId(storeId)));
    }

    /** The user pulls the list down; the check runs until the spinner stops. */
    private static void pull(Activity details) throws Exception {
        SwipeRefreshLayout swipe = details.findViewById(R.id.project_details_check_stock);
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection and called as a pull would; a missing field fails with
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Screens.waitFor(() -> !swipe.isRefreshing());
    }

    private static View row(Activity details, String code) {
        RecyclerView list = details.findViewById(R.id.product_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are searched, matched on the exact code text; with no match the
            // AssertionError below ends the test.
            TextView shown = list.getChildAt(i).findViewById(R.id.product_code);
            if (shown != null && code.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + code);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean warned(View row) {
        // A row counts as warned only when its warning symbol is VISIBLE; INVISIBLE and GONE both
        // count as not warned.
        return row.findViewById(R.id.warning_symbol).getVisibility() == View.VISIBLE;
    }

    @Test
    public void checksEachItemAtTheChosenStoreWhenPulledAndOnReturnFromTheFinder() throws Exception {
        StoreRuns.locationAllowed();
        StoreRuns.storesDownloaded();
        choose("1002");
        // At store 1002 the list holds four items, so the screen shows five rows with the add row.
        int list = StoreRuns.newList("Extension", "10001", 5, "10003", 2, "AB9999", 1, "10004", 2);
        ProjectDetailsActivity details = Screens.launch(ProjectDetailsActivity.class,
                ProjectDetailsActivity.getProjectDetailsIntent(app(), list));
        Screens.waitFor(() -> ((RecyclerView) details.findViewById(R.id.product_recyclerview)).getChildCount() == 5);

        // Expected after the pull: 10001 wants 5 with 3 in stock, warned; 10003 is delivery only,
        // not warned; AB9999 is an invalid code, warned; 10004 wants 2 with 9 in stock, not
        // warned; the check-stock banner stays hidden.
        pull(details);
        assertEquals("3 in stock", text(row(details, "10001"), R.id.product_stock));
        assertEquals(true, warned(row(details, "10001")));
        assertEquals("Delivery only", text(row(details, "10003"), R.id.product_stock));
        assertEquals(false, warned(row(details, "10003")));
        assertEquals("Invalid product code", text(row(details, "AB9999"), R.id.product_description));
        assertEquals(true, warned(row(details, "AB9999")));
        assertEquals("9 in stock", text(row(details, "10004"), R.id.product_stock));
        assertEquals(false, warned(row(details, "10004")));
        assertEquals(View.GONE, details.findViewById(R.id.project_details_check_stock_banner).getVisibility());

        // another store, chosen in the finder that the banner opens; its Check stock checks again
        details.findViewById(R.id.change_store_button).performClick();
        // The change-store button starts the finder for a result, and that same intent launches
        // the finder here.
        ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
        StoreListActivity finder = Screens.launch(StoreListActivity.class, pick.intent);
        StoreRuns.moveTo(51.52, -0.13);
        RecyclerView stores = finder.findViewById(R.id.recyclerview);
        Screens.waitFor(() -> stores.getChildCount() == 2);
        // Picking the first of the two stores makes B001 the chosen store; the finder's result
        // after Check stock is then passed to the details screen.
        stores.getChildAt(0).performClick();
        Screens.waitFor(() -> "B001".equals(app().getSelectedStore().getCode()));
        finder.findViewById(R.id.check_stock).performClick();
        shadowOf(details).receiveResult(pick.intent, shadowOf(finder).getResultCode(), null);
        // At the new store 10001 has 12 in stock, enough for 5, so its warning clears, and 10004
        // shows 6.
        Screens.waitFor(() -> "12 in stock".equals(text(row(details, "10001"), R.id.product_stock)));
        assertEquals(false, warned(row(details, "10001")));
        assertEquals("6 in stock", text(row(details, "10004"), R.id.product_stock));
    }
}
