/*
 * Shows a modal spinner with a message in a dialog fragment. newInstance stores the message in the
 * fragment arguments, and onViewCreated shows it, blocks user cancelling and tints the spinner
 * white. The showProgress and hideProgress extensions let an EventBusFragment replace or dismiss
 * the single dialog kept under DIALOG_TAG. They catch IllegalStateException from the fragment
 * manager and log it.
 */
package com.evvotor.quickshop.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment

class ProgressDialogFragment : DialogFragment() {

    companion object {
        val DIALOG_TAG = "ProgressDialogFragment.tag"
        private val MESSAGE_ARG = "ProgressDialogFragment.message"

        @JvmStatic
        fun newInstance(message: String? = ""): ProgressDialogFragment {
            val bundle = Bundle()
            bundle.putString(MESSAGE_ARG, message)

            ProgressDialogFragment().run {
                arguments = bundle
                return this
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.progress_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // arguments!! relies on the fragment being built through newInstance, which always sets a
        // bundle.
        requireView().findViewById<TextView>(R.id.message).text = arguments!!.getString(MESSAGE_ARG)
        // With isCancelable false, back presses and outside touches cannot close the dialog; it
        // closes only through dismiss, for example via hideProgress.
        isCancelable = false

        // Below Lollipop the drawable is tinted through a DrawableCompat wrap and unwrap; from
        // Lollipop on, a SRC_IN colour filter makes every spinner pixel white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val drawable = DrawableCompat.wrap(requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable)
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context!!, android.R.color.white))
            requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable = DrawableCompat.unwrap(drawable)
        } else {
            requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable
                .setColorFilter(ContextCompat.getColor(context!!, android.R.color.white), PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // A transparent window background makes the inflated layout the only visible part of the
        // dialog.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    /**
     * Override to avoid state loss exception
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()

            ft.run {
                this.add(this@ProgressDialogFragment, tag)
                // commitAllowingStateLoss lets the dialog be added even after the manager has
                // saved its state, rather than throwing as a plain commit would.
                this.commitAllowingStateLoss()
            }
        } catch (exception: IllegalStateException) {
            Log.d("ProgressDialogFragment", "IllegalStateException: $exception")
        }
    }
}

@JvmOverloads
fun EventBusFragment.showProgress(message: String? = "") {
    activity?.supportFragmentManager?.run {
        try {
            val ft = beginTransaction()

            // An existing progress dialog is dismissed and also removed in the same transaction as
            // the add, so repeated calls leave just the newest dialog under the tag.
            findFragmentByTag(ProgressDialogFragment.DIALOG_TAG)?.run {
                (this as? ProgressDialogFragment)?.dismiss()
                ft.remove(this)
            }

            ft.add(ProgressDialogFragment.newInstance(message), ProgressDialogFragment.DIALOG_TAG)
            ft.commitAllowingStateLoss()
        } catch (exception: IllegalStateException) {
            Log.d("ProgressDialogFragment", "IllegalStateException", exception)
        }
    }
}

fun EventBusFragment.hideProgress() {
    // When the fragment is detached from its activity, or no ProgressDialogFragment sits under the
    // tag, this does nothing.
    activity?.supportFragmentManager?.run {
        try {
            val fragment = this.findFragmentByTag(ProgressDialogFragment.DIALOG_TAG)
            (fragment as? ProgressDialogFragment)?.dismiss()

        } catch (exception: IllegalStateException) {
            Log.d("ProgressDialogFragment", "IllegalStateException", exception)
        }
    }
}
