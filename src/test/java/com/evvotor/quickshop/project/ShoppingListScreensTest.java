/*
 * Drives the shopping-list screens under Robolectric as a user would, then checks both what the
 * screens show and what ListData reads back from the database. Each test starts from an empty
 * database, seeds lists and catalogue rows through ListData, opens a screen with open, and then
 * taps, types or long-presses real views, waiting for the screen to settle between steps. The
 * static field opened holds the controller of the last screen opened, so leaveAndComeBack and the
 * close at the end of the editing test act on that screen, and open must have run before either is
 * called. Row helpers search the laid-out children by their text rather than by position, because
 * manage mode shifts the rows.
 */
package com.evvotor.quickshop.project;

import static com.evvotor.quickshop.project.ListData.app;
import static com.evvotor.quickshop.project.ListData.catalogue;
import static com.evvotor.quickshop.project.ListData.item;
import static com.evvotor.quickshop.project.ListData.items;
import static com.evvotor.quickshop.project.ListData.list;
import static com.evvotor.quickshop.project.ListData.named;
import static com.evvotor.quickshop.project.ListData.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.catalogue.pdf.CatalogueActivity;
import com.evvotor.quickshop.dialog.ErrorDialogFragment;
import com.evvotor.quickshop.home.HomeActivity;
import com.evvotor.quickshop.home.MainNavigationInterface;
import com.evvotor.quickshop.home.jobs.LoginJob;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.product.detail.ProductDetailActivity;
import com.evvotor.quickshop.project.db.ProjectItem;

