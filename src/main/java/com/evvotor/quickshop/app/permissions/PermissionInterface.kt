package com.evvotor.quickshop.app.permissions

import android.app.Activity
import androidx.lifecycle.Lifecycle

/**
 * The host supplies the activity and lifecycle; a null activity makes the manager skip checks.
 */
interface PermissionInterface {
    val handlingActivity: Activity?
    val lifecycle: Lifecycle
    fun onGranted(requestCode: Int)
    fun createRational(requestCode: Int): PermissionsRational
}
