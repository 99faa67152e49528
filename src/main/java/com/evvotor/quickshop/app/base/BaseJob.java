/*
 * Base for queued jobs: subclasses supply onRun. By default any throwable cancels the job, and
 * onCancel then posts JobFailed on the app's event bus.
 */
package com.evvotor.quickshop.app.base;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evvotor.quickshop.app.EvvotorApplication;

/** Job whose app is set by the JobManager's injector (JobConfig) before onAdded and onRun. */
public abstract class BaseJob extends Job {

    private static final int DEFAULT_PRIORITY = 1;

    /**
     * Transient, so the app is left out when the job is serialized and comes back only through
     * setApp.
     */
    protected transient EvvotorApplication app;

    protected BaseJob() {
        this(DEFAULT_PRIORITY);
    }

    protected BaseJob(int priority) {
        this(priority, false);
    }

    /**
     * Priority and network need go into Params. The no-argument form gives priority 1 with no
     * network need.
     */
    protected BaseJob(int priority, boolean requiresNetwork) {
        super(new Params(priority).setRequiresNetwork(requiresNetwork));
    }

    public void setApp(EvvotorApplication app) {
        this.app = app;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        app.getEventBus().post(new JobFailed());
    }

    /**
     * Returns CANCEL on every throwable, whatever runCount is, so onRun is never retried and
     * onCancel follows.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }

    public static class JobFailed {
    }

    public enum NetworkJobErrorType {
        Connectivity,
        Authorisation,
        TooManyRequests,
        Other
    }
}
