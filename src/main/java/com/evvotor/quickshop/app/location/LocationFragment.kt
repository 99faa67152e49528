/*
 * Gives location-aware fragments a shared flow for one-shot location fixes, last-known location
 * and geofence registration, gated on fine-location permission, a connected GoogleApiClient and an
 * enabled GPS or network provider. When a request arrives before those hold, its parameters are
 * parked in fields guarded by requestLock. checkAndRunRequested then replays and clears them once
 * onConnected, onGranted or the return from location settings finds every condition met. The
 * client is built in onStart, connected in onResume and disconnected in onPause, so each resume
 * brings a fresh onConnected and a replay. Subclasses supply onLocationChanged, onLocationError
 * and the no-argument requestLocationServices.
 */
package com.evvotor.quickshop.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.evvotor.quickshop.app.EventBusFragment
import com.evvotor.quickshop.app.permissions.PermissionInterface
import com.evvotor.quickshop.app.permissions.PermissionsManager

/**
 * Base fragment for fragments that need location updates and geofencing.
 *
 */
abstract class LocationFragment : EventBusFragment(),
	PermissionInterface,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	LocationListener {
	
	/**
	 * Reassigned on every onResume and null before the first one, so both geofence methods depend
	 * on a prior resume.
	 */
	internal var mGeofencingClient: GeofencingClient? = null
	
	/**
	 * Rebuilt in each onStart; since it is lateinit, onResume and every request path rely on
	 * onStart having run first.
	 */
	private lateinit var googleApiClient: GoogleApiClient
	protected var permissionsManager: PermissionsManager? = null
	
	/**
	 * A null value means no single update is waiting; a newer deferred call overwrites an older
	 * one, so at most one fix is replayed.
	 */
	private var singleUpdatePriorityRequested: Int? = null
	
	/**
	 * Saved as a pair with pendingIntentRequested; the replay runs only when both are non-null.
	 */
	private var geofencingRequestRequested: GeofencingRequest? = null
	private var pendingIntentRequested: PendingIntent? = null
	
	/**
	 * Guards the three saved-request fields so that a save and the read-then-clear in
	 * checkAndRunRequested cannot interleave.
	 */
	private val requestLock = Any()
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		permissionsManager = createPermissionsManager()
	}
	
	override fun onStart() {
		super.onStart()
		initialiseGoogleApiClient()
	}
	
	private fun initialiseGoogleApiClient() {
		googleApiClient = GoogleApiClient.Builder(app)
			// Request access only to the Location API
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build()
	}
	
	override fun onResume() {
		super.onResume()
		// Connecting here, paired with the disconnect in onPause, makes onConnected fire after
		// each resume and replay anything saved while paused.
		if (!googleApiClient.isConnected) googleApiClient.connect()
		
		mGeofencingClient = LocationServices.getGeofencingClient(activity!!)
	}
	
	override fun onPause() {
		if (googleApiClient.isConnected) googleApiClient.disconnect()
		super.onPause()
	}
	
	/**
	 * Build a permissions manager to be used.
	 */
	protected fun createPermissionsManager(): PermissionsManager {
		return PermissionsManager(
			this,
			listOf(Manifest.permission.ACCESS_FINE_LOCATION),
			REQUEST_CODE_PERMISSION_LOCATION
		)
	}
	
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Forwarded only while attached; permissionsManager is set in onCreate, which comes before
		// any permission result.
		if (activity != null) permissionsManager!!.onRequestPermissionsResult(requestCode, permissions.toList(), grantResults)
	}
	
	/**
	 * Callback from [.requestLocationServices].
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only the return from the location-settings screen triggers a replay; other request codes
		// are ignored here.
		when (requestCode) {
			REQUEST_CODE_SERVICE_LOCATION -> {
				checkAndRunRequested()
			}
		}
	}
	
	override fun onGranted(requestCode: Int) {
		// Permission alone is not enough: with both providers off, the subclass is asked to prompt
		// for location services instead of replaying.
		if (checkLocationServices()) checkAndRunRequested()
		else requestLocationServices()
	}
	
	override val handlingActivity get() = activity
	
	/**
	 * Request location update.
	 *
	 * @param priority can be - [LocationRequest.PRIORITY_HIGH_ACCURACY] for GPS level location updates;
	 * - [LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY] for balanced location update using network and GPS
	 * location on if available;
	 * - [LocationRequest.PRIORITY_LOW_POWER] for city level location update;
	 * - [LocationRequest.PRIORITY_NO_POWER] if in Passive mode.
	 */
	@SuppressLint("MissingPermission")
	protected fun requestSingleLocationUpdate(priority: Int) {
		val context = context!!
		
		// All three conditions must hold, or the priority is saved instead. For example, with
		// permission granted but the client not yet connected, the priority is stored and
		// onConnected replays it later.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			googleApiClient.isConnected && isLocationEnabled()) {
			
			// Create the location request and set the interval and request priority
			val request: LocationRequest = LocationRequest.create()
			// One update at interval 0 asks for a single fix as soon as one is available; the
			// request then ends.
			request.setNumUpdates(1)
			request.setInterval(0)
			
			// Request priority
			request.setPriority(priority)
			
			// The callback runs on the calling thread's looper and hands lastLocation to the
			// subclass's onLocationChanged.
			LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(
				request, object: LocationCallback() { override fun onLocationResult(locationResult: LocationResult) { onLocationChanged(locationResult.lastLocation) } }, Looper.myLooper())
		}
		else {
			// Can't request the update right now, so save the request parameters and wait for the callback
			synchronized(requestLock) {
				singleUpdatePriorityRequested = priority
			}
		}
	}
	
	@SuppressLint("MissingPermission")
	protected fun getLastLocation(action: (Location?) -> Unit) {
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The listener is tied to the activity's lifecycle, and action runs from the success
			// callback.
			LocationServices.getFusedLocationProviderClient(requireContext()).lastLocation.addOnSuccessListener(requireActivity()) { location: Location? ->
				action(location)
			}
		} else {
			// Without permission the caller still gets a callback, synchronously and with null.
			action(null)
		}
	}
	
	protected fun setGeofences(geofencingRequest: GeofencingRequest, pendingIntent: PendingIntent) {
		val context = context!!
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			googleApiClient.isConnected) {
			
			object : Thread() {
				override fun run() {
					
					// Removing by the same PendingIntent first makes each call replace the
					// previous geofence set rather than add to it.
					val task = mGeofencingClient!!.removeGeofences(pendingIntent)
					
					task.addOnSuccessListener { addGeofences(geofencingRequest, pendingIntent) }
					// Adding goes ahead even if removal fails, so the new set is still registered.
					task.addOnFailureListener { addGeofences(geofencingRequest, pendingIntent) }
					
				}
			}.start()
			
		}
		else {
			// Can't request the update right now, so save the request parameters and wait for the callback
			synchronized(requestLock) {
				// Overwrites any earlier pending pair, so only the latest geofence set is
				// replayed.
				geofencingRequestRequested = geofencingRequest
				pendingIntentRequested = pendingIntent
			}
		}
	}
	
	@SuppressLint("MissingPermission")
	internal fun addGeofences(geofencingRequest: GeofencingRequest, pendingIntent: PendingIntent) {
		// Does nothing when detached, since this runs later from the removal task's callback.
		context?.apply {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				mGeofencingClient!!.addGeofences(geofencingRequest, pendingIntent)
					.apply {
						// The outcome is only logged through the shared singleton listeners;
						// callers are not notified.
						addOnSuccessListener(AddGeofencesSuccessListener)
						addOnFailureListener(AddGeofencesFailureListener)
					}
			}
		}
	}
	
	protected fun isLocationEnabled(): Boolean {
		// The same test as the one that replays saved requests: either provider is enough.
		activity ?: return false
		return checkLocationServices()
	}
	
	/**
	 * Called when the Location requesting has been denied/cancelled.
	 */
	protected abstract fun onLocationError()
	
	/**
	 * Callback where new single location are received.
	 */
	abstract override fun onLocationChanged(location: Location?)
	
	private fun checkAndRunRequested() {
		val context = context ?: return
		
		// Nothing is cleared unless every condition holds, so pending requests survive until a
		// later trigger succeeds.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			googleApiClient.isConnected && checkLocationServices()) {
			
			var priorityRequested: Int?
			var geofencingRequest: GeofencingRequest?
			var pendingIntent: PendingIntent?
			
			synchronized(requestLock) {
				// Clearing before the replay means a replay that fails its own checks saves itself
				// again instead of being lost or run twice.
				priorityRequested = singleUpdatePriorityRequested
				singleUpdatePriorityRequested = null
				
				geofencingRequest = geofencingRequestRequested
				pendingIntent = pendingIntentRequested
				
				geofencingRequestRequested = null
				pendingIntentRequested = null
			}
			
			priorityRequested?.let { requestSingleLocationUpdate(it) }
			if (geofencingRequest != null && pendingIntent != null) setGeofences(geofencingRequest, pendingIntent)
			
		}
		
	}
	
	
	/**
	 * Fires after each connect in onResume, which is the usual point where deferred requests run.
	 */
	override fun onConnected(bundle: Bundle?) { checkAndRunRequested() }
	override fun onConnectionSuspended(i: Int) {}
	/**
	 * A failed connection is reported to the subclass; saved requests stay pending.
	 */
	override fun onConnectionFailed(connectionResult: ConnectionResult) { onLocationError() }
	
	protected fun checkLocationServices(): Boolean {
		val context = context
		if (context != null) {
			val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			// For example, GPS off and network on gives true; both off gives false, as does a
			// detached fragment.
			return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
		}
		return false
	}
	
	protected fun requestLocationServices(requestCode: Int, rationaleTitleId: Int, rationaleMessageId: Int) {
		// Yes opens the system location-settings screen with requestCode, and onActivityResult
		// replays only when that code is REQUEST_CODE_SERVICE_LOCATION. No reports
		// onLocationError.
		AlertDialog.Builder(activity)
			.setTitle(rationaleTitleId)
			.setMessage(rationaleMessageId)
			.setPositiveButton(android.R.string.yes) { _, _ ->
				startActivityForResult(
					Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
					requestCode
				)
			}
			.setNegativeButton(android.R.string.no) { _, _ -> onLocationError() }
			.show()
	}
	
	protected abstract fun requestLocationServices()
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
	
	companion object {
		private const val TAG = "LocationFragment"
		/**
		 * Distinct codes keep permission results and settings-screen results apart.
		 */
		const val REQUEST_CODE_PERMISSION_LOCATION = 101
		const val REQUEST_CODE_SERVICE_LOCATION = 102
	}
}
