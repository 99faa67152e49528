// Stand-in for the fused location provider (play-services-location can't run here): hands on to
// LocationManager. Updates come from the enabled GPS and network providers, the first fix of either
// counting; high accuracy asks GPS alone.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Task<Location> getLastLocation() {
        try {
            Location last = null;
            for (String provider : providers(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, false)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return new Task<>(last, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        List<String> providers = providers(request.priority, true);
        int[] delivered = {0};
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (delivered[0] >= request.numUpdates) {
                    return;
                }
                if (++delivered[0] == request.numUpdates) {
                    locationManager.removeUpdates(this);
                }
                // Each fix goes out as its own result holding one location, whereas the library's
                // result can carry a batch of several.
                callback.onLocationResult(new LocationResult(location));
            }
        };
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            }
            return new Task<>(null, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    private List<String> providers(int priority, boolean enabledOnly) {
        List<String> providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        if (priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (enabledOnly) {
            providers.removeIf(provider -> !locationManager.isProviderEnabled(provider));
        }
        return providers;
    }
}
