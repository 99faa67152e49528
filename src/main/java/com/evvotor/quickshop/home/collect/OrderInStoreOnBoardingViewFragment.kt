/*
 * Shows one page of the in-store onboarding pager. The factory method puts the page index into the
 * fragment's arguments. After the view is inflated, onViewCreated reads the index back and picks
 * one of three drawables. Glide then loads that drawable into the layout's image view.
 */
package com.evvotor.quickshop.home.collect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.evvotor.quickshop.R

class OrderInStoreOnBoardingViewFragment : Fragment() {

    companion object {
        private const val HELP_FRAGMENT_INDEX_KEY: String = "HELP_FRAGMENT_INDEX_KEY"

        /**
         * The position is kept in the arguments Bundle, which the framework restores when it
         * recreates the fragment, so each page keeps its index.
         */
        fun newInstance(position: Int): OrderInStoreOnBoardingViewFragment {
            val frag = OrderInStoreOnBoardingViewFragment()
            val args = Bundle()
            args.putInt(HELP_FRAGMENT_INDEX_KEY, position)
            frag.arguments = args
            return frag
        }
    }

    override public fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.collect_from_store_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.apply {
            val index: Int = getInt(HELP_FRAGMENT_INDEX_KEY)
            // If the key is missing, getInt returns 0 and the first image is shown. Any index
            // outside 0..2 leaves the image view unset.
            when (index) {
                0 -> setImage(R.drawable.order_onboarding_1)
                1 -> setImage(R.drawable.order_onboarding_2)
                2 -> setImage(R.drawable.order_onboarding_3)
            }
        }
    }

    private fun setImage(drawableId: Int) {
        // This only works after the view exists, which holds when it is called from onViewCreated.
        Glide.with(requireContext()).load(drawableId).into(requireView().findViewById<ImageView>(R.id.image))
    }

}
