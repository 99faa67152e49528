/*
 * Tests ordering in store from a shopping list. Each test builds a list through StoreRuns.newList,
 * opens it in ProjectDetailsActivity and presses the in-store button. Depending on how many items
 * are complete, the test then confirms a not-all-complete dialog, goes straight to
 * OrderInStoreActivity, or gets a message that nothing is complete. The QR code on the order
 * screen is decoded with ZXing and its JSON payload is checked, both for a list and for an offer
 * code.
 */
package com.evvotor.quickshop.order;

import static com.evvotor.quickshop.store.StoreRuns.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.project.NotAllCompleteDialogFragment;
import com.evvotor.quickshop.project.ProjectDetailsActivity;
import com.evvotor.quickshop.store.StoreRuns;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** D4: order in store from a list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class OrderInStoreTest extends StubServerTest {

    @Before
    public void phone() {
        StoreRuns.locationAllowed();
    }

    private static ProjectDetailsActivity openList(int list) {
        ProjectDetailsActivity details = Screens.launch(ProjectDetailsActivity.class,
                ProjectDetailsActivity.getProjectDetailsIntent(app(), list));
        // The in-store button becomes enabled only once the list has loaded, so returning earlier
        // could press a disabled button.
        Screens.waitFor(() -> details.findViewById(R.id.bottom_sheet_in_store_button).isEnabled());
        return details;
    }

    private static void order(ProjectDetailsActivity details) {
        details.findViewById(R.id.bottom_sheet_in_store_button).performClick();
        Screens.waitFor(() -> true);
    }

    private static String decode(Bitmap qr) throws Exception {
        // The bitmap's ARGB pixels are copied row by row, with the width as stride, into a
        // luminance source. A hybrid binarizer and the QR reader then decode it, and the reader
        // throws if no code is found.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void showsTheQrCodeOfTheCompleteItemsAndTheSummary() throws Exception {
        ProjectDetailsActivity details = openList(StoreRuns.newList("Kitchen", "10001", 2, null, "screws", "10004", 3));
        order(details);
        NotAllCompleteDialogFragment notAll = null;
        // Finds the not-all-complete dialog among the activity's fragments; if several matched,
        // the last one would win.
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotAllCompleteDialogFragment) {
                notAll = (NotAllCompleteDialogFragment) fragment;
            }
        }
        ((AlertDialog) ((DialogFragment) notAll).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
        // getNextStartedActivity removes the intent it returns, so it can be checked only once.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(OrderInStoreActivity.class.getName(), next.getComponent().getClassName());

        OrderInStoreActivity screen = Screens.launch(OrderInStoreActivity.class, next);
        ImageView qr = screen.findViewById(R.id.qr_code);
        Screens.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        JsonObject json = JsonParser.parseString(decode(((BitmapDrawable) qr.getDrawable()).getBitmap())).getAsJsonObject();
        // The payload carries os "a", the app's uid and the items. Only the two SKU items appear,
        // each with its quantity, while screws is left out.
        assertEquals("a", json.get("os").getAsString());
        assertEquals(app().getUid(), json.get("uid").getAsString());
        assertEquals("[{\"sku\":\"10001\",\"qty\":2},{\"sku\":\"10004\",\"qty\":3}]", json.get("items").toString());

        RecyclerView summary = screen.findViewById(R.id.order_summary_recycler_view);
        Screens.waitFor(() -> summary.getChildCount() == 1);
        assertEquals("Kitchen", ((TextView) summary.getChildAt(0).findViewById(R.id.summary_title)).getText().toString());
        // The summary has one row, for Kitchen, and counts the items that went into the code
        // against all items: 2 of 3.
        assertEquals("2 of 3 items complete", ((TextView) summary.getChildAt(0).findViewById(R.id.summary_info)).getText().toString());

        // an offer's code carries its promotion
        OrderInStoreActivity offer = Screens.launch(OrderInStoreActivity.class,
                OrderInStoreActivity.Companion.getOrderInStoreActivityIntentForOffer(app(), "SPRING10"));
        ImageView offerQr = offer.findViewById(R.id.qr_code);
        Screens.waitFor(() -> offerQr.getDrawable() instanceof BitmapDrawable);
        JsonObject offerJson = JsonParser.parseString(decode(((BitmapDrawable) offerQr.getDrawable()).getBitmap())).getAsJsonObject();
        // An offer's intent yields a payload whose promos array holds the given code.
        assertEquals("[{\"code\":\"SPRING10\"}]", offerJson.get("promos").toString());
    }

    @Test
    public void asksOnlyWhenNotEveryItemIsComplete() throws Exception {
        // A one-item list counts as all complete, so the in-store button goes straight to the
        // order screen without the dialog.
        ProjectDetailsActivity complete = openList(StoreRuns.newList("Loft", "10004", 1));
        order(complete);
        assertEquals(OrderInStoreActivity.class.getName(),
                shadowOf(complete).getNextStartedActivity().getComponent().getClassName());

        ProjectDetailsActivity none = openList(StoreRuns.newList("Shed", "10001", 1, null, "paint"));
        RecyclerView rows = none.findViewById(R.id.product_recyclerview);
        // The Shed list shows three rows; discarding the first one leaves two.
        Screens.waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(0).performClick();
        Screens.waitFor(() -> true);
        rows.getChildAt(0).findViewById(R.id.discard).performClick();
        Screens.waitFor(() -> rows.getAdapter().getItemCount() == 2);

        order(none);
        AlertDialog nothing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With nothing complete, the app shows this message instead of starting an activity, and
        // the dialog stays open.
        assertEquals("None of the items on this list are complete.", shadowOf(nothing).getMessage().toString());
        assertNull(shadowOf(none).getNextStartedActivity());
        assertTrue(nothing.isShowing());
    }
}
