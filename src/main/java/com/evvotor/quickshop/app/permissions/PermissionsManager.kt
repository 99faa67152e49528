/*
 * Requests runtime permissions for a lifecycle-bound host and reports grants back to it by request
 * code. Constructing a manager registers it as a lifecycle observer, so every resume re-checks the
 * required permissions. checkPermissions either reports a grant at once, shows a rationale dialog,
 * or asks the system. currentRequestCode marks a request as pending, so later checks with the same
 * code are ignored until something clears it: onRequestPermissionsResult, or the dialog's negative
 * or cancel path. The host must forward the system result to onRequestPermissionsResult, or the
 * pending code stays set.
 */
package com.evvotor.quickshop.app.permissions

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.collection.SimpleArrayMap
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Lets the permission table below use index assignment syntax on SimpleArrayMap.
 */
private operator fun <K, V> SimpleArrayMap<K, V>.set(key: K, value: V) { put(key, value) }

@Suppress("unused")
class PermissionsManager(
    private val permissionInterface: PermissionInterface,
    private val requiredPermissions: List<String>,
    private val requiredPermissionsRequestCode: Int
) : LifecycleObserver {
    /**
     * -1 means no request is pending. Any other value is the code of the request in flight.
     */
    private var currentRequestCode: Int = -1

    init {
        // Registration is what makes onResume run, so a manager starts observing as soon as it is
        // built.
        permissionInterface.lifecycle.addObserver(this)
    }

    /**
     * Each resume re-runs the required check, so permissions revoked while the host was away are
     * asked for again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        checkPermissions(requiredPermissions, requiredPermissionsRequestCode)
    }

    fun hasRequiredPermissions(): Boolean {
        return hasPermissions(requiredPermissions)
    }

    fun checkPermissions(permissions: List<String>, requestCode: Int) {
        // lock lives in the companion, so checks from every manager instance run one at a time.
        synchronized(lock) {
            // This stops a second identical request, for example from a resume, while one is
            // pending. The code is cleared when the request or its rationale ends, or at once
            // when the permissions are already held.
            if (currentRequestCode == requestCode) {
                return
            }
            // Returning here leaves no pending code, so a later call can try again once an
            // activity exists.
            val activity =
                permissionInterface.handlingActivity ?: return
            // Set before branching, so the rationale and system-request paths both leave the code
            // pending.
            currentRequestCode = requestCode
            if (hasSelfPermissions(
                    activity, permissions
                )
            ) {
                // Cleared before the callback, so onGranted may start another check with the same
                // code.
                currentRequestCode = -1
                permissionInterface.onGranted(requestCode)
            } else if (shouldShowRequestPermissionRationale(
                    activity,
                    permissions
                )
            ) {
                // The rationale is shown when at least one permission in the list warrants it, and
                // the dialog then decides whether to ask.
                showRationaleDialog(
                    activity,
                    permissions,
                    requestCode,
                    permissionInterface.createRational(requestCode)
                )
            } else {
                // The outcome arrives through the host, which must pass it to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    activity,
                    permissions.toTypedArray(),
                    requestCode
                )
            }
        }
    }

    fun hasPermissions(permissions: List<String>): Boolean {
        val activity = permissionInterface.handlingActivity
        // Without an activity this is false, even for an empty list. With one, an empty list is
        // true.
        return activity != null && hasSelfPermissions(activity, permissions)
    }

    fun checkRequiredPermissions() {
        checkPermissions(requiredPermissions, requiredPermissionsRequestCode)
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: List<String>, grantResults: IntArray) {
        // Cleared first, so even the early returns below leave no request pending.
        currentRequestCode = -1
        val activity = permissionInterface.handlingActivity ?: return
        // For a target below M, the real self-check must also pass. For example, with a target of
        // 22 and a denied check, nothing is reported.
        if (getTargetSdkVersion(activity) < Build.VERSION_CODES.M && !hasSelfPermissions(activity, permissions)) {
            return
        }
        // An empty grantResults array passes verifyPermissions, so onGranted is called in that
        // case too.
        if (verifyPermissions(grantResults)) {
            permissionInterface.onGranted(requestCode)
        }
    }

    /**
     * Display a dialog that explains to the user why the requested permissions are required.
     */
    private fun showRationaleDialog(
        activity: Activity,
        permissions: List<String>,
        requestCode: Int,
        permissionsRational: PermissionsRational
    ) {
        val builder = AlertDialog.Builder(activity)
        // Only the positive button requests. Negative or cancel makes no request and clears the
        // pending code, so a later check asks again.
        builder.setPositiveButton(permissionsRational.positiveResId) { _, _ ->
            ActivityCompat.requestPermissions(
                activity, permissions.toTypedArray(), requestCode
            )
        }
        builder.setNegativeButton(permissionsRational.negativeResId) { _, _ -> currentRequestCode = -1 }
        builder.setOnCancelListener { currentRequestCode = -1 }
        // Being cancelable lets back or an outside tap reach the cancel listener, which clears the
        // pending code.
        builder.setCancelable(true)
        builder.setMessage(permissionsRational.rationalMessageId)
        builder.show()
    }

    companion object {
        val lock = Any()

        @Volatile
        private var targetSdkVersion = -1

        // Minimum SDK level at which each permission exists
        private val MIN_SDK_PERMISSIONS = SimpleArrayMap<String, Int>(6).also {
            it[Manifest.permission.READ_EXTERNAL_STORAGE] = Build.VERSION_CODES.JELLY_BEAN
            it[Manifest.permission.READ_CALL_LOG] = Build.VERSION_CODES.JELLY_BEAN
            it[Manifest.permission.WRITE_CALL_LOG] = Build.VERSION_CODES.JELLY_BEAN

            it[Manifest.permission.ADD_VOICEMAIL] = Build.VERSION_CODES.ICE_CREAM_SANDWICH

            it[Manifest.permission.BODY_SENSORS] = Build.VERSION_CODES.KITKAT_WATCH
            it[Manifest.permission.USE_SIP] = Build.VERSION_CODES.GINGERBREAD
            it[Manifest.permission.CAMERA] = Build.VERSION_CODES.BASE
        }

        fun hasSelfPermissions(
            context: Context,
            permissions: List<String>
        ): Boolean {
            // Stops at the first existing permission that is not granted. Permissions newer than
            // the running SDK are skipped, so on SDK 15 READ_CALL_LOG, mapped to JELLY_BEAN, never
            // causes false. An empty list yields true.
            for (permission in permissions) {
                if (isPermissionExists(permission) &&
                    PermissionChecker.checkSelfPermission(
                        context,
                        permission
                    ) != PermissionChecker.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
            return true
        }

        private fun isPermissionExists(permission: String): Boolean {
            val minVersion = MIN_SDK_PERMISSIONS[permission]
            // A null lookup means the permission is unlisted, so it counts as existing.
            return minVersion == null || Build.VERSION.SDK_INT >= minVersion
        }

        fun shouldShowRequestPermissionRationale(
            activity: Activity,
            permissions: List<String>
        ): Boolean {
            // True as soon as any one permission needs a rationale. False for an empty list.
            for (permission in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true
                }
            }
            return false
        }

        @TargetApi(Build.VERSION_CODES.DONUT)
        fun getTargetSdkVersion(context: Context): Int {
            if (targetSdkVersion != -1) {
                return targetSdkVersion
            }
            try {
                val info = context.packageManager.getPackageInfo(
                    context.packageName, 0
                )
                // Stored only on success, so later calls skip the package lookup.
                targetSdkVersion = info.applicationInfo.targetSdkVersion
            } catch (ignored: PackageManager.NameNotFoundException) {
            }
            return targetSdkVersion
        }

        /**
         * Check that all given permissions have been granted by verifying that each entry in the
         * given array is of the value [PackageManager.PERMISSION_GRANTED].
         */
        fun verifyPermissions(grantResults: IntArray): Boolean {
            // An empty array has nothing to fail, so it yields true.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }
    }
}
