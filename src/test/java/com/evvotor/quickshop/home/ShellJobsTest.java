/*
 * Runs the app's start and shell flows under Robolectric against the stub server. These cover
 * launcher routing to the intro or home, list refresh on install or version change, the offline
 * maintenance window, drawer and back navigation, the card screen, web basket import, the
 * recurring home prompt, help, the FAQ and terms pages, and the online shop. The tests share the
 * Robolectric application. The @Before grants location, and the @After restarts the stub server
 * only when a test pointed it at temporary data through the stub.data property. launchIntro,
 * nextStarted and current turn activities, started intents and the fragment in content_frame into
 * values the assertions can compare.
 */
package com.evvotor.quickshop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.location.LocationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.StubServerTest;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.catalogue.list.CatalogueListFragment;
import com.evvotor.quickshop.help.FaqWebViewFragment;
import com.evvotor.quickshop.help.HelpFragment;
import com.evvotor.quickshop.help.TnCWebViewFragment;
import com.evvotor.quickshop.home.collect.OrderInStoreOnboardingMainFragment;
import com.evvotor.quickshop.home.jobs.GetBasketJob;
import com.evvotor.quickshop.home.jobs.LoginJob;
import com.evvotor.quickshop.introduction.IntroductionActivity;
import com.evvotor.quickshop.offline.OfflineActivity;
import com.evvotor.quickshop.online.OnlineActivity;
import com.evvotor.quickshop.project.ProjectDetailsActivity;
import com.evvotor.quickshop.project.ProjectListChoiceActivity;
import com.evvotor.quickshop.project.ProjectListFragment;
import com.evvotor.quickshop.project.db.ProjectItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import stubserver.StubServer;

