/*
 * Checks the application that the Robolectric host creates. It must be BoostApplication and also
 * HSApplication's context, and runOnWorkThread must run actions on a thread named
 * "app_work_thread". isRunningForeground must follow an activity's lifecycle, getProcessName must
 * equal the package name, and runOnUiThread must run inline on the main thread but only post when
 * called from another thread.
 */
package com.tormerio.boost.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BoostApplicationTest {

    @Test
    public void hostCreatesTheApplicationAndItsWorkThreadRunsActions() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BoostApplication);
        assertSame(RuntimeEnvironment.getApplication(), HSApplication.getContext());

        final String[] threadName = new String[1];
        final CountDownLatch ran = new CountDownLatch(1);
        BoostApplication.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                threadName[0] = Thread.currentThread().getName();
                ran.countDown();
            }
        });
        // The work thread is a real background thread, so the test waits on the latch instead of
        // idling the looper, with five seconds as the limit.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("app_work_thread", threadName[0]);
    }

    @Test
    public void foregroundFollowsTheSessionAndUiActionsRunOnTheMainThread() throws Exception {
        // setup drives the activity through create, start and resume, so the app counts as
        // foreground; pause and stop then move it to the background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(BoostApplication.isRunningForeground());
        activity.pause().stop();
        assertFalse(BoostApplication.isRunningForeground());

        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), BoostApplication.getProcessName());

        final List<String> ran = new ArrayList<>();
        // Called on the test's main thread, the action runs immediately, before runOnUiThread
        // returns.
        BoostApplication.runOnUiThread(() -> ran.add("inline"));
        assertEquals(Arrays.asList("inline"), ran);
        Thread other = new Thread(() -> BoostApplication.runOnUiThread(
                () -> ran.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other")));
        other.start();
        other.join();
        // From the other thread the action is only posted, so after join the list still holds just
        // "inline".
        assertEquals(1, ran.size());
        // Idling the main looper runs the posted action, which sees the main looper and records
        // "main".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("inline", "main"), ran);
    }
}
