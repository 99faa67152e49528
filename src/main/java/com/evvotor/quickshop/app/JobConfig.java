package com.evvotor.quickshop.app;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.evvotor.quickshop.app.base.BaseJob;
import com.evvotor.quickshop.app.base.JobQueueName;

/**
 * Network jobs run on up to three threads so a long download does not hold up the rest; loading
 * jobs run one at a time, in the order they were added.
 */
public class JobConfig {

    private static final int NETWORK_MAX_CONSUMERS = 3;
    private static final int LOADING_MAX_CONSUMERS = 1;
    private static final int LOAD_FACTOR = 1;

    public JobManager configureJobManager(EvvotorApplication app, String queueName) {
        Configuration configuration = new Configuration.Builder(app)
                .id(queueName)
                .maxConsumerCount(JobQueueName.Network.name().equals(queueName) ? NETWORK_MAX_CONSUMERS : LOADING_MAX_CONSUMERS)
                .loadFactor(LOAD_FACTOR)
                .injector(job -> ((BaseJob) job).setApp(app))
                .build();
        return new JobManager(configuration);
    }
}
