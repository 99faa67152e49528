/*
 * Shows a three-page onboarding pager, or leaves it for the offline or home screen depending on a
 * config check. onCreate queues a store download, and every onResume queues GetConfigJob. The
 * config response or error event runs postConfigCheckLogic, which either finishes into
 * OfflineActivity or HomeActivity or builds the pager. Fragments report their button through
 * buttonClicked, which moves to the next page or, on the last page, records that the intro ran and
 * goes home.
 */
package com.evvotor.quickshop.introduction

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.andraskindler.parallaxviewpager.ParallaxViewPager
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.SFScreenType
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.base.BaseActivity
import com.evvotor.quickshop.app.base.JobQueueName
import com.evvotor.quickshop.home.HomeActivity
import com.evvotor.quickshop.offline.OfflineActivity
import com.evvotor.quickshop.offline.OfflineConfigResponse
import com.evvotor.quickshop.offline.job.GetConfigJob
import com.evvotor.quickshop.store.locations.DownloadStoresJob
import java.util.LinkedList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IntroductionActivity : BaseActivity(), IntroductionFragment.HelpFragmentIntroductionListener {

    override fun getApp(): EvvotorApplication =
            application as EvvotorApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.introduction_activity)
        // This job runs once per activity creation, apart from the config check, and nothing here
        // waits for its result.
        app.getJobManager(JobQueueName.Network).addJobInBackground(DownloadStoresJob())
    }

    /**
     * Called for both a config response and a job error, so a failed config fetch still leaves
     * this screen. It may run on every resume; the non-offline, non-skip branch builds the pager
     * adapter only once, so the page shown stays.
     */
    private fun postConfigCheckLogic() {
        if (app.isOffline()) {
            finish()
            // finish() comes first so this screen leaves the back stack, and
            // overridePendingTransition(0, 0) suppresses the switch animation.
            startActivity(Intent(this@IntroductionActivity, OfflineActivity::class.java))
            overridePendingTransition(0, 0)
        } else if (app.shouldSkipIntro()) {
            loadHomeActivity()
        } else {
            setUpViewPager()
        }
    }

    private fun loadHomeActivity() {
        finish()
        startActivity(HomeActivity.getHomeActivityIntent(this@IntroductionActivity))
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        val viewPager = findViewById<ParallaxViewPager>(R.id.intro_view_pager)
        viewPager.invalidate()
        // A config check is queued on every resume. Its result arrives through the subscribers
        // below, which are registered from onStart until onStop.
        app.getJobManager(JobQueueName.Network).addJobInBackground(GetConfigJob())
    }

    private fun setUpViewPager() {
        if (findViewById<ParallaxViewPager>(R.id.intro_view_pager).adapter != null) return
        val rootLayout = findViewById<CoordinatorLayout>(R.id.root_layout)
        rootLayout.setBackgroundResource(R.drawable.background)

        val pagerAdapter = EvvotorPagerAdapter(supportFragmentManager)
        // Indices 0 to 2 each give a fragment that picks its own picture, and buttonClicked treats
        // index 2 as the last page.
        for (i in 0 until ONBOARDING_PAGES) {
            pagerAdapter.addFragment(IntroductionFragment.newInstance(i))
        }

        val pager = findViewById<ParallaxViewPager>(R.id.intro_view_pager)
        pager.adapter = pagerAdapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: OfflineConfigResponse) {
        postConfigCheckLogic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(response: JobErrorEvent?) {
        postConfigCheckLogic()
    }

    override fun getAnalyticsPageName(): String = "Welcome Page"

    override fun getAnalyticsPageType(): SFScreenType = SFScreenType.WELCOME

    override fun onStart() {
        super.onStart()
        app.eventBus.apply {
            // The isRegistered guards keep repeated start/stop cycles from registering or
            // unregistering the same subscriber twice.
            if (!isRegistered(this@IntroductionActivity))
                register(this@IntroductionActivity)
        }
    }

    override fun onStop() {
        app.eventBus.apply {
            if (isRegistered(this@IntroductionActivity))
                unregister(this@IntroductionActivity)
        }
        super.onStop()
    }

    companion object {
        private const val ONBOARDING_PAGES = 3
    }

    override fun buttonClicked() {
        app.getIsUpgrade()
        val viewPager = findViewById<ParallaxViewPager>(R.id.intro_view_pager)
        // Index 2 is the last of ONBOARDING_PAGES pages, so the ran flag is stored and home opens
        // there; otherwise the pager moves forward, for example from 0 to 1.
        if (viewPager.currentItem == 2) {
            app.setHasRanPreference(true)
            loadHomeActivity()
        } else {
            val updatedViewPagerIndex = viewPager.currentItem + 1
            viewPager.currentItem = updatedViewPagerIndex
        }
    }

    /**
     * Fragments are held in insertion order, so position n is the (n+1)th fragment added.
     */
    inner class EvvotorPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val fragments = LinkedList<Fragment>()
        private val titles = LinkedList<String>()

        fun addFragment(fragment: Fragment) {
            fragments.add(fragment)
            // Each add refreshes the pager so getCount reflects the new size.
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * POSITION_NONE makes the pager treat every current page as gone after a data change, so
         * it rebuilds pages from getItem.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        /**
         * Returning null means the adapter saves no page state of its own.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }
}
