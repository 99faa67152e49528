package com.evvotor.quickshop.dialog

import android.util.Log

import com.evvotor.quickshop.app.EventBusFragment

import kotlin.jvm.JvmOverloads

@JvmOverloads
fun EventBusFragment.showError(message: String? = "", retry: Boolean = false, retryMessage: String? = "") {
    try {
        activity?.supportFragmentManager?.beginTransaction()?.run transaction@{
            // Any error dialog already shown is removed in the same transaction, so the new one
            // replaces it under the shared tag.
            requireActivity().supportFragmentManager.findFragmentByTag(ErrorDialogFragment.DIALOG_TAG)?.run {
                this@transaction.remove(this)
            }

            this@transaction.add(ErrorDialogFragment.newInstance(message, retry, retryMessage), ErrorDialogFragment.DIALOG_TAG)
            // Commits even after state is saved, so the dialog may not come back when the activity
            // is restored.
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
            // Does nothing when no dialog has this tag or the tagged fragment is of another type.
            if (errorDialog is ErrorDialogFragment) {
                errorDialog.dismiss()
            }
        }
    } catch (exception: IllegalStateException) {
        Log.e("IllegalStateException", "Exception", exception)
    }
}
