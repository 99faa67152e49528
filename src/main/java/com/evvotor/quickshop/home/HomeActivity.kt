/*
 * HomeActivity shows one fragment at a time in the content frame, beside a navigation drawer. The
 * launching intent's section ordinal picks the first fragment. Drawer selections, new intents and
 * back-stack changes all update currentFragment. The toolbar colours, content padding, title and
 * analytics view are then recomputed from that fragment's type. While the activity is started it
 * is registered on the event bus. Each resume queues network jobs and checks offline state, and if
 * the app is offline it leaves for OfflineActivity.
 */
package com.evvotor.quickshop.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.ActionMode
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import butterknife.ButterKnife
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.ActionModeInterface
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.app.base.BaseActivity
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.app.view.CustomNavigationDrawer
import com.evvotor.quickshop.app.view.CustomNavigationDrawer.EvvotorMenuItem
import com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob
import com.evvotor.quickshop.home.MainNavigationInterface.Section
import com.evvotor.quickshop.offline.OfflineActivity
import com.evvotor.quickshop.offline.OfflineConfigResponse
import com.evvotor.quickshop.offline.job.GetConfigJob
import com.evvotor.quickshop.project.ProjectListFragment
import com.evvotor.quickshop.store.locations.DownloadStoresJob
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseActivity(),
    CustomNavigationDrawer.OnNavigationItemSelectedListener, ActionModeInterface, MainNavigationInterface {
    /**
     * Fragment in content_frame as this activity tracks it. It is set in onCreate, in
     * navigateToFragment and after every back-stack change. Back handling, the forwarded lifecycle
     * calls and the toolbar styling all read it.
     */
    private var currentFragment: Fragment? = null

    private var toggle: ActionBarDrawerToggle? = null
    private var profileButtonText: TextView? = null
    private var profileName: TextView? = null
    private var user: UserResponse.UserProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.home_activity)
        ButterKnife.bind(this)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        app.lastViewWebPage = null

        // Toggle via hamburger on actionbar
        toggle = ActionBarDrawerToggle(
            this, findViewById<View>(R.id.drawer_layout) as DrawerLayout,
            findViewById<View>(R.id.toolbar) as Toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )

        // The toggle is not added to the drawer itself; this listener forwards each drawer
        // callback to it so the hamburger icon animates. It runs after toggle is assigned,
        // although every callback null-checks toggle anyway.
        setDrawerListener()

        // Aligns the hamburger icon with the drawer's current open or closed state.
        if (toggle != null) toggle!!.syncState()

        val navigationView = findViewById<View>(R.id.nav_view) as CustomNavigationDrawer
        navigationView.setNavigationItemSelectedListener(this)

        // Defaults to the card screen; an intent from getHomeActivityIntent(context,
        // Section.Project) carries Project.ordinal, which indexes Section.values() back to
        // Project's fragment class.
        var type: Class<out Fragment> = EvvotorCardFragment::class.java
        if (intent.hasExtra(EXTRA_SECTION)) {
            val sectionOrdinal =
                intent.getIntExtra(EXTRA_SECTION, Section.Card.ordinal)
            type = Section.values()[sectionOrdinal].fragmentClass
        }
        // The returned fragment becomes currentFragment, which onResume then uses to style the
        // toolbar.
        currentFragment = getOrAddFragment(type, "", R.id.content_frame, null)

        // Update actionbar when navigation back button is clicked
        val fm = supportFragmentManager
        // Popping the back stack changes the shown fragment without going through
        // navigateToFragment, so the fragment is re-read from content_frame and the action bar
        // restyled.
        fm.addOnBackStackChangedListener {
            currentFragment = fm.findFragmentById(R.id.content_frame)
            updateActionViewsForCurrentFragment()
        }
    }

    override fun onResume() {
        super.onResume()

        // Store and catalogue downloads are queued again on every resume, not only on first
        // launch.
        requestDataSync()
        updateActionViewsForCurrentFragment()

        // The activity calls onResume on the fragment itself for every fragment type except
        // ProjectListFragment; onPause mirrors this exclusion.
        if (currentFragment != null && currentFragment !is ProjectListFragment) {
            currentFragment!!.onResume()
        }
        app.getJobManager(JobQueueName.Network).addJobInBackground(GetConfigJob())
        // Checks the offline flag at once; onEventMainThread repeats the check whenever an
        // OfflineConfigResponse is posted while the activity is started.
        checkOfflineMode()
        app.displayReviewDialogIfNeeded(this)
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when an object registers twice, so registration is guarded; the matching
        // unregister happens in onStop.
        if (app != null && !app!!.eventBus.isRegistered(this)) {
            app.eventBus.register(this)
        }
    }

    /**
     * Delivered on the main thread because checkOfflineMode finishes this activity and starts
     * another. The payload is ignored; only app.isOffline is consulted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: OfflineConfigResponse?) {
        checkOfflineMode()
    }

    private fun checkOfflineMode() {
        if (app != null) {
            val isOffline = app.isOffline
            if (isOffline) {
                // Finishing before starting OfflineActivity keeps HomeActivity off the task stack.
                // The zero transition makes the switch instant.
                finish()
                startActivity(Intent(this, OfflineActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }
    }

    private fun requestDataSync() {
        if (app != null && app.getJobManager(JobQueueName.Network) != null) {
            app.getJobManager(JobQueueName.Network).addJobInBackground(DownloadStoresJob())
        }
        if (app != null && app.getJobManager(JobQueueName.Network) != null) {
            app.getJobManager(JobQueueName.Network).addJobInBackground(DownloadCataloguesJob())
        }
    }

    override fun onPause() {
        if (currentFragment != null && currentFragment !is ProjectListFragment) {
            currentFragment!!.onPause()
        }
        super.onPause()
    }

    override fun onStop() {
        if (app != null && app.eventBus.isRegistered(this)) {
            app.eventBus.unregister(this)
        }
        super.onStop()
    }

    /**
     * Back presses are handled in priority order: first an open drawer is closed, then a visible
     * QR code on the card screen is flipped back, and only otherwise does normal back navigation
     * run.
     */
    override fun onBackPressed() {
        if ((findViewById<View>(R.id.drawer_layout) as DrawerLayout?)!!.isDrawerOpen(GravityCompat.START)) {
            val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
            drawer.closeDrawer(GravityCompat.START)
        } else if (currentFragment is EvvotorCardFragment
            && (currentFragment as EvvotorCardFragment).isQrCodeVisible()
        ) {
            (currentFragment as EvvotorCardFragment).toggleCard()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only intents carrying a section navigate; intents without one leave the current fragment in
     * place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra(EXTRA_SECTION)) {
            val sectionOrdinal =
                intent.getIntExtra(EXTRA_SECTION, Section.Card.ordinal)
            navigateToSection(Section.values()[sectionOrdinal])
        }
    }

    override fun navigateToActivityWithIntent(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in_animation, R.anim.no_change)
    }

    override fun navigateToSection(section: Section) {
        navigateToFragment(section.fragmentClass)
    }

    /**
     * Unlisted menu items fall through with no navigation, but the drawer still closes for every
     * selection.
     */
    override fun onNavigationItemSelected(item: EvvotorMenuItem) {
        when (item) {
            EvvotorMenuItem.Home -> navigateToSection(Section.Card)
            EvvotorMenuItem.ShoppingLists -> navigateToSection(Section.Project)
            EvvotorMenuItem.Catalogues -> navigateToSection(Section.Catalogue)
            EvvotorMenuItem.FAQs -> navigateToSection(Section.Help)
            EvvotorMenuItem.TnC -> navigateToSection(Section.TnC)
            EvvotorMenuItem.Collection -> navigateToSection(Section.OrderInStoreOnBoarding)
            else -> {
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * The action mode is started from the toolbar view rather than the activity.
     */
    override fun startActionBar(mActionModeCallback: ActionMode.Callback): ActionMode {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        return toolbar.startActionMode(mActionModeCallback)
    }

    override fun getAnalyticsPageType(): SFScreenType {
        return SFScreenType.HOME
    }

    private fun <F : Fragment> navigateToFragment(fragmentClass: Class<F>) {
        currentFragment = getOrSwapFragment(fragmentClass, null, R.id.content_frame, true)
    }

    /**
     * The card screen gets a transparent toolbar with content drawn beneath it. Every other screen
     * gets a primary_dark toolbar with content padded down by the theme's action bar height.
     */
    private fun updateActionViewsForCurrentFragment() {
        // Adjust the actionbar to the type of the current fragment
        if (currentFragment is EvvotorCardFragment) {
            setToolbarColours(Color.WHITE, Color.TRANSPARENT)
            findViewById<FrameLayout>(R.id.content_frame).setPadding(0, 0, 0, 0)

            if (toggle != null) {
                // The arrow drawable is built from the transparent-action-bar themed context so
                // the icon suits the transparent toolbar.
                toggle!!.setDrawerArrowDrawable(DrawerArrowDrawable(transparentActionBarThemedContext))
            }
        } else {
            setToolbarColours(
                Color.WHITE,
                resources.getColor(R.color.primary_dark)
            )

            // Pad the content below the action bar
            val attrs = intArrayOf(android.R.attr.actionBarSize)
            val values = TypedValue()
            val a = obtainStyledAttributes(values.data, attrs)
            // Falls back to -1 when the theme defines no action bar size; the TypedArray is
            // recycled right after the read.
            val actionBarHeight = a.getDimensionPixelSize(0, -1)
            a.recycle()

            findViewById<FrameLayout>(R.id.content_frame).setPadding(0, actionBarHeight, 0, 0)
        }

        // Title and the analytics view event are refreshed on every call, so they fire on each
        // resume and each back-stack change as well as on navigation.
        if (currentFragment is MainFragment) {
            val fragment = currentFragment as MainFragment?
            title = fragment!!.getTitle(this)
            TealiumAnalytics.trackView(
                fragment.section.analyticsTitle, SFScreenType.HOME, null
            )
        }
    }

    private fun setDrawerListener() {
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (toggle != null) {
                    toggle!!.onDrawerSlide(drawerView, slideOffset)
                }
            }

            override fun onDrawerOpened(view: View) {
                if (toggle != null) {
                    toggle!!.onDrawerOpened(view)
                }

                // Every drawer opening is reported as a Navigation Menu page event, in addition to
                // the toggle update.
                val data: MutableMap<String, String> = HashMap()
                data["basicPageType"] = "Navigation Menu Page"
                data["basicPageName"] = "Navigation Menu"
                TealiumAnalytics.trackEvent("Navigation Menu", data)
            }

            override fun onDrawerClosed(view: View) {
                if (toggle != null) {
                    toggle!!.onDrawerClosed(view)
                }
            }

            override fun onDrawerStateChanged(newState: Int) {
                if (toggle != null) {
                    toggle!!.onDrawerStateChanged(newState)
                }
            }
        })
    }

    /**
     * One font colour is applied to both title and subtitle; the background colour is set on its
     * own.
     */
    private fun setToolbarColours(fontColor: Int, backgroundColor: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(backgroundColor)
        toolbar.setTitleTextColor(fontColor)
        toolbar.setSubtitleTextColor(fontColor)
    }

    override fun getAnalyticsPageName(): String {
        return "Home Page"
    }

    companion object {
        @JvmStatic
        fun getHomeActivityIntent(context: Context?): Intent {
            // With no section given, the intent opens the card screen.
            return getHomeActivityIntent(context!!, Section.Card)
        }

        @JvmStatic
        fun getHomeActivityIntent(context: Context?, section: Section?): Intent {
            // The section is stored as its ordinal and decoded by index into Section.values() in
            // onCreate and onNewIntent.
            return Intent(context, HomeActivity::class.java)
                .putExtra(EXTRA_SECTION, section!!.ordinal)
        }

        private const val EXTRA_SECTION = "HomeActivity.Section"
    }
}
