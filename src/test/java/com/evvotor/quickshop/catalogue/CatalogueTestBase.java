/*
 * Static helpers that drive the app under Robolectric for the catalogue tests. They reach the
 * application and its catalogue table, step the main looper until a condition holds, fake free
 * disk space, and read dialogs, list rows and their texts. The waiting helper until sits under
 * listed, downloaded, catalogueList and row, so each of these returns only once the looper has run
 * far enough for the state it awaits. downloaded builds on listed, so rows 1 and 2 are stored
 * before any download starts.
 */
package com.evvotor.quickshop.catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.db.CatalogueDao;
import com.evvotor.quickshop.home.HomeActivity;
import com.evvotor.quickshop.home.MainNavigationInterface;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Helpers for the catalogue tests: the app, its list and its dialogs, driven as a person would. */
public abstract class CatalogueTestBase extends StubServerTest {

    static EvvotorApplication app() {
        return (EvvotorApplication) RuntimeEnvironment.getApplication();
    }

    static CatalogueDao catalogues() throws Exception {
        return app().getDatabase().getCatalogueDao();
    }

    /** Runs the main looper with its clock moving until the condition holds. */
    static void until(BooleanSupplier condition) {
        Screens.waitFor(() -> {
            // Idling for a stretch of time moves the looper's clock forward, so delayed posts and
            // timers come due between checks; a plain idle() would run only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Free space, in 4 KB blocks, where the app keeps its catalogues. */
    static void freeBlocks(int blocks) {
        // Total, free and available blocks are all given the same count, so the disk looks
        // entirely free. downloaded passes 100000 blocks, about 400 MB at the block size above.
        ShadowStatFs.registerStats(app().getNoBackupFilesDir(), blocks, blocks, blocks);
    }

    /** The stored row, read from the test's side. */
    static Catalogue stored(int id) {
        try {
            return catalogues().queryForId(id);
        } catch (Exception e) {
            // The checked exception becomes an AssertionError so that until conditions can call
            // this inside a lambda, and a failed query fails the test instead of reading as a
            // missing row.
            throw new AssertionError(e);
        }
    }

    /** The list the app fetched when it was installed (its start queues DownloadCataloguesJob). */
    static Catalogue listed(int id) {
        // This waits on ids 1 and 2 whatever id is asked for, so an id other than these may still
        // come back null.
        until(() -> stored(1) != null && stored(2) != null);
        return stored(id);
    }

    static Catalogue downloaded(int id) {
        listed(id);
        // Space is set just before the download is started, so that download sees ample room.
        freeBlocks(100000);
        app().startCatalogueDownload(stored(id));
        // The row is read again on each poll rather than taken from the object passed to
        // startCatalogueDownload.
        until(() -> stored(id).isDownloaded());
        return stored(id);
    }

    static AlertDialog dialog() {
        // The latest dialog of any kind is cast, so the helpers below expect an androidx
        // AlertDialog to be on top.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Running the looper after the click lets the dismissal and any work the button posted
        // finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView catalogueList(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.catalogue_list);
        // Both checks are needed: the adapter can report items before any row has been laid out as
        // a child.
        until(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    static View row(RecyclerView list, int position) {
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        // A view holder exists only for a row that has been laid out, which is why the wait above
        // comes first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static HomeActivity catalogueScreen() {
        // Opens HomeActivity directly on its Catalogue section, through the activity's own intent
        // builder.
        return Screens.launch(HomeActivity.class,
                HomeActivity.getHomeActivityIntent(app(), MainNavigationInterface.Section.Catalogue));
    }

}
