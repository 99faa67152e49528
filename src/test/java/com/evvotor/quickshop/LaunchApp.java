/*
 * Resolves the launcher activity from the package's launch intent, builds it through Robolectric,
 * runs the main looper for three seconds of wall-clock time, then prints the activity's class name
 * and title followed by each visible view that has text or an id.
 */
package com.evvotor.quickshop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the suite: README's start command. Starts the app from its launcher activity through
 * the real EvvotorApplication, lets the first screen settle, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends StubServerTest {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(launchClass(launch), launch).setup().get();
        // The condition is always true, so each waitFor call is one 20 ms turn of the main looper
        // with no sleep; over three real seconds this makes many turns, and the looper's clock
        // runs far past three seconds.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Screens.waitFor(() -> true);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> launchClass(Intent launch) {
        try {
            // The class name comes from the launch intent, so the cast holds only if the launcher
            // entry is an Activity; a class that can't be found becomes an IllegalStateException
            // and fails the run.
            return (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // A view without an id gets an empty string, so its line has no "#name" part.
        String id = view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId());
        // TextViews with text print their text; other views print only when they have an id and
        // are not groups, so plain layout containers add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty() && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order rather
                // than a nested one.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
