/*
 * Checks app start under Robolectric with the stub server running: the package's launcher intent
 * must name IntroductionActivity, the application object must be EvvotorApplication, and the
 * introduction's pager must hold three pages, start on the first and label that page's button
 * Next.
 */
package com.evvotor.quickshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.evvotor.quickshop.app.EvvotorApplication;
import com.evvotor.quickshop.introduction.IntroductionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StubServerTest {

    @Test
    public void launcherOpensTheIntroductionAtItsFirstPage() {
        // The launcher intent comes from the package manager, so the test follows the manifest's
        // launcher entry instead of naming the activity itself.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(IntroductionActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof EvvotorApplication);

        IntroductionActivity activity = Screens.launch(IntroductionActivity.class, launch);
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        // The pager's adapter is checked only after this wait, because asserting straight after
        // launch could find it not yet attached.
        Screens.waitFor(() -> pager.getAdapter() != null);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        Button button = pager.getChildAt(0).findViewById(R.id.button);
        assertEquals("Next", button.getText().toString());
    }
}
