// Stand-in for the unserved Tealium analytics service: only the members this app calls, writing to the log instead of sending.
package com.tealium.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tealium {

    private static final String TAG = "Tealium";
    private static final Map<String, Tealium> INSTANCES = new ConcurrentHashMap<>();

    private final String target;
    private final DataSources dataSources;

    private Tealium(String instanceId, Config config) {
        target = config.account + "/" + config.profile + "/" + config.environment;
        dataSources = new DataSources(config.application.getSharedPreferences("tealium." + instanceId, Context.MODE_PRIVATE));
    }

    public static Tealium createInstance(String instanceId, Config config) {
        Tealium tealium = new Tealium(instanceId, config);
        INSTANCES.put(instanceId, tealium);
        return tealium;
    }

    public static Tealium getInstance(String instanceId) {
        return INSTANCES.get(instanceId);
    }

    public static void destroyInstance(String instanceId) {
        INSTANCES.remove(instanceId);
    }

    public DataSources getDataSources() {
        return dataSources;
    }

    /**
     * Unlike the real Tealium library, which sends tracked views and events to Tealium's
     * collection service, both track methods here only write one debug log line holding the
     * account/profile/environment target, the title and the map's string form, so nothing is sent
     * or kept.
     */
    public void trackView(String title, Map<String, ?> data) {
        Log.d(TAG, target + " view " + title + " " + data);
    }

    public void trackEvent(String title, Map<String, ?> data) {
        Log.d(TAG, target + " event " + title + " " + data);
    }

    public static class Config {

        private final Application application;
        private final String account;
        private final String profile;
        private final String environment;

        private Config(Application application, String account, String profile, String environment) {
            this.application = application;
            this.account = account;
            this.profile = profile;
            this.environment = environment;
        }

        public static Config create(Application application, String account, String profile, String environment) {
            return new Config(application, account, profile, environment);
        }
    }

    public static class DataSources {

        private final SharedPreferences persistentDataSources;

        private DataSources(SharedPreferences persistentDataSources) {
            this.persistentDataSources = persistentDataSources;
        }

        public SharedPreferences getPersistentDataSources() {
            return persistentDataSources;
        }
    }
}
