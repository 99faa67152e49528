/*
 * Draws one onboarding page whose picture and button depend on the index that newInstance stores
 * in its arguments. On view creation it picks one of three drawables and scales it to the screen's
 * shape. On the final page it also restyles the button as the start button. Clicks go to the
 * hosting activity through the listener captured in onAttach and cleared in onDetach.
 */
package com.evvotor.quickshop.introduction

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.R

class IntroductionFragment : Fragment() {

    //  Listener
    private var helpFragmentIntroductionListener: HelpFragmentIntroductionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.introduction_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When no arguments were set, index is null, so no drawable is applied and the button
        // keeps its layout defaults.
        var index = arguments?.getInt(HELP_FRAGMENT_INDEX_KEY)
        when {
            this.activity != null -> {
                when {
                    index == 0 -> {
                        setHelpDrawable(R.drawable.screen1_device)
                    }
                    index == 1 -> {
                        setHelpDrawable(R.drawable.screen2_device)
                    }
                    // Only the last page changes the button's colour and label, marking the end of
                    // the introduction.
                    index == 2 -> {
                        setHelpDrawable(R.drawable.screen3_device)
                        requireView().findViewById<Button>(R.id.button).setBackgroundColor(ContextCompat.getColor(activity!!, R.color.primary_dark_positive))
                        requireView().findViewById<Button>(R.id.button).text = activity!!.resources.getString(R.string.button_get_started)
                    }
                }
            }
        }
        // The click is forwarded to the activity captured in onAttach.
        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            helpFragmentIntroductionListener!!.buttonClicked()
        }
    }

    private fun setHelpDrawable(drawable: Int) {
        // Any failure while loading or scaling the image, such as a drawable that is not a
        // BitmapDrawable, is recorded as a non-fatal Crashlytics report instead of crashing the
        // page.
        try {
            adjustScaleTypeAndSetImage(drawable)
        } catch (t: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(t)
        }
    }

    private fun adjustScaleTypeAndSetImage(drawable: Int) {
        val icon = resources.getDrawable(drawable) as BitmapDrawable
        // The height-to-width ratios of image and screen are compared. On a 1920x1080 screen
        // (about 1.78), a 2000x1000 image (2.0) is cropped to fill with CENTER_CROP, while a
        // 1000x1000 image (1.0) is fitted whole with FIT_CENTER.
        val ratioHtoW = icon.bitmap.height.toDouble() / icon.bitmap.width.toDouble()
        val displayMetrics = DisplayMetrics()
        // If the activity is gone, the metrics stay zero, 0.0/0.0 gives NaN, the comparison is
        // false and FIT_CENTER is used.
        this.activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val screenHeight = displayMetrics.heightPixels
        val screenwidth = displayMetrics.widthPixels
        if (ratioHtoW >= screenHeight.toDouble() / screenwidth.toDouble()) {
            requireView().findViewById<ImageView>(R.id.help_image).scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            requireView().findViewById<ImageView>(R.id.help_image).scaleType = ImageView.ScaleType.FIT_CENTER
        }
        requireView().findViewById<ImageView>(R.id.help_image).setImageDrawable(ContextCompat.getDrawable(activity!!, drawable))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails at once, with a message naming the
        // context.
        helpFragmentIntroductionListener = try {
            context as HelpFragmentIntroductionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HelpFragmentIntroductionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        helpFragmentIntroductionListener = null
    }

    /**
     * Implemented by the hosting activity to handle the introduction button.
     */
    interface HelpFragmentIntroductionListener {
        fun buttonClicked()
    }

    companion object {

        private const val HELP_FRAGMENT_INDEX_KEY = "HELP_FRAGMENT_INDEX_KEY"

        /**
         * The index travels in the arguments bundle, so it survives the system recreating the
         * fragment.
         */
        fun newInstance(index: Int): IntroductionFragment {
            val fragment = IntroductionFragment()
            val args = Bundle()
            args.putInt(HELP_FRAGMENT_INDEX_KEY, index)
            fragment.arguments = args
            return fragment
        }
    }
}
