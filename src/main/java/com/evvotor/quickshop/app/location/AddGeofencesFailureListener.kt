/*
 * Logs a debug message under the LocationFragment tag when adding geofences fails; the exception
 * itself is neither logged nor rethrown.
 */
package com.evvotor.quickshop.app.location

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

internal object AddGeofencesFailureListener : OnFailureListener {
	override fun onFailure(e: Exception) {
		Log.d("LocationFragment", "Geofences failed to be added")
	}
}
