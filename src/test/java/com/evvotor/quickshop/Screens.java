package com.evvotor.quickshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.app.base.JobQueueName;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives screens as a person would: starts them, then lets the main looper and the jobs run. */
public final class Screens {
    private Screens() {
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Jobs waiting or running in these queues; the job manager answers only off the main thread. */
    public static int jobs(EvvotorApplication app, JobQueueName... queues) {
        int[] count = {-1};
        Thread asking = new Thread(() -> {
            int sum = 0;
            for (JobQueueName queue : queues) {
                sum += app.getJobManager(queue).count();
            }
            count[0] = sum;
        });
        asking.start();
        try {
            asking.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return count[0];
    }

    /**
     * Runs the main looper, its clock moving on 20 ms a turn so animations end, until the condition
     * holds (30 s at most); jobs and servers answer on other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
