// Stand-in for the location services' geofencing client (play-services-location can't run here):
// hands on to LocationManager's proximity alerts. The app builds no geofencing request, so adding
// sets no alert.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class GeofencingClient {
    private final LocationManager locationManager;

    GeofencingClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        try {
            locationManager.removeProximityAlert(pendingIntent);
            return new Task<>(null, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }
}
