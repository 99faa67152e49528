package com.evvotor.quickshop.app.base;

/** Each name gets its own JobManager from BaseApp.getJobManager. */
public enum JobQueueName {
    Network,
    Loading
}
