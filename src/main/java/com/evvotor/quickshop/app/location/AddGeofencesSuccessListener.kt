/*
 * Logs a debug message under the LocationFragment tag once geofences are added; the task's Void
 * result is ignored.
 */
package com.evvotor.quickshop.app.location

import android.util.Log

import com.google.android.gms.tasks.OnSuccessListener

internal object AddGeofencesSuccessListener : OnSuccessListener<Void> {
	override fun onSuccess(v: Void?) {
		Log.d("LocationFragment", "Geofences added")
	}
}
