/*
 * Shows an error message in a dialog fragment with an optional button. newInstance packs the
 * message, retry flag and button label into the fragment arguments, and onViewCreated reads them
 * back, so the values survive fragment recreation. The showError and hideError extensions let an
 * EventBusFragment manage one dialog under DIALOG_TAG in its activity's support fragment manager.
 * Both catch IllegalStateException from fragment transactions and log it.
 */
package com.evvotor.quickshop.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.EventBusFragment

class ErrorDialogFragment : DialogFragment() {

    companion object {
        val DIALOG_TAG = "ErrorDialogFragment.tag"
        private val MESSAGE_ARG = "ErrorDialogFragment.message"
        private val RETRY_ON_ARG = "ErrorDialogFragment.retry"
        private val RETRY_MESSAGE_ARG = "ErrorDialogFragment.retry.message"

        @JvmStatic
        fun newInstance(message: String? = "", retry: Boolean = false, retryMessage: String? = ""): ErrorDialogFragment {
            val bundle = Bundle()
            bundle.putString(MESSAGE_ARG, message)
            bundle.putBoolean(RETRY_ON_ARG, retry)
            bundle.putString(RETRY_MESSAGE_ARG, retryMessage)

            ErrorDialogFragment().run {
                arguments = bundle
                return this
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.error_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.error_message).text = arguments?.getString(MESSAGE_ARG)

        val retryMessage = arguments?.getString(RETRY_MESSAGE_ARG)
        // With the default retryMessage of "", the button reads "OK"; any other non-empty label is
        // shown as passed.
        requireView().findViewById<AppCompatButton>(R.id.retry_button).text = if (retryMessage.isNullOrEmpty()) "OK" else retryMessage

        // The button is shown only when retry was true. With the default false it is GONE and does
        // not appear.
        requireView().findViewById<AppCompatButton>(R.id.retry_button).visibility = if (arguments?.getBoolean(RETRY_ON_ARG, false) == true) View.VISIBLE else View.GONE

        // The button only dismisses the dialog; no retry callback is attached here.
        requireView().findViewById<AppCompatButton>(R.id.retry_button).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // A transparent window background leaves the inflated layout's own background as the
        // visible dialog shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    /**
     * Override to catch the state loss exception instead of crashing
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // commit() throws IllegalStateException once the manager has saved its state; in that case
        // the exception is logged and no dialog is added.
        try {
            manager.beginTransaction().run {
                add(this@ErrorDialogFragment, tag)
                commit()
            }
        } catch (exception: IllegalStateException) {
            Log.d("ErrorDialogFragment", "IllegalStateException: $exception")
        }
    }
}

@JvmOverloads
fun EventBusFragment.showError(message: String? = "", retry: Boolean = false, retryMessage: String? = "") {
    try {
        // When the fragment has no activity, the safe calls skip everything and nothing is shown.
        activity?.supportFragmentManager?.beginTransaction()?.run transaction@{
            // Any dialog already under DIALOG_TAG is removed in the same transaction that adds the
            // new one, so only one error dialog stays under that tag.
            requireActivity().supportFragmentManager.findFragmentByTag(ErrorDialogFragment.DIALOG_TAG)?.run {
                this@transaction.remove(this)
            }

            this@transaction.add(ErrorDialogFragment.newInstance(message, retry, retryMessage), ErrorDialogFragment.DIALOG_TAG)
            // Unlike show(), this commit is allowed after state is saved, so the dialog is still
            // added then, at the risk of being lost on restore.
            this@transaction.commitAllowingStateLoss()
        }
    } catch (exception: IllegalStateException) {
        Log.e("IllegalStateException", "Exception", exception)
    }
}

fun EventBusFragment.hideError() {
    try {
        activity?.supportFragmentManager?.run {
            val errorDialog = this.findFragmentByTag(ErrorDialogFragment.DIALOG_TAG)
            // The type check skips a fragment under this tag that is not an ErrorDialogFragment.
            // When nothing is found, the call does nothing.
            if (errorDialog is ErrorDialogFragment) {
                errorDialog.dismiss()
            }
        }
    } catch (exception: IllegalStateException) {
        Log.e("IllegalStateException", "Exception", exception)
    }
}
