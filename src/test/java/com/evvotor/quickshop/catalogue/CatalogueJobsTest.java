/*
 * Runs the catalogue features end to end against the stub server, each started from the screen the
 * app starts it from: the catalogue list download and its new-catalogues prompt, a catalogue's
 * download and import, update and delete in manage mode, the PDF reader's start page and links,
 * the contents screen and the search screen. Helpers such as listed, downloaded, stored,
 * catalogueScreen, row, text, press and until come from CatalogueTestBase. Each test checks both
 * what the screens show and what the catalogue tables hold afterwards.
 */
package com.evvotor.quickshop.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob;
import com.evvotor.quickshop.catalogue.pdf.CatalogueActivity;
import com.evvotor.quickshop.catalogue.pdf.CatalogueContentsActivity;
import com.evvotor.quickshop.catalogue.pdf.CatalogueFragment;
import com.evvotor.quickshop.catalogue.pdf.CatalogueSearchActivity;
import com.evvotor.quickshop.home.HomeActivity;
import com.evvotor.quickshop.home.UserType;
import com.evvotor.quickshop.online.OnlineActivity;
import com.evvotor.quickshop.product.detail.ProductDetailActivity;
import com.evvotor.quickshop.project.ProjectListChoiceActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** One run per catalogue job (B1-B6), started from the screens the app starts them from. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends CatalogueTestBase {

    @Test
    public void listDownloadsSignedAndShowsCurrentAndRemovedCatalogues() throws Exception {
        listed(1);
        // The store list was just checked; the catalogue list keeps a check time of its own.
        app().getSharedPreferences().edit().putLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).commit();
        // Catalogue 7 has a local copy but is absent from the server's list, and deleting
        // catalogue 1 makes the server's trade catalogue new to the device, which is what raises
        // the prompt.
        Catalogue old = new Catalogue(7);
        old.setName("Trade Catalogue 2023");
        old.setLocalVersion(1);
        catalogues().create(old);
        catalogues().deleteById(1);

        RecyclerView list = catalogueList(catalogueScreen());

        // The prompt appears only once the list download has run, so the test waits for a dialog
        // instead of reading one at once.
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("New catalogues are available to download.", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Trade Catalogue 2024", text(row(list, 0), R.id.catalogue_item_name));
        assertEquals("Trade Catalogue 2023", text(row(list, 1), R.id.catalogue_item_name));
        // Catalogue 7 survives as an old catalogue, and the table holds three rows though the
        // screen lists two.
        assertEquals(7, catalogues().queryForOld(UserType.EVVOTOR).get(0).getId());
        assertEquals(3, catalogues().countOf());
    }

    @Test
    public void tappingACatalogueDownloadsAndImportsIt() throws Exception {
        listed(1);
        // Enough free space is reported for the download to go ahead; the no-space test in
        // CatalogueRulesTest uses 1 for the failing case.
        freeBlocks(100000);
        RecyclerView list = catalogueList(catalogueScreen());
        DownloadReports reports = new DownloadReports();
        // Registered before the tap so no report from this download can be missed.
        app().getEventBus().register(reports);

        row(list, 0).performClick();
        // The first tap asks about the mobile connection; the download starts only once the
        // positive button is pressed.
        assertEquals("You are on a mobile data connection. Download anyway?", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        until(() -> "Downloaded".equals(text(row(list, 0), R.id.catalogue_item_state)));
        // Each file's delayed 10% report is due 15 s after it started, on the download's looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the HandlerThread loopers are moved on; 16 s is one second past the 15 s delay,
            // so every pending 10% report fires before the assertions.
            if ("HandlerThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofSeconds(16));
            }
        }
        // The subscribers use ThreadMode.MAIN, so reports posted from the download reach them only
        // when the main looper runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(reports.completed);
        // A progress report delivered after completion would raise afterCompletion above 0; the
        // test allows none.
        assertEquals(0, reports.afterCompletion);
        Catalogue trade = stored(1);
        assertEquals(Catalogue.State.Downloaded, trade.getState());
        assertTrue(trade.getLocalPDFFile(app()).isFile());
        // The import fills four tables; these counts are what the stub server's trade catalogue
        // yields: 5 SKUs, 3 categories, 6 sections and 5 section pages.
        assertEquals(5, app().getDatabase().getCatalogueSkuDao().countOf());
        assertEquals(3, app().getDatabase().getCatalogueCategoryDao().countOf());
        assertEquals(6, app().getDatabase().getCatalogueSectionDao().countOf());
        assertEquals(5, app().getDatabase().getCatalogueSectionPageDao().countOf());
    }

    /** The download reports the list is told of, registered after it, so told after it. */
    public static class DownloadReports {
        /**
         * volatile so a value written during event delivery is seen when the test reads it.
         */
        volatile boolean completed;
        volatile int afterCompletion;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onProgress(DownloadCatalogueJob.CatalogueDownloadProgress progress) {
            // Adds 1 only for progress that arrives once completion has been seen; both handlers
            // run on the main thread, so delivery order alone decides the count.
            afterCompletion += completed ? 1 : 0;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onComplete(DownloadCatalogueJob.CatalogueDownloadComplete complete) {
            completed = true;
        }
    }

    @Test
    public void manageModeDeletesAndAnOutdatedCatalogueOffersUpdate() throws Exception {
        // Setting the local version to 1 makes the stored copy older than the server's, which
        // shows the update marker on its row.
        Catalogue trade = downloaded(1);
        trade.setLocalVersion(1);
        catalogues().update(trade);
        HomeActivity home = catalogueScreen();
        RecyclerView list = catalogueList(home);
        until(() -> row(list, 0).findViewById(R.id.catalogue_item_update).getVisibility() == View.VISIBLE);

        // With an outdated copy the tap offers an update; here the negative button is the one that
        // starts it, as the wait for a current, downloaded copy shows.
        row(list, 0).performClick();
        assertEquals("A newer version of this catalogue is available.", message(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        until(() -> stored(1).isDownloaded() && !stored(1).isLocalVersionOutdated());

        // Manage mode shows a separate deletable list, and the positive button confirms the
        // delete.
        home.findViewById(R.id.catalogue_list_manage).performClick();
        RecyclerView deletable = home.findViewById(R.id.catalogue_list_deletable);
        row(deletable, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> stored(1).getState() == Catalogue.State.NotDownloaded);
        // The delete removes the PDF file and the imported SKUs and sections, leaving the
        // catalogue row in the NotDownloaded state.
        assertFalse(trade.getLocalPDFFile(app()).exists());
        assertEquals(0, app().getDatabase().getCatalogueSkuDao().countOf());
        assertEquals(0, app().getDatabase().getCatalogueSectionDao().countOf());
    }

    @Test
    public void readerOpensAtThePageAskedForAndALinkLeadsToTheListPicker() throws Exception {
        Catalogue trade = downloaded(1);
        // the phone is turned as the reader opens
        CatalogueActivity reader = Robolectric.buildActivity(CatalogueActivity.class,
                CatalogueActivity.createIntent(app(), trade, 3)).setup().recreate().get();
        // After the recreate exactly one CatalogueFragment may exist, so a turn of the phone must
        // not leave a second reader fragment behind.
        assertEquals(1, reader.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CatalogueFragment).count());
        PDFView pdf = reader.findViewById(R.id.pdfView);
        // The intent asks for page 3 and PDFView counts pages from 0, so page 3 is index 2.
        until(() -> pdf.getCurrentPage() == 2);

        // The link's last path segment, 10003, becomes the product id handed to the product
        // screen.
        pdf.tapLink(new LinkTapEvent(new LinkTapEvent.Link("http://127.0.0.1:8765/catalogue/product/10003", null)));
        until(() -> shadowOf(reader).peekNextStartedActivityForResult() != null);
        Intent detail = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals("10003", detail.getStringExtra(ProductDetailActivity.EXTRA_PRODUCT_ID));

        // The product screen's add-to-list answer (ProductDetailActivity.addToListClicked).
        Intent added = new Intent().putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, "10003");
        // Returning RESULT_OK with that product id makes the reader start the list picker with the
        // same id.
        shadowOf(reader).receiveResult(detail, Activity.RESULT_OK, added);
        Intent pick = shadowOf(reader).getNextStartedActivity();
        assertEquals(ProjectListChoiceActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("10003", pick.getStringExtra(ProjectListChoiceActivity.Companion.getEXTRA_ADD_TO_PROJECT()));
    }

    /** The screen the reader's button asks for, once the reader has enabled it. */
    private static Intent askedFrom(CatalogueActivity reader, int button) {
        until(() -> reader.findViewById(button).isEnabled());
        reader.findViewById(button).performClick();
        // The screen is started for a result, so each caller later hands that result back to the
        // reader through receiveResult.
        return shadowOf(reader).getNextStartedActivityForResult().intent;
    }

    @Test
    public void contentsShowsCategoriesAndSectionsAndATapMovesTheReader() throws Exception {
        Catalogue trade = downloaded(1);
        CatalogueActivity reader = Screens.launch(CatalogueActivity.class, CatalogueActivity.createIntent(app(), trade));
        PDFView pdf = reader.findViewById(R.id.pdfView);
        Intent asked = askedFrom(reader, R.id.catalogue_contents);

        CatalogueContentsActivity contents = Screens.launch(CatalogueContentsActivity.class, asked);
        TabLayout tabs = contents.findViewById(R.id.catalogue_contents_tabs);
        RecyclerView list = contents.findViewById(R.id.catalogue_contents_list);
        // The tab bar appears only once the contents have loaded; the three rows on the first tab
        // are the categories.
        until(() -> tabs.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Contents", text(row(list, 2), R.id.catalogue_contents_section_name));

        // The second tab lists the sections, six rows counting both section and sub-section rows.
        tabs.getTabAt(1).select();
        until(() -> list.getChildCount() == 6);
        // The first category (Electrical, page 3) and the first section (Plumbing, page 2) differ.
        assertEquals("Plumbing", text(row(list, 0), R.id.catalogue_contents_section_name));
        assertEquals("Pipe and fittings", text(row(list, 1), R.id.catalogue_contents_product_name));
        // back to the categories, on rows that showed sections (Electrical's has no page)
        tabs.getTabAt(0).select();
        until(() -> list.getChildCount() == 3 && "Electrical".equals(text(row(list, 0), R.id.catalogue_contents_section_name)));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.catalogue_contents_section_page).getVisibility());
        }
        tabs.getTabAt(1).select();
        until(() -> list.getChildCount() == 6);
        // Tapping Plumbing, which starts on page 2, finishes the contents screen with page 2 in
        // its result.
        row(list, 0).performClick();
        assertTrue(contents.isFinishing());
        assertEquals(2, CatalogueContentsActivity.getPageFromData(shadowOf(contents).getResultIntent()));

        // The two screens were launched separately, so the test passes the contents screen's
        // result to the reader itself; page 2 moves the reader to index 1.
        shadowOf(reader).receiveResult(asked, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
        until(() -> pdf.getCurrentPage() == 1);
    }

    @Test
    public void searchFindsSkusWithTheirPagesAndAnEmptyResultLinksToTheOnlineShop() throws Exception {
        Catalogue trade = downloaded(1);
        CatalogueActivity reader = Screens.launch(CatalogueActivity.class, CatalogueActivity.createIntent(app(), trade));
        PDFView pdf = reader.findViewById(R.id.pdfView);
        Intent asked = askedFrom(reader, R.id.catalogue_search);

        CatalogueSearchActivity search = Screens.launch(CatalogueSearchActivity.class, asked);
        SearchView searchView = search.findViewById(R.id.catalogue_search_view);
        RecyclerView list = search.findViewById(R.id.catalogue_search_list);
        // Passing true submits the query, running the search as a press of the search key would.
        searchView.setQuery("nothing like it", true);
        until(() -> search.findViewById(R.id.catalogue_search_empty).getVisibility() == View.VISIBLE);
        assertEquals("No results for nothing like it", text(search.findViewById(R.id.catalogue_search_empty), R.id.catalogue_search_empty_info));
        // The empty result's link leads to the online shop screen.
        search.findViewById(R.id.catalogue_search_empty_link).performClick();
        assertEquals(OnlineActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        searchView.setQuery("downlight", true);
        until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        assertEquals("LED Fire-Rated Downlight 5W", text(row(list, 0), R.id.catalogue_contents_section_name));
        // The row shows the one-based "Page 3"; after the tap the reader lands on index 2.
        assertEquals("Page 3", text(row(list, 0), R.id.catalogue_contents_section_page));
        row(list, 0).performClick();

        // The tap set the search screen's result; handing it to the reader moves it to that page.
        shadowOf(reader).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        until(() -> pdf.getCurrentPage() == 2);
    }
}
