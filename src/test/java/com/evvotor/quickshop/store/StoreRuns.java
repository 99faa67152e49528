package com.evvotor.quickshop.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.evvotor.quickshop.Screens;
import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.product.db.ProductItem;
import com.evvotor.quickshop.project.db.ProjectItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the store runs share: the device's location, the store table, shopping lists, places. */
public final class StoreRuns {
    private StoreRuns() {
    }

    public static EvvotorApplication app() {
        return (EvvotorApplication) RuntimeEnvironment.getApplication();
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location permission granted and GPS on, as on a phone where the user allowed both before. */
    public static void locationAllowed() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The device finds itself at lat, lng by GPS. */
    public static void moveTo(double lat, double lng) {
        moveTo(LocationManager.GPS_PROVIDER, lat, lng);
    }

    /** The device finds itself at lat, lng through this provider. */
    public static void moveTo(String provider, double lat, double lng) {
        Screens.waitFor(() -> true);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
    }

    public static long storeCount() {
        try {
            return app().getDatabase().getStoreDao().countOf();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the store list that a new install downloads, to the stamp of its check. */
    public static void storesDownloaded() {
        Screens.waitFor(() -> storeCount() == 3
                && app().getSharedPreferences().getLong(EvvotorApplication.KEY_LAST_UPDATE_CHECK, -1) > 0);
    }

    /** Waits for the app's queued jobs to end, so that none runs on into the next test's database. */
    public static void jobsEnded() {
        Screens.waitFor(() -> Screens.jobs(app(), JobQueueName.Network, JobQueueName.Loading) == 0);
    }

    /** A shopping list; each entry is a code and quantity, or a free-text note when the code is null. */
    public static int newList(String name, Object... codesAndQuantities) throws Exception {
        ProjectItem project = new ProjectItem(name);
        app().getDatabase().getProjectItemDao().create(project);
        for (int i = 0; i < codesAndQuantities.length; i += 2) {
            ProductItem item = new ProductItem(project.getId());
            if (codesAndQuantities[i] == null) {
                item.setNote((String) codesAndQuantities[i + 1]);
            } else {
                item.setSku((String) codesAndQuantities[i]);
                item.setQuantity((Integer) codesAndQuantities[i + 1]);
            }
            app().getDatabase().getProductItemDao().create(item);
        }
        return project.getId();
    }

    /**
     * The platform geocoder of these runs: a place name finds the places set here. (Robolectric's own
     * shadow leaves the blocking look-up of this SDK to a service that never answers.)
     */
    @Implements(Geocoder.class)
    public static class Places {
        static final Map<String, double[]> PLACES = new HashMap<>();
        static final List<String> ASKED = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            ASKED.add(name);
            List<Address> found = new ArrayList<>();
            double[] place = PLACES.get(name);
            if (place != null) {
                Address address = new Address(Locale.UK);
                address.setLatitude(place[0]);
                address.setLongitude(place[1]);
                found.add(address);
            }
            return found;
        }
    }
}