/** Start and shell jobs A1 to A10, run as the app joins them, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends StubServerTest {

    /**
     * The Robolectric application cast to the app's own type, which gives the tests its
     * preferences, database, job queues and event bus.
     */
    private final EvvotorApplication app = (EvvotorApplication) RuntimeEnvironment.getApplication();

    /** A device with location on, so the card screen asks for nothing. */
    @Before
    public void locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void restoreServerData() throws Exception {
        // Only offlineWindow sets this property. While it is set, the server is running on a
        // temporary copy, so the property is cleared and the server is started again before the
        // next test.
        if (System.getProperty("stub.data") != null) {
            System.clearProperty("stub.data");
            StubServer.stop();
            startServer();
        }
    }

    private IntroductionActivity launchIntro() {
        // The package's launcher intent starts the intro as a tap on the launcher icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Screens.launch(IntroductionActivity.class, launch);
    }

    private Intent nextStarted(Activity activity) {
        // Peeking first lets the wait check without consuming anything. The get then removes the
        // intent, so a later call returns the next one started.
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T> T current(HomeActivity home, Class<T> type) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Yields null when content_frame holds another fragment type or nothing, so waits can poll
        // until a given section appears.
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** Serves the offline config with a window from start to end minutes from now. */
    private void offlineWindow(int startMinutes, int endMinutes) throws Exception {
        Path data = Files.createTempDirectory("stubdata");
        // Copies the whole stub data tree into a temporary directory. Files.walk visits each
        // directory before its contents, so every parent exists before a file is copied into it.
        for (Path file : (Iterable<Path>) Files.walk(Paths.get("stubs/data"))::iterator) {
            Path target = data.resolve(Paths.get("stubs/data").relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
            }
        }
        // Times are written in the JVM's default time zone with no offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
        long now = System.currentTimeMillis();
        // With offlineWindow(-5, 60), start is five minutes ago and end is an hour ahead, so now
        // falls inside the window. The multiply uses 60000L so the minute count is widened to long
        // before it is scaled to milliseconds.
        String json = "{\"heading\":\"Down for works\",\"description\":\"Back soon\",\"startDateTime\":\""
                + format.format(new Date(now + startMinutes * 60000L)) + "\",\"endDateTime\":\""
                + format.format(new Date(now + endMinutes * 60000L)) + "\"}";
        // Only offline-config.json differs from the copied data; it overwrites the file that came
        // from stubs/data.
        Files.write(data.resolve("offline-config.json"), json.getBytes(StandardCharsets.UTF_8));
        // The property is set before the restart, and restoreServerData checks for it after the
        // test.
        System.setProperty("stub.data", data.toString());
        StubServer.stop();
        startServer();
    }

    @Test
    public void a1FreshStartDownloadsListsAndRoutesToIntroThenLaterToHome() throws Exception {
        ViewPager pager = launchIntro().findViewById(R.id.intro_view_pager);
        Screens.waitFor(() -> pager.getAdapter() != null);
        // The catalogue and store tables both fill on this first start. count turns the DAOs'
        // checked exceptions into assertion failures so they can be used inside the wait.
        Screens.waitFor(() -> count(() -> app.getDatabase().getCatalogueDao().countOf()) > 0
                && count(() -> app.getDatabase().getStoreDao().countOf()) > 0);

        // Once the ran flag is set, a new launch forwards straight to HomeActivity instead of
        // staying on the intro.
        app.setHasRanPreference(true);
        assertEquals(HomeActivity.class.getName(), nextStarted(launchIntro()).getComponent().getClassName());
    }

    @Test
    public void a1VersionCheckQueuesListsOnlyOnInstallOrUpdateAndTheIntroFlagNeedsOne() {
        SharedPreferences prefs = app.getSharedPreferences();
        // After the first start the stored version code is 1, and a last-update-check time is
        // written soon after.
        assertEquals(1, prefs.getInt("KEY_VERSION_CODE", -1));
        Screens.waitFor(() -> prefs.getLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, -1) > 0);
        // 5 is a marker: if a later start runs the check again, the stored time moves past it.
        prefs.edit().putLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, 5).commit();
        restart();
        // Same version, so the restart leaves the marker untouched and no refresh ran.
        assertEquals(5, prefs.getLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, 0));
        // A stored version of 0 looks like an update. The restart writes 1 back and the check time
        // moves beyond 5.
        prefs.edit().putInt("KEY_VERSION_CODE", 0).commit();
        restart();
        assertEquals(1, prefs.getInt("KEY_VERSION_CODE", -1));
        Screens.waitFor(() -> prefs.getLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, 5) > 5);

        // shouldSkipIntro stays false here, after the refresh, and stays false again when the ran
        // flag is set to false.
        assertFalse(app.shouldSkipIntro());
        app.setHasRanPreference(false);
        assertFalse(app.shouldSkipIntro());
    }

    /** The application's start again, as a new process would run it. */
    private void restart() {
        // The app is unregistered from its own bus before onCreate runs again, so the rerun starts
        // from an unregistered app as a fresh process would.
        app.getEventBus().unregister(app);
        app.onCreate();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void a1FailedConfigFetchStillLeavesTheLauncherForTheIntro() throws Exception {
        // With the server down the config fetch fails. The intro must still appear, and finally
        // brings the server back for later tests.
        StubServer.stop();
        try {
            ViewPager pager = launchIntro().findViewById(R.id.intro_view_pager);
            Screens.waitFor(() -> pager.getAdapter() != null);
        } finally {
            startServer();
        }
    }

    @Test
    public void a2IntroPagesMoveOnAndGetStartedOpensHomeOnce() {
        IntroductionActivity intro = launchIntro();
        ViewPager pager = intro.findViewById(R.id.intro_view_pager);
        Screens.waitFor(() -> pager.getAdapter() != null);
        // Two Next presses move the pager from page 0 to 1 and then to 2, checked after each
        // press.
        for (int page = 0; page < 2; page++) {
            intro.buttonClicked();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        Screens.waitFor(() -> pager.getChildCount() > 0 && "Get started".equals(button(pager).getText().toString()));
        button(pager).performClick();

        assertEquals(HomeActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
        // Pressing Get started leaves the skip flag set, so later launches skip the intro.
        assertTrue(app.shouldSkipIntro());
    }

    /**
     * The pager keeps neighbouring pages as children, so this picks the first button not labelled
     * Next. It falls back to the first child's button when every one reads Next.
     */
    private static Button button(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button button = pager.getChildAt(i).findViewById(R.id.button);
            if (!"Next".equals(button.getText().toString())) {
                return button;
            }
        }
        return pager.getChildAt(0).findViewById(R.id.button);
    }

    @Test
    public void a3OfflineWindowShowsMaintenanceFromIntroAndFromHome() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().resume();
        // The window opened five minutes ago and closes in an hour, so the app should count as
        // offline now.
        offlineWindow(-5, 60);
        // The config fetch is queued directly on the network queue, so the test does not wait for
        // the app to run it.
        app.getJobManager(JobQueueName.Network).addJobInBackground(new com.evvotor.quickshop.offline.job.GetConfigJob());
        assertEquals(OfflineActivity.class.getName(), nextStarted(home.get()).getComponent().getClassName());

        // A fresh launch is routed to the maintenance screen too.
        assertEquals(OfflineActivity.class.getName(), nextStarted(launchIntro()).getComponent().getClassName());
        OfflineActivity offline = Screens.launch(OfflineActivity.class, null);
        assertEquals("Down for works", ((TextView) offline.findViewById(R.id.header_text)).getText().toString());
        // The heading and description shown come from the served config.
        assertEquals("Back soon", ((TextView) offline.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void a3OfflineWindowBoundsAreStrictAndNeedBothEnds() throws Exception {
        // A window from 10 to 60 minutes ahead has not started yet, so the app is still online.
        offlineWindow(10, 60);
        ViewPager pager = launchIntro().findViewById(R.id.intro_view_pager);
        Screens.waitFor(() -> pager.getAdapter() != null);
        assertFalse(app.isOffline());

        // Moving the start a second into the past, with the end still ahead, puts now inside the
        // window.
        app.setOfflineStartDate(System.currentTimeMillis() - 1000);
        assertTrue(app.isOffline());
        // With the end half a second in the past, now is past the window again even though the
        // start is also past.
        app.setOfflineEndDate(System.currentTimeMillis() - 500);
        assertFalse(app.isOffline());
    }

    @Test
    public void a4DrawerOpensEachSectionAndBackClosesDrawerThenCardThenLeaves() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening without animation lets the first back press act on a drawer that is already
        // open.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        Screens.waitFor(() -> {
            // Each call steps the drawer's closing scroll, which the wait loop drives until the
            // drawer reports closed.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        home.findViewById(R.id.evvotor_card).performClick();
        Screens.waitFor(() -> home.findViewById(R.id.evvotor_card_qr_code).getAlpha() == 1f);
        // Back first hides the card's QR code and keeps the activity. Only the next back finishes
        // it.
        home.onBackPressed();
        assertFalse(current(home, EvvotorCardFragment.class).isQrCodeVisible());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        HomeActivity menu = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView items = menu.findViewById(R.id.navigation_recycler);
        // The array order is matched to the drawer's item positions, 0 to 4, by the loop below.
        Class<?>[] sections = {EvvotorCardFragment.class, ProjectListFragment.class, CatalogueListFragment.class,
                HelpFragment.class, TnCWebViewFragment.class};
        // Each pass opens the drawer, taps one item, waits for that section's fragment and checks
        // that the activity title equals the fragment's own title.
        for (int i = sections.length - 1; i >= 0; i--) {
            int position = i;
            ((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            Screens.waitFor(() -> items.findViewHolderForAdapterPosition(position) != null);
            items.findViewHolderForAdapterPosition(position).itemView.performClick();
            Screens.waitFor(() -> current(menu, sections[position]) != null);
            assertEquals(((MainFragment) current(menu, Fragment.class)).getTitle(menu), menu.getTitle().toString());
        }
    }

    @Test
    public void a5CardScreenBannerCollectTileAndCardAtFullBrightness() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EvvotorCardFragment card = current(home, EvvotorCardFragment.class);

        home.findViewById(R.id.evvotor_card).performClick();
        assertTrue(card.isQrCodeVisible());
        // Showing the card's code sets the window to full brightness, 1.0.
        assertEquals(1f, home.getWindow().getAttributes().screenBrightness, 0f);
        Screens.waitFor(() -> home.findViewById(R.id.evvotor_card_qr_code).getAlpha() == 1f);
        home.findViewById(R.id.evvotor_card).performClick();
        assertFalse(card.isQrCodeVisible());

        home.findViewById(R.id.evvotor_collect_from_store_layout).performClick();
        Screens.waitFor(() -> current(home, OrderInStoreOnboardingMainFragment.class) != null);
        ViewPager onboarding = current(home, OrderInStoreOnboardingMainFragment.class).requireView().findViewById(R.id.view_pager);
        // The collect-from-store tile opens an onboarding pager with three pages.
        assertEquals(3, onboarding.getAdapter().getCount());

        home.navigateToSection(MainNavigationInterface.Section.Card);
        Screens.waitFor(() -> current(home, EvvotorCardFragment.class) != null && current(home, EvvotorCardFragment.class).getView() != null);
        // The catalogue banner on the card screen leads to the catalogue list.
        current(home, EvvotorCardFragment.class).requireView().findViewById(R.id.catalogue_banner).performClick();
        Screens.waitFor(() -> current(home, CatalogueListFragment.class) != null);
    }

    @Test
    public void a6WebBasketBecomesANewListThatOpensAndTheTrolleyIsEmptied() throws Exception {
        // Logging in first with the stub server's trade account makes home poll the web basket and
        // offer the import prompt.
        assertTrue(LoginJob.Companion.login(app, "trade@example.com", "trade123", true));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog declined = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // After Cancel the next poll brings no prompt that day; on a later day it is offered again.
        BasketPolls polls = new BasketPolls();
        // The counter lets the test know when a poll has completed even though no dialog follows
        // it.
        app.getEventBus().register(polls);
        app.getJobManager(JobQueueName.Network).addJobInBackground(new GetBasketJob());
        Screens.waitFor(() -> polls.count == 1);
        // After the decline the poll raised no new dialog, so the latest is still the declined
        // one.
        assertSame(declined, ShadowDialog.getLatestDialog());
        // The dismissal is recorded as exactly one day ago, 24 × 60 × 60 × 1000 = 86,400,000 ms,
        // so the next poll falls on a later day and prompts again.
        app.dismissNotification(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        app.getJobManager(JobQueueName.Network).addJobInBackground(new GetBasketJob());
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != declined && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent opened = nextStarted(home);
        assertEquals(ProjectDetailsActivity.class.getName(), opened.getComponent().getClassName());
        List<ProjectItem> lists = app.getDatabase().getProjectItemDao().queryForAll();
        // Accepting creates a list whose name begins "Web Basket 1 ", the newest row in the list
        // table.
        assertTrue(lists.get(lists.size() - 1).getName().startsWith("Web Basket 1 "));
        // Polls the stub server's basket until it reports no products. Any failure in the call
        // becomes an assertion error.
        Screens.waitFor(() -> {
            try {
                return !app.getRestClient().getLoggedInApiService().getUsersBasket().execute().body().hasProducts();
            } catch (Throwable e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Counts the basket polls' results; registered after the card screen, so told after it. */
    public static class BasketPolls {
        /**
         * volatile so the waiting loop reads the latest count written by the main-thread
         * subscriber.
         */
        volatile int count;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onWebBasket(GetBasketJob.WebBasket basket) {
            count++;
        }
    }

    @Test
    public void a7EveryThirdHomeVisitPromptsAndTheChoicesSendStoreOrEmail() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // setup is visit one and the first pause/resume is visit two; neither prompts. The next
        // resume is visit three and shows the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The negative choice leads to a second dialog, whose positive button sends an email
        // through a chooser wrapping a SENDTO intent.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent email = nextStarted(controller.get());
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Visits four to six follow. Visit six is a multiple of three, yet after a choice the test
        // expects no new dialog showing.
        controller.pause().resume();
        controller.pause().resume();
        controller.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != prompt && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void a8HelpCallsEmailsAndOpensFaq() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.navigateToSection(MainNavigationInterface.Section.Help);
        Screens.waitFor(() -> current(home, HelpFragment.class) != null);
        home.findViewById(R.id.call_us_button).performClick();
        // Call us starts a dial intent with a tel: number.
        Intent dial = nextStarted(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        home.findViewById(R.id.message_us_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(home).getAction());
        home.findViewById(R.id.frequently_asked_questions_button).performClick();
        Screens.waitFor(() -> current(home, FaqWebViewFragment.class) != null);
    }

    @Test
    public void a9FaqAndTermsLoadTheirPagesDialTelLinksAndWarnOffline() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.navigateToSection(MainNavigationInterface.Section.FAQ);
        Screens.waitFor(() -> current(home, FaqWebViewFragment.class) != null);
        WebView faq = home.findViewById(R.id.faq_web_view);
        assertEquals(app.getString(R.string.evvotor_help_url), shadowOf(faq).getLastLoadedUrl());
        // A tel: page start is fed to the FAQ page's client by hand, and the client turns it into
        // a dial intent.
        shadowOf(faq).getWebViewClient().onPageStarted(faq, "tel:01234567890", null);
        assertEquals(Intent.ACTION_DIAL, nextStarted(home).getAction());

        home.navigateToSection(MainNavigationInterface.Section.TnC);
        Screens.waitFor(() -> current(home, TnCWebViewFragment.class) != null);
        WebView terms = home.findViewById(R.id.faq_web_view);
        // The terms page is loaded into the same WebView id that the FAQ uses.
        assertTrue(shadowOf(terms).getLastLoadedUrl().endsWith("terms"));

        // A null active network means no connection, so reopening the FAQ shows a warning dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.navigateToSection(MainNavigationInterface.Section.FAQ);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void a10OnlineShopNavigatesAndAddsAProductPageToAList() {
        OnlineActivity online = Screens.launch(OnlineActivity.class, OnlineActivity.getOnlineActivityIntent(app));
        WebView web = online.findViewById(R.id.catalogue_online_web_view);
        String home = shadowOf(web).getLastLoadedUrl();
        // The online shop first loads a page under the site's base URL.
        assertTrue(home.startsWith(app.getString(R.string.evvotor_base_url_website)));

        web.loadUrl(app.getString(R.string.evvotor_base_url_website) + "product/10001");
        // The shadow WebView does not run its client's callbacks, so the finish callback is called
        // by hand. That is what reveals the add button on a product page.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        View add = online.findViewById(R.id.online_add_item_fab);
        assertEquals(View.VISIBLE, add.getVisibility());
        // Back and refresh are pressed before add, and add still opens the list picker.
        online.findViewById(R.id.online_web_back).performClick();
        online.findViewById(R.id.online_web_refresh).performClick();
        add.performClick();
        Intent pick = nextStarted(online);
        assertEquals(ProjectListChoiceActivity.class.getName(), pick.getComponent().getClassName());

        // The home button finishes the online shop activity.
        online.findViewById(R.id.online_web_home).performClick();
        assertTrue(online.isFinishing());
    }

    private interface Count {
        long get() throws Exception;
    }

    /**
     * Turns checked exceptions from DAO counts into assertion errors, so the counts can be used
     * inside wait lambdas.
     */
    private static long count(Count count) {
        try {
            return count.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
