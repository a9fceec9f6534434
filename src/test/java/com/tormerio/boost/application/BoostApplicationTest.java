package com.tormerio.boost.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tormerio.app.framework.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("app_work_thread", threadName[0]);
    }
}
