/*
 * Host contract: supplies the activity for permission checks, receives grants by request code, and
 * builds rationales.
 */
package com.evvotor.quickshop.app.permissions

import android.app.Activity
import androidx.lifecycle.LifecycleOwner

interface PermissionInterface : LifecycleOwner {
    val handlingActivity: Activity?
    fun onGranted(requestCode: Int)
    fun createRational(requestCode: Int): PermissionsRational
}
