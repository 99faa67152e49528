/*
 * Checks directly the rules the catalogue jobs rest on, and their failures: the list request's
 * signature, when new catalogues are flagged, how versions make a copy outdated and which removed
 * catalogues stay, how index sections nest, how SKU search matches, the contents screen without
 * categories or without readable contents, and downloads that lack space, find their catalogue
 * gone from the server, or are cancelled mid-transfer. checkList runs the list job on the test
 * thread rather than through a queue.
 */
package com.evvotor.quickshop.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.RestClient;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueSection;
import com.evvotor.quickshop.catalogue.db.CatalogueSku;
import com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob;
import com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob;
import com.evvotor.quickshop.catalogue.pdf.CatalogueContentsActivity;
import com.evvotor.quickshop.home.UserType;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the catalogue jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest extends CatalogueTestBase {

    /** The list check as the app runs it, its last check forgotten. */
    private static void checkList() throws Throwable {
        app().getSharedPreferences().edit().putLong(EvvotorApplication.KEY_LAST_CATALOGUE_UPDATE_CHECK, -1).commit();
        // Calling onRun directly skips the job queue, so the job's work is done when checkList
        // returns and its errors reach the test as exceptions.
        DownloadCataloguesJob job = new DownloadCataloguesJob();
        job.setApp(app());
        job.onRun();
    }

    private static boolean newCataloguesFlagged() {
        return app().getSharedPreferences().getBoolean(DownloadCataloguesJob.NEW_CATALOGUES_AVAILABLE, false);
    }

    @Test
    public void listRequestsAreSignedAndAWrongSignatureIsRefused() throws Throwable {
        listed(1);
        // A correctly signed request gets both catalogues of the stub's list.
        assertEquals(2, app().getRestClient().getCatalogues().getCatalogues().size());

        // The key field is private, so it is replaced by reflection; every later request is signed
        // with the wrong key, and the server must answer with an error that surfaces as an
        // IOException.
        Field key = RestClient.class.getDeclaredField("catalogueServiceXAuthKey");
        key.setAccessible(true);
        key.set(app().getRestClient(), "not-the-key");
        try {
            app().getRestClient().getCatalogues();
            fail("the server took a wrong signature");
        } catch (IOException expected) {
        }
        // With the wrong key still set, the list check must leave the table as it is: catalogue 1
        // stays deleted and one row remains.
        catalogues().deleteById(1);
        checkList();
        assertEquals(1, catalogues().countOf());
    }

    @Test
    public void newCataloguesAreFlaggedOnlyWhenTheUserSeesThem() throws Throwable {
        listed(1);
        // Catalogue 2 coming back from the list leaves the flag unset, while catalogue 1 coming
        // back sets it.
        catalogues().deleteById(2);
        checkList();
        assertFalse(newCataloguesFlagged());

        catalogues().deleteById(1);
        checkList();
        assertTrue(newCataloguesFlagged());
    }

    @Test
    public void aNewerVersionMakesACopyOutdatedAndRemovedCataloguesStayOnlyWithACopy() throws Throwable {
        // Both the recorded version and the local copy start at 1; the list check writes the
        // server's version, and the copy counts as outdated because that version is higher.
        Catalogue trade = listed(1);
        trade.setVersion(1);
        trade.setLocalVersion(1);
        catalogues().update(trade);
        // Neither 7 nor 8 is on the server's list; 7 has a local copy and stays as an old
        // catalogue, while 8 has none and is deleted.
        Catalogue kept = new Catalogue(7);
        kept.setLocalVersion(1);
        catalogues().create(kept);
        catalogues().create(new Catalogue(8));

        checkList();

        assertTrue(stored(1).isLocalVersionOutdated());
        assertFalse(stored(2).isLocalVersionOutdated());
        assertNull(stored(8));
        List<Catalogue> old = catalogues().queryForOld(UserType.EVVOTOR);
        assertEquals(1, old.size());
        assertEquals(7, old.get(0).getId());
        assertEquals(1, catalogues().queryForCurrent(UserType.EVVOTOR).get(0).getId());
    }

    @Test
    public void indexSectionsImportUnderTheirParents() throws Exception {
        Catalogue trade = downloaded(1);
        // queryForSections returns only top-level sections, in the order Plumbing, Electrical;
        // sub-sections hang off their parent and link back to it.
        List<CatalogueSection> top = app().getDatabase().getCatalogueSectionDao().queryForSections(trade);
        assertEquals("[Plumbing, Electrical]", top.stream().map(CatalogueSection::getName).collect(Collectors.toList()).toString());
        CatalogueSection plumbing = top.get(0);
        // Plumbing's first page range starts at page 2, the page the contents test expects the
        // reader to open.
        assertEquals(2, new ArrayList<>(plumbing.getPages()).get(0).getStart());
        List<CatalogueSection> children = new ArrayList<>(plumbing.getSubSections());
        assertEquals("[Pipe and fittings, Taps]", children.stream().map(CatalogueSection::getName).collect(Collectors.toList()).toString());
        assertEquals(plumbing.getId(), children.get(1).getParentSection().getId());
        assertEquals(1, children.get(1).getPages().size());
    }

    @Test
    public void searchMatchesDescriptionsAnywhereAndCodesFromTheStartInOneCatalogue() throws Exception {
        Catalogue trade = downloaded(1);
        Catalogue plumbing = downloaded(2);
        // "1000" matches all five SKU codes from their start, while "0001", which sits inside
        // codes, matches none, so codes match only as a prefix; "COPPER" finds one SKU through its
        // description.
        assertEquals(5, search(trade, "1000").size());
        assertEquals(0, search(trade, "0001").size());
        List<CatalogueSku> copper = search(trade, "COPPER");
        assertEquals(1, copper.size());
        assertEquals(2, copper.get(0).getPage());
        // The same code is searched in the plumbing catalogue alone, so results stay within the
        // catalogue passed in.
        assertEquals(1, search(plumbing, "10001").size());
    }

    private static List<CatalogueSku> search(Catalogue catalogue, String term) throws Exception {
        return app().getDatabase().getCatalogueSkuDao().queryForSearch(catalogue, term);
    }

    @Test
    public void contentsWithoutCategoriesShowsTheSections() throws Exception {
        Catalogue trade = downloaded(1);
        // With the categories deleted, only the sections tab remains, and it opens on the six
        // section rows.
        app().getDatabase().getCatalogueCategoryDao().deleteForCatalogue(trade);
        CatalogueContentsActivity contents = Screens.launch(CatalogueContentsActivity.class,
                CatalogueContentsActivity.intentForCatalogue(app(), 1));
        TabLayout tabs = contents.findViewById(R.id.catalogue_contents_tabs);
        RecyclerView list = contents.findViewById(R.id.catalogue_contents_list);
        until(() -> tabs.getVisibility() == View.VISIBLE);
        assertEquals(1, tabs.getTabCount());
        until(() -> list.getChildCount() == 6);
        assertEquals("Plumbing", text(row(list, 0), R.id.catalogue_contents_section_name));

        // contents that can't be read end the wait
        CatalogueContentsActivity unreadable = Screens.launch(CatalogueContentsActivity.class,
                CatalogueContentsActivity.intentForCatalogue(app(), 99));
        until(() -> unreadable.findViewById(R.id.catalogue_contents_progress).getVisibility() == View.GONE);
    }

    @Test
    public void aDownloadWithoutSpaceSaysSoAndCanBeStartedAgain() throws Exception {
        listed(1);
        // A single free block is too little for the download, so it fails for space.
        freeBlocks(1);
        RecyclerView list = catalogueList(catalogueScreen());
        row(list, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> "There is not enough space on this device to download the catalogue.".equals(message(dialog())));
        // The no-space dialog hides its positive button, leaving the negative one as the only way
        // out, after which the row reads Download failed.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Download failed", text(row(list, 0), R.id.catalogue_item_state));

        // With space again the same row downloads, so the failure leaves nothing that blocks a
        // retry.
        freeBlocks(100000);
        row(list, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> "Downloaded".equals(text(row(list, 0), R.id.catalogue_item_state)));
    }

    @Test
    public void aCatalogueGoneFromTheServerIsDroppedWithAMessage() throws Exception {
        listed(1);
        // Catalogue 9 is stored locally with a file address on the stub server but is not on its
        // list; the fresh check time keeps a list download from removing it before the tap.
        Catalogue gone = new Catalogue(9);
        gone.setName("Garden 2023");
        gone.setFile("http://127.0.0.1:8765/catalogue/files/garden-2023.pdf");
        catalogues().create(gone);
        app().getSharedPreferences().edit()
                .putLong(EvvotorApplication.KEY_LAST_CATALOGUE_UPDATE_CHECK, System.currentTimeMillis()).commit();
        freeBlocks(100000);
        RecyclerView list = catalogueList(catalogueScreen());
        assertEquals("Garden 2023", text(row(list, 1), R.id.catalogue_item_name));
        row(list, 1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // The failed download shows the message, then removes both the row and the stored
        // catalogue, leaving the two listed ones.
        until(() -> "This catalogue is no longer available.".equals(message(dialog())));
        until(() -> list.getAdapter().getItemCount() == 1);
        assertNull(stored(9));
        assertEquals(2, catalogues().countOf());
    }

    @Test
    public void cancellingARunningDownloadLeavesNothingBehind() throws Exception {
        listed(1);
        freeBlocks(100000);
        AtomicBoolean ended = new AtomicBoolean();
        // compareAndSet from false keeps the flag false for other jobs and sets it once, when the
        // first DownloadCatalogueJob finishes on the network queue.
        app().getJobManager(JobQueueName.Network).addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onDone(Job job) {
                ended.compareAndSet(false, job instanceof DownloadCatalogueJob);
            }
        });
        RecyclerView list = catalogueList(catalogueScreen());

        // A request left half sent holds the server, so the download waits on the network.
        try (Socket slow = new Socket("127.0.0.1", 8765)) {
            // The headers go out without the closing blank line, and the 300 ms sleep gives the
            // server time to take this connection before the download is started.
            OutputStream out = slow.getOutputStream();
            out.write("GET /catalogue/files/trade-2024.pdf HTTP/1.1\r\nHost: 127.0.0.1\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(300);
            row(list, 0).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            until(() -> "Downloading".equals(text(row(list, 0), R.id.catalogue_item_state)));
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.catalogue_item_progress).getVisibility());

            // Tapping a row that is downloading asks whether to cancel.
            row(list, 0).performClick();
            assertEquals("Do you want to cancel this download?", message(dialog()));
            press(DialogInterface.BUTTON_POSITIVE);
            // The row returns to Download while the job is still blocked; sending the blank line
            // completes the half request, freeing the server so the cancelled job can end and the
            // callback fire.
            until(() -> "Download".equals(text(row(list, 0), R.id.catalogue_item_state)));
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            until(ended::get);
        }
        // Once the job has ended, the catalogue is not downloaded and neither its file nor any
        // SKUs were kept.
        Catalogue trade = stored(1);
        assertEquals(Catalogue.State.NotDownloaded, trade.getState());
        assertFalse(trade.getLocalPDFFile(app()).exists());
        assertEquals(0, app().getDatabase().getCatalogueSkuDao().countOf());
        // The cancel question is still the latest dialog, so the ending job raised no message of
        // its own.
        assertEquals("Do you want to cancel this download?", message(dialog()));
    }
}
