/*
 * Finds the store with the shortest travel time from a location and reports it on the event bus.
 * onRun builds the origin and a pipe-joined destination string in storeModels order, asks the REST
 * client for distances, and picks the index with the smallest duration. Because the order is kept,
 * that index maps straight back into storeModels. If no store has been selected yet, it also
 * queues a SetSelectedStoreJob on the Network queue for the chosen store.
 */
package com.evvotor.quickshop.home.jobs;

import android.location.Location;

import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.app.view.CardHeaderView;
import com.evvotor.quickshop.store.StoreModel;
import com.evvotor.quickshop.store.jobs.SetSelectedStoreJob;

import java.util.List;

public class NearestStoreByTimeJob extends BaseJob {

    private static final String SEPARATOR_LOCATION = "|";
    private static final String SEPARATOR_LAT_LNG = ",";
    private final Location fromLocation;
    private final List<StoreModel> storeModels;

    public NearestStoreByTimeJob(Location fromLocation, List<StoreModel> storeModels) {
        this.fromLocation = fromLocation;
        this.storeModels = storeModels;
    }

    @Override
    public void onRun() throws Throwable {
        // A missing location or an empty store list posts a failure with a null store and makes no
        // network call.
        if (fromLocation == null || storeModels == null || storeModels.size() <= 0) {
            app.getEventBus().post(new NearestStoreByTimeFailure());
        } else {
            String origin = getLatLngAPIString(fromLocation.getLatitude(), fromLocation.getLongitude());
            // For example, two stores give "51.5,-0.12|51.6,-0.1", and the origin uses the same
            // "lat,lng" form.
            String destinations = getStoreLocations();
            GoogleDistanceResponse response = app.getRestClient().getDistances(origin, destinations);
            GoogleDistanceResponse.TextAndValue[] durations = (response == null ? null : response.getDurations());
            int index = getClosest(durations);
            if (index == -1) {
                // no usable duration, fall back to the first store
                StoreModel closestStore = storeModels.get(0);
                // The automatic choice is applied only when the user has no selected store, so an
                // existing choice is never overwritten.
                if (app.getSelectedStore() == null) {
                    app.getJobManager(JobQueueName.Network).addJobInBackground(new SetSelectedStoreJob(closestStore));
                }
                // This still reports a failure, but it carries the fallback store so listeners can
                // show it.
                app.getEventBus().post(new NearestStoreByTimeFailure(closestStore));
            } else {
                StoreModel closestStore = storeModels.get(index);
                if (app.getSelectedStore() == null) {
                    app.getJobManager(JobQueueName.Network).addJobInBackground(new SetSelectedStoreJob(closestStore));
                }
                // durations cannot be null here, because getClosest returns -1 for a null array.
                GoogleDistanceResponse.TextAndValue duration = durations[index];
                app.getEventBus().post(new NearestStoreByTime(closestStore, duration.getValue()));
            }
        }
    }

    /**
     * Skips null entries and keeps the earliest index on ties, because the comparison is strict.
     * For example, [600, null, 420] returns 2, and all-null returns -1.
     */
    private int getClosest(GoogleDistanceResponse.TextAndValue[] durations) {
        int closest = -1;
        if (durations != null) {
            double shortest = Double.MAX_VALUE;
            for (int n = 0; n < durations.length; n++) {
                GoogleDistanceResponse.TextAndValue duration = durations[n];
                if (duration != null) {
                    final double durationNumeric = duration.getValue();
                    if (durationNumeric < shortest) {
                        shortest = durationNumeric;
                        closest = n;
                    }
                }
            }
        }
        return closest;
    }

    private String getStoreLocations() {
        final StringBuilder destinationsStringBuilder = new StringBuilder();
        for (StoreModel store : storeModels) {
            if (destinationsStringBuilder.length() > 0) {
                destinationsStringBuilder.append(SEPARATOR_LOCATION);
            }
            destinationsStringBuilder.append(getLatLngAPIString(store.getLat(), store.getLng()));
        }
        return destinationsStringBuilder.toString();
    }

    private String getLatLngAPIString(double lat, double lng) {
        StringBuilder builder = new StringBuilder();
        builder.append(lat).append(SEPARATOR_LAT_LNG).append(lng);
        return builder.toString();
    }

    public static class NearestStoreByTimeFailure {
        private final StoreModel store;

        NearestStoreByTimeFailure() {
            this(null);
        }

        public NearestStoreByTimeFailure(StoreModel store) {
            this.store = store;
        }

        public StoreModel getStore() {
            return store;
        }
    }

    public static class NearestStoreByTime {
        private final StoreModel store;
        /**
         * Holds the raw value of the chosen duration from the response.
         */
        private final double durationSeconds;

        NearestStoreByTime(StoreModel store, double durationSeconds) {
            this.store = store;
            this.durationSeconds = durationSeconds;
        }

        public StoreModel getStore() {
            return store;
        }

        public double getDurationSeconds() {
            return durationSeconds;
        }

        public CardHeaderView.NearestStore toNearestStore() {
            return new CardHeaderView.NearestStore(store, durationSeconds);
        }
    }
}
