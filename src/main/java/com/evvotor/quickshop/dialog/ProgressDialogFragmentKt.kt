package com.evvotor.quickshop.dialog

import android.util.Log

import com.evvotor.quickshop.app.EventBusFragment

import kotlin.jvm.JvmOverloads

@JvmOverloads
fun EventBusFragment.showProgress(message: String? = "") {
    activity?.supportFragmentManager?.run {
        try {
            val ft = beginTransaction()

            // An existing progress dialog is dismissed and removed first, so only one shows, with
            // the latest message.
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
    activity?.supportFragmentManager?.run {
        try {
            // Does nothing when no progress dialog with this tag is present.
            val fragment = this.findFragmentByTag(ProgressDialogFragment.DIALOG_TAG)
            (fragment as? ProgressDialogFragment)?.dismiss()

        } catch (exception: IllegalStateException) {
            Log.d("ProgressDialogFragment", "IllegalStateException", exception)
        }
    }
}