import com.j256.ormlite.table.TableUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The shopping-list jobs C1-C4 as a person does them, from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShoppingListScreensTest extends StubServerTest {

    /**
     * Runs before every test, so rows seeded by one test never leak into the next; every count of
     * lists or items below depends on it.
     */
    @Before
    public void emptyDatabase() throws Exception {
        ListData.clear();
    }

    /** The last screen opened, to leave it and come back to it, or close it. */
    private static ActivityController<? extends Activity> opened;

    /**
     * setup takes the screen through create, start and resume; its controller replaces any earlier
     * one in opened.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened = controller;
        return controller.get();
    }

    /** The user switches to another app and back. */
    private static void leaveAndComeBack() {
        // The lifecycle a switch away and back goes through; the first test relies on the screen
        // reloading here to see lists deleted behind its back.
        opened.pause().stop().restart().start().resume();
    }

    /**
     * Opens the home screen on its lists section and waits for rows; with a header row on top, two
     * lists give rows of 3, as in the first test.
     */
    private static HomeActivity listsScreen(int rows) {
        HomeActivity home = open(HomeActivity.class,
                HomeActivity.getHomeActivityIntent(app(), MainNavigationInterface.Section.Project));
        RecyclerView lists = home.findViewById(R.id.main_recyclerview);
        // Checking the laid-out child count as well as the adapter count ensures the rows exist as
        // views before callers look them up by text.
        Screens.waitFor(() -> lists.getAdapter().getItemCount() == rows && lists.getChildCount() == rows);
        return home;
    }

    /** The row of the list with this name; rows move when manage mode drops the header. */
    private static View listRow(Activity screen, String name) {
        RecyclerView lists = screen.findViewById(R.id.main_recyclerview);
        // Only laid-out children are searched, so a row scrolled out of view is not found and ends
        // in the AssertionError below.
        for (int i = 0; i < lists.getChildCount(); i++) {
            TextView title = lists.getChildAt(i).findViewById(R.id.main_list_item_title);
            if (title != null && title.getText().toString().equals(name)) {
                return lists.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Manage mode by a long press on the first list, then taps on the others. */
    private static void select(HomeActivity home, String first, String... others) {
        // The long press enters manage mode; waiting for the selection mark on that row keeps the
        // following taps from landing before the mode is on.
        listRow(home, first).performLongClick();
        Screens.waitFor(() -> listRow(home, first).findViewById(R.id.common_list_item_multiselect_image).isShown());
        for (String other : others) {
            listRow(home, other).performClick();
        }
        // A wait on a condition that already holds, used here and below as a pause so the screen's
        // queued work can run before the next step.
        Screens.waitFor(() -> true);
    }

    private static AlertDialog nameDialog(HomeActivity home, String expectedMessage) {
        // The left bottom-sheet button opens the naming dialog, whose message tells the cases
        // apart: one selected list gives copy_message, several give first_merge_message or
        // merge_message.
        home.findViewById(R.id.bottom_sheet_button_left).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static Intent nextStarted(Activity screen) {
        // Waits until the screen has started something, then takes that intent off the queue, so
        // each call consumes exactly one started intent.
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Skips what the screen starts on its own (the location permission request). */
    private static Intent started(Activity screen, Class<?> screenClass) {
        while (true) {
            Intent next = nextStarted(screen);
            // Intents with no component, or for any other screen, are dropped and the loop asks
            // for the next one.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screenClass.getName())) {
                return next;
            }
        }
    }

    private static ProjectDetailsActivity details(Intent intent) {
        ProjectDetailsActivity screen = open(ProjectDetailsActivity.class, intent);
        // The list id is read back from the intent, defaulting to 0, so the wait can compare rows
        // against stored items; the one extra row is the add-product row at the end.
        int listId = intent.getIntExtra(ProjectDetailsActivity.Companion.getKEY_PROJECT_ID(), 0);
        Screens.waitFor(() -> productRows(screen).getChildCount() == items(listId).size() + 1);
        return screen;
    }

    private static RecyclerView productRows(Activity screen) {
        return screen.findViewById(R.id.product_recyclerview);
    }

    private static void add(ProjectDetailsActivity screen, String text, String quantity) {
        Screens.waitFor(() -> true);
        RecyclerView rows = productRows(screen);
        // The add-product view sits at the last adapter position, after every item row.
        AddProductView add = (AddProductView) rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1);
        add.productName.setText(text);
        // With no quantity the editor action fires on the name field; with one, the quantity is
        // typed and the action fires from that field, in both cases as IME_ACTION_NEXT.
        if (quantity == null) {
            add.productName.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        } else {
            add.productQuantity.setText(quantity);
            add.productQuantity.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /** Taps a product row, which opens it for editing. */
    private static EditableProductView edit(ProjectDetailsActivity screen, int position) {
        Screens.waitFor(() -> true);
        productRows(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The holder is looked up again after the wait, since that is the one showing the edit
        // view.
        Screens.waitFor(() -> ((EditableProductView) productRows(screen).findViewHolderForAdapterPosition(position)).editView.isShown());
        return (EditableProductView) productRows(screen).findViewHolderForAdapterPosition(position);
    }

    private static String alertMessage() {
        // The latest dialog must be a platform AlertDialog, or the cast fails.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void listsShowTheirItemsAndANewListTakesTheNextTemporaryNameAndOpens() throws Exception {
        // 10001 at quantity 2 plus the note hammer at quantity 0 should show as 2 items with one
        // missing information, and the empty Garage as 0 items.
        list("My list 1", "10001", 2, "hammer", 0);
        list("Garage");
        HomeActivity home = listsScreen(3);

        List<String> shown = texts(home.findViewById(R.id.main_recyclerview));
        assertTrue(shown.toString(), shown.containsAll(List.of("Garage", "0 items", "My list 1", "2 items",
                "1 items missing information", "10001", "Qty: 2", "hammer")));

        // The add button creates a list at once; with My list 1 taken, the next temporary name is
        // My list 2, and the started intent carries its id and the new-list flag.
        home.findViewById(R.id.add_new_fab).performClick();
        Intent details = nextStarted(home);
        ProjectItem created = named("My list 2");
        assertEquals(ProjectDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(created.getId(), details.getIntExtra(ProjectDetailsActivity.Companion.getKEY_PROJECT_ID(), 0));
        assertTrue(details.getBooleanExtra(ProjectDetailsActivity.Companion.getKEY_NEW_PROJECT(), false));

        // every list deleted elsewhere: the return shows none
        ListData.clear();
        // The database was emptied while the screen stayed open, so only a reload on return can
        // show the empty state, with both adapter and children at zero.
        leaveAndComeBack();
        RecyclerView lists = home.findViewById(R.id.main_recyclerview);
        Screens.waitFor(() -> home.findViewById(R.id.all_lists_deleted_text).isShown());
        Screens.waitFor(() -> lists.getChildCount() == 0);
        assertEquals(0, lists.getAdapter().getItemCount());
    }

    @Test
    public void manageModeMergesListsSummingSameCodesAndShowsTheFirstMergeMessageOnce() throws Exception {
        // A and B share 10001 at 2 and 3, so the merge should leave one row of 5, plus 10002 from
        // A and 10004 from B, three items in all; C stays out.
        ProjectItem a = list("A", "10001", 2, "10002", 1);
        ProjectItem b = list("B", "10001", 3, "10004", 1);
        list("C", "10005", 1);
        HomeActivity home = listsScreen(4);

        select(home, "A", "B");
        // The first merge of the run shows first_merge_message, and the dialog's view is the name
        // field for the new list.
        AlertDialog dialog = nameDialog(home, home.getString(R.string.first_merge_message));
        ((EditText) shadowOf(dialog).getView()).setText("Both");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both source lists and their items are gone after the merge; only the named result
        // remains.
        Screens.waitFor(() -> named("Both") != null && named("A") == null && named("B") == null);
        int both = named("Both").getId();
        assertEquals(5, item(both, "10001").getQuantity());
        assertEquals(1, item(both, "10002").getQuantity());
        assertEquals(1, item(both, "10004").getQuantity());
        assertEquals(3, items(both).size());
        assertTrue(items(a.getId()).isEmpty() && items(b.getId()).isEmpty());
        Screens.waitFor(() -> texts(home.findViewById(R.id.main_recyclerview)).contains("Both"));
        assertFalse(texts(home.findViewById(R.id.main_recyclerview)).contains("A"));

        // A second merge, now of C and Both, must show the ordinary merge_message, which shows the
        // first-merge text appears only once.
        select(home, "C", "Both");
        nameDialog(home, home.getString(R.string.merge_message));
    }

    @Test
    public void manageModeCopiesAListUnderATemporaryNameAndDeletesSelectedLists() throws Exception {
        ProjectItem kitchen = list("Kitchen", "10001", 2, "hammer", 0);
        HomeActivity home = listsScreen(2);

        select(home, "Kitchen");
        AlertDialog left = nameDialog(home, home.getString(R.string.copy_message));
        // The copy dialog stays open while the screen goes away and back; confirming it afterwards
        // must create nothing, so no My list 1 appears.
        leaveAndComeBack();
        Screens.waitFor(() -> true);
        left.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> true);
        assertNull(named("My list 1"));

        select(home, "Kitchen");
        // A fresh copy dialog confirmed at once copies Kitchen under the first temporary name,
        // keeping 10001 at 2 and the hammer note, looked up by an empty code; Kitchen still holds
        // its 2 items.
        AlertDialog dialog = nameDialog(home, home.getString(R.string.copy_message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screens.waitFor(() -> named("My list 1") != null);
        int copy = named("My list 1").getId();
        assertEquals(2, item(copy, "10001").getQuantity());
        assertEquals("hammer", item(copy, "").getNote());
        assertEquals(2, items(kitchen.getId()).size());
        Screens.waitFor(() -> texts(home.findViewById(R.id.main_recyclerview)).contains("My list 1"));

        // Both lists are selected and removed through the right button and its confirm dialog;
        // their items go too and the empty-state text shows.
        select(home, "Kitchen", "My list 1");
        home.findViewById(R.id.bottom_sheet_button_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Screens.waitFor(() -> named("Kitchen") == null && named("My list 1") == null);
        assertTrue(items(kitchen.getId()).isEmpty() && items(copy).isEmpty());
        Screens.waitFor(() -> home.findViewById(R.id.all_lists_deleted_text).isShown());
    }

    @Test
    public void itemsAddedByCodeOrTextTakeCatalogueDescriptionsAndARepeatedCodeJoinsItsRow() throws Exception {
        // The catalogue holds 10002 and 10005 with their descriptions.
        catalogue("10002", 2, "Copper Pipe 15mm x 3m", "10005", 2, "Push-Fit Elbow 15mm");
        int kitchen = list("Kitchen").getId();
        ProjectDetailsActivity screen = details(ProjectDetailsActivity.getProjectDetailsIntent(app(), kitchen));
        View order = screen.findViewById(R.id.bottom_sheet_in_store_button);

        // Text that is not a code is kept as a note under an empty code, and a list with only a
        // note leaves the order button off.
        add(screen, "hammer", null);
        Screens.waitFor(() -> texts(productRows(screen)).contains("hammer"));
        assertEquals("hammer", item(kitchen, "").getNote());
        assertFalse("a note alone is nothing to order", order.isEnabled());

        // A catalogue code takes its description from the catalogue, and the first orderable item
        // turns the order button on.
        add(screen, "10002", "3");
        Screens.waitFor(() -> texts(productRows(screen)).containsAll(List.of("10002", "Copper Pipe 15mm x 3m", "Qty: 3")));
        assertEquals("Copper Pipe 15mm x 3m", item(kitchen, "10002").getDescription());
        assertTrue(order.isEnabled());

        // Adding 10002 again at 2 joins the existing row, 3 + 2 = 5, instead of adding a row, so
        // the list still has two items.
        add(screen, "10002", "2");
        Screens.waitFor(() -> texts(productRows(screen)).contains("Qty: 5"));
        assertEquals(5, item(kitchen, "10002").getQuantity());
        assertEquals(2, items(kitchen).size());

        // With two items the add row is at adapter position 2.
        AddProductView add = (AddProductView) productRows(screen).findViewHolderForAdapterPosition(2);
        // Typing 100 should offer codes starting with it from both sources: 10002 from the list's
        // items and 10005 from the catalogue; zzz then matches nothing.
        add.productName.setText("100");
        Screens.waitFor(() -> add.productName.getAdapter() != null && add.productName.getAdapter().getCount() > 0);
        List<String> offered = new java.util.ArrayList<>();
        for (int i = 0; i < add.productName.getAdapter().getCount(); i++) {
            offered.add(add.productName.getAdapter().getItem(i).toString());
        }
        assertTrue("a past item and a catalogue SKU: " + offered, offered.containsAll(List.of("10002", "10005")));
        add.productName.setText("zzz");
        Screens.waitFor(() -> add.productName.getAdapter().getCount() == 0);

        add.productName.setText("nails");
        // A back key, down then up, while nails is typed still adds it as an item.
        add.productName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        add.productName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.waitFor(() -> texts(productRows(screen)).contains("nails"));
        // A 1.5-second wall-clock wait gives any second add from the same entry time to land; the
        // list must still hold exactly three items.
        long settled = System.currentTimeMillis() + 1500;
        Screens.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, items(kitchen).size());
    }

    @Test
    public void aRowOpensItsCataloguePageAndInfoIsEditedMergedByCodeAndDeletedAndABlankNameTakesATemporaryOne() throws Exception {
        // 10001 is in the catalogue, and the specialist login below must succeed before the list
        // is opened.
        catalogue("10001", 2, "Chrome Basin Mixer Tap");
        // a plumbing specialist, whose own catalogue isn't stored here
        assertTrue(LoginJob.Companion.login(app(), "plumber@example.com", "plumb123", true));
        // Kitchen starts with 10001 at 2 and 10002 at 3; row 0 is 10001.
        int kitchen = list("Kitchen", "10001", 2, "10002", 3).getId();
        ProjectDetailsActivity screen = details(ProjectDetailsActivity.getProjectDetailsIntent(app(), kitchen));

        EditableProductView row = edit(screen, 0);
        Screens.waitFor(() -> row.showInCatalogueButton.isShown());
        row.showInCatalogueButton.performClick();
        // started skips the permission request the screen starts on its own; the page extra is 2,
        // matching the 2 stored with 10001 in the catalogue above.
        Intent page = started(screen, CatalogueActivity.class);
        assertEquals(1, page.getIntExtra("CatalogueId", 0));
        assertEquals(2, page.getIntExtra("PageId", 0));
        Screens.waitFor(() -> true);
        row.moreInfoButton.performClick();
        // More info starts the product detail screen with the row's code.
        assertEquals("10001", started(screen, ProductDetailActivity.class).getStringExtra("ProductId"));

        row.editQuantity.setText("4");
        // Done on the quantity field saves the new quantity of 4.
        row.editQuantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitFor(() -> item(kitchen, "10001").getQuantity() == 4);

        EditableProductView again = edit(screen, 0);
        // Changing the first row's code to 10002 merges it into the existing 10002 row, 4 + 3 = 7,
        // leaving one item and, with the add row, two children.
        again.editCode.setText("10002");
        again.editQuantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitFor(() -> items(kitchen).size() == 1 && item(kitchen, "10002").getQuantity() == 7);
        Screens.waitFor(() -> productRows(screen).getChildCount() == 2 && texts(productRows(screen)).contains("Qty: 7"));

        // Discarding the only row empties the list, leaving just the add row.
        edit(screen, 0).discardProductButton.performClick();
        Screens.waitFor(() -> items(kitchen).isEmpty() && productRows(screen).getChildCount() == 1);

        EditText title = screen.findViewById(R.id.project_details_project_title);
        // A title of a single space counts as blank and is replaced by the next temporary name, My
        // list 1, on the same list id rather than a new list.
        title.setText(" ");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.waitFor(() -> named("My list 1") != null);
        assertEquals(kitchen, named("My list 1").getId());

        // Done, then the screen is gone before its delayed focus and keyboard steps run
        screen.findViewById(R.id.project_details_done_button).performClick();
        // The one-second wait after destroy gives the delayed steps time to run against the closed
        // screen; the test passes if none of them throws.
        opened.pause().stop().destroy();
        long later = System.currentTimeMillis() + 1000;
        Screens.waitFor(() -> System.currentTimeMillis() > later);
    }

    @Test
    public void thePickerAddsOneToTheChosenListAndReturns() throws Exception {
        int kitchen = list("Kitchen", "10001", 2).getId();
        list("Garage");
        // the phone is turned while the lists show
        ProjectListChoiceActivity picker = Robolectric.buildActivity(ProjectListChoiceActivity.class,
                ProjectListChoiceActivity.addToProjectIntent(app(), "10001")).setup().recreate().get();
        RecyclerView lists = picker.findViewById(R.id.main_recyclerview);
        Screens.waitFor(() -> lists.getChildCount() == 2);

        // Choosing Kitchen opens its details screen, which adds one 10001 to the same row, 2 + 1 =
        // 3, still one item.
        listRow(picker, "Kitchen").performClick();
        Intent open = started(picker, ProjectDetailsActivity.class);
        ProjectDetailsActivity screen = details(open);
        Screens.waitFor(() -> item(kitchen, "10001").getQuantity() == 3);
        assertEquals(1, items(kitchen).size());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Robolectric does not carry results between screens, so the details screen's result code
        // is handed to the picker by hand, after which the picker finishes with RESULT_OK.
        shadowOf(picker).receiveResult(open, shadowOf(screen).getResultCode(), null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void theListsScreenReportsListsThatCannotBeLoaded() throws Exception {
        list("Kitchen");
        // Without the product table, loading the lists fails; the screen must show the loading
        // error in its error dialog and fall back to the empty-state text.
        TableUtils.dropTable(app().getDatabase().getConnectionSource(), ProductItem.class, true);
        HomeActivity home = Screens.launch(HomeActivity.class,
                HomeActivity.getHomeActivityIntent(app(), MainNavigationInterface.Section.Project));

        Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.Companion.getDIALOG_TAG()) != null);
        View error = home.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.Companion.getDIALOG_TAG()).requireView();
        assertEquals(home.getString(R.string.project_lists_error_loading_projects),
                ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        assertTrue(home.findViewById(R.id.all_lists_deleted_text).isShown());
    }

    @Test
    public void theDetailsScreenReportsAMissingListAndAnItemItCannotAdd() throws Exception {
        // No list has id 404, so the getting-project error shows and the order button stays off.
        ProjectDetailsActivity missing = Screens.launch(ProjectDetailsActivity.class,
                ProjectDetailsActivity.getProjectDetailsIntent(app(), 404));
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(missing.getString(R.string.project_details_error_getting_project), alertMessage());
        assertFalse(missing.findViewById(R.id.bottom_sheet_in_store_button).isEnabled());

        ProjectItem kitchen = list("Kitchen");
        ProjectDetailsActivity screen = details(ProjectDetailsActivity.getProjectDetailsIntent(app(), kitchen.getId()));
        // Kitchen is deleted after its screen loaded, so adding 10001 fails with the
        // creating-product error and no item is stored.
        app().getDatabase().getProjectItemDao().delete(kitchen);
        add(screen, "10001", "1");
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && alertMessage().equals(screen.getString(R.string.project_details_error_creating_product)));
        assertTrue(items(kitchen.getId()).isEmpty());
    }
}
