/*
 * Drives the product detail screen under Robolectric against StubServer and checks what it shows
 * in three cases: a product the server knows, ids the server answers with an error, and a product
 * shown offline from catalogue rows in the local database. Each test opens the screen and then
 * polls with Screens.waitFor until the asynchronous loads have filled the views, and only then
 * asserts. The dialog helpers read messages from Robolectric's record of shown dialogs. That
 * record lasts across screens, so the second test resets it before opening another screen.
 */
package com.evvotor.quickshop.product;

import static com.evvotor.quickshop.product.ProductScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueSku;
import com.evvotor.quickshop.product.detail.ProductDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest extends StubServerTest {

    @Test
    public void detailShowsTheProductAndAddToListReturnsItsId() {
        // get() returns the activity after setup() has taken it through create, start and resume.
        ProductDetailActivity activity = ProductScreens.detail("10001", true).get();
        ViewPager pager = activity.findViewById(R.id.product_detail_viewpager);
        TextView reviews = activity.findViewById(R.id.product_detail_num_of_reviews);
        TextView qna = activity.findViewById(R.id.product_detail_num_of_qna);
        // The name, the image pager and both counts come from separate loads, so all four are
        // awaited. Asserting as soon as the name appears could still see an empty pager or hidden
        // counts.
        Screens.waitFor(() -> text(activity, R.id.product_detail_name).length() > 0 && pager.getAdapter() != null
                && reviews.getVisibility() == View.VISIBLE && qna.getVisibility() == View.VISIBLE);

        assertEquals("CHROME BASIN MIXER TAP \u2013 MONO (10001)", text(activity, R.id.product_detail_name));
        assertEquals("£49.99", text(activity, R.id.product_detail_footer_price));
        assertEquals("£59.99", text(activity, R.id.product_detail_footer_rrp));
        ViewGroup bullets = activity.findViewById(R.id.product_detail_bullet_layout);
        assertEquals(3, bullets.getChildCount());
        assertEquals("• Click-clack waste included", ((TextView) bullets.getChildAt(1)).getText().toString());
        // The specification rows sit in a holder nested inside the specification section, so the
        // lookup goes through both ids before picking the row at index 1.
        ViewGroup specification = activity.findViewById(R.id.product_specification_section)
                .findViewById(R.id.product_section_layout_holder);
        assertEquals("5 years", text(specification.getChildAt(1), R.id.product_attribute_value));
        assertEquals(2, pager.getAdapter().getCount());
        // The video label carries this product's page address on StubServer as its tag, not as
        // visible text.
        assertEquals("http://127.0.0.1:8765/product/10001", activity.findViewById(R.id.product_detail_video_label).getTag());
        assertEquals("Reviews (3)", reviews.getText().toString());
        assertEquals("Questions and answers (3)", qna.getText().toString());

        // The add button finishes the screen with RESULT_OK and puts the product id in the result
        // intent under EXTRA_PRODUCT_ID for the caller to read.
        activity.findViewById(R.id.product_detail_footer_add_to_list_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("10001", shadowOf(activity).getResultIntent().getStringExtra(ProductDetailActivity.EXTRA_PRODUCT_ID));
    }

    @Test
    public void unknownOrWithdrawnProductShowsItsDialogAndOkLeaves() {
        // The screen is opened with fromCatalogue false, and StubServer answers this id with both
        // a not-found message and an image error.
        ProductDetailActivity unknown = ProductScreens.detail("99999", false).get();
        // Both dialogs are awaited because they come from separate requests. The not-found one is
        // then picked by its message rather than taken as the latest, because either dialog may be
        // shown last.
        Screens.waitFor(() -> messages().contains("This product could not be found.")
                && messages().contains("Error: Failed to get image"));
        AlertDialog notFound = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> "This product could not be found.".equals(message(d))).findFirst().get();
        assertEquals("Please return to your list.", notFound.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Awaited rather than asserted, because the finish may be posted to the looper after the
        // click.
        Screens.waitFor(unknown::isFinishing);

        // Clears the shown-dialog record so that messages() below only sees dialogs from the
        // second screen.
        ShadowDialog.reset();
        ProductScreens.detail("10005", true);
        Screens.waitFor(() -> messages().contains("This product is no longer available."));
        assertEquals("Please return to the catalogue.",
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withNoNetworkTheCatalogueSkuIsShown() throws Exception {
        EvvotorApplication app = (EvvotorApplication) RuntimeEnvironment.getApplication();
        // The main catalogue row is written by the app's own startup work, so the test waits for
        // it before adding a SKU that refers to it.
        Screens.waitFor(() -> main(app) != null);
        Catalogue main = main(app);
        app.getDatabase().getCatalogueSkuDao().create(new CatalogueSku(main, "10002", 2, "Copper Pipe 15mm x 3m"));
        // With no active network info, the screen builds its content from the local SKU row
        // instead of the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Built directly with the main catalogue's id, because ProductScreens.detail always passes
        // catalogue id 0 and would not find this row.
        ProductDetailActivity known = Robolectric.buildActivity(ProductDetailActivity.class,
                ProductDetailActivity.createIntent(app, "10002", main.getId(), true)).setup().get();
        assertEquals("COPPER PIPE 15MM X 3M", text(known, R.id.product_detail_name));
        assertEquals("Connect to the internet for full product details.", text(known, R.id.product_detail_description));
        // This id has no SKU row and is opened with catalogue id 0, so the offline screen falls
        // back to its not-found name.
        ProductDetailActivity unknown = ProductScreens.detail("10003", true).get();
        assertEquals("Product not found", text(unknown, R.id.product_detail_name));
    }

    /**
     * Wraps the checked SQLException in an AssertionError so the query can run inside a waitFor
     * lambda. It returns null until a main catalogue exists.
     */
    private static Catalogue main(EvvotorApplication app) {
        try {
            return app.getDatabase().getCatalogueDao().queryForMain();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Casts every dialog to AlertDialog. String.valueOf turns a null message into the text "null",
     * so the equals checks on it never throw.
     */
    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /**
     * Builds a new list on every call, so each waitFor poll also sees dialogs shown since the last
     * poll.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            messages.add(message(d));
        }
        return messages;
    }
}
