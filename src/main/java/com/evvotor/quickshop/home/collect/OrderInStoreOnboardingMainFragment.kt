/*
 * Hosts the three-page in-store onboarding screen. When the view is created, setUpViewPager
 * attaches a pager adapter and a circle page indicator to the layout's ViewPager. It then sends
 * one analytics event, and it sends it again each time the view is recreated. The adapter builds
 * each page with OrderInStoreOnBoardingViewFragment.newInstance, passing the page position.
 * getTitle and getSection report this screen to the main navigation through MainFragment.
 */
package com.evvotor.quickshop.home.collect

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.TealiumAnalytics
import com.evvotor.quickshop.home.MainFragment
import com.evvotor.quickshop.home.MainNavigationInterface
import com.viewpagerindicator.CirclePageIndicator

class OrderInStoreOnboardingMainFragment : Fragment(), MainFragment {

    /**
     * The activity!! dereference throws if this is read while the fragment is not attached to an
     * activity.
     */
    val app: EvvotorApplication
        get() = activity!!.application as EvvotorApplication

    companion object {
        /**
         * Must match the indices that OrderInStoreOnBoardingViewFragment handles, which are 0, 1
         * and 2. A higher count would show pages with no image.
         */
        private const val ONBOARDING_PAGES: Int = 3
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.order_in_store_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViewPager()
        TealiumAnalytics.trackEvent(
            "Collecting From Store Page", hashMapOf<String, Any>("basicPageType" to "Collecting From Store Page"),
        )
    }

    private fun setUpViewPager() {
        // childFragmentManager is used because the page fragments are nested inside this fragment
        // rather than owned by the activity.
        val adapter = CollectionPagerAdapter(childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        // The adapter is assigned first, so the indicator is bound to a pager that already knows
        // its page count.
        requireView().findViewById<CirclePageIndicator>(R.id.circle_indicator)
            .setViewPager(requireView().findViewById<ViewPager>(R.id.view_pager))
    }

    override fun onResume() {
        super.onResume()
        // Asks the pager to redraw whenever the screen comes back to the foreground.
        requireView().findViewById<ViewPager>(R.id.view_pager).invalidate()
    }

    inner class CollectionPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return ONBOARDING_PAGES
        }

        override fun getItem(position: Int): Fragment {
            // A new page fragment is created for each request, and the position becomes the image
            // index.
            return OrderInStoreOnBoardingViewFragment.newInstance(position)
        }
    }

    override fun getTitle(context: Context?): String {
        // Returns an empty string when no context is given.
        return context?.getString(R.string.navigation_order_in_store) ?: ""
    }

    override fun getSection(): MainNavigationInterface.Section {
        return MainNavigationInterface.Section.OrderInStoreOnBoarding
    }
}
