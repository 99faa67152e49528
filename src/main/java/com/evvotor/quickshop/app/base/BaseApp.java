/*
 * Base application that owns one event bus for the whole process and a JobManager per
 * JobQueueName. Each manager is built by the subclass's configureJobManager the first time it is
 * asked for, then kept and reused. It also hands out the default shared preferences.
 */
package com.evvotor.quickshop.app.base;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.birbit.android.jobqueue.JobManager;
import com.evvotor.quickshop.AppEventBusIndex;

import java.util.EnumMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/** Holds the app's event bus and one lazily created JobManager per queue name. */
public abstract class BaseApp extends Application {

    /**
     * Built with the app's subscriber index, so subscribers can be looked up from it.
     */
    private final EventBus eventBus = EventBus.builder().addIndex(new AppEventBusIndex()).build();
    private final Map<JobQueueName, JobManager> jobManagers = new EnumMap<>(JobQueueName.class);

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Synchronized so two threads asking for the same queue at once cannot each build a manager:
     * the second caller finds the first one's manager in the map.
     */
    public synchronized JobManager getJobManager(JobQueueName queueName) {
        JobManager jobManager = jobManagers.get(queueName);
        if (jobManager == null) {
            jobManager = configureJobManager(queueName);
            jobManagers.put(queueName, jobManager);
        }
        return jobManager;
    }

    protected abstract JobManager configureJobManager(JobQueueName queueName);

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
