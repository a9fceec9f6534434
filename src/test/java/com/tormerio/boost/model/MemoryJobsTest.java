/*
 * Tests memory scan, deep scan and clean against a fixed set of shadow processes, with a total PSS
 * per pid set through ShadowProcessMemoryActivityManager. Reported sizes are the PSS kilobyte
 * values times 1024. The fixture includes a package with two processes, packages on and off the
 * lists, and the test app's own process, so own-package exclusion is checked. Clean results are
 * read back from ShadowProcess kill records and the activity manager shadow.
 */
package com.tormerio.boost.model;

import static com.tormerio.boost.shadows.ShadowProcessMemoryActivityManager.setTotalPss;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.RecordingListener;
import com.tormerio.boost.asynctask.MemoryDeepScanTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MemoryJobsTest {
    private ActivityManager activityManager;
    private String ownPackage;

    /**
     * An empty package list is passed as null, so AppUtil falls back to taking the package from
     * the process name.
     */
    private static RunningAppProcessInfo process(String name, int pid, String... pkgList) {
        return new RunningAppProcessInfo(name, pid, pkgList.length == 0 ? null : pkgList);
    }

    /**
     * A TreeMap sorts the packages by name, so comparisons and keySet strings do not depend on
     * report order.
     */
    static Map<String, Long> sizes(List<HSBoostApp> apps) {
        Map<String, Long> sizes = new TreeMap<>();
        for (HSBoostApp app : apps) {
            sizes.put(app.getPackageName(), app.getSize());
        }
        return sizes;
    }

    @Before
    public void setUp() {
        ownPackage = RuntimeEnvironment.getApplication().getPackageName();
        activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Package a has pids 101 and 102, where the ":remote" process has no package list and is
        // grouped by name. b has 201, c has 301, and the own package has 401.
        shadowOf(activityManager).setProcesses(Arrays.asList(
                process("com.example.a", 101, "com.example.a"),
                process("com.example.a:remote", 102),
                process("com.example.b", 201, "com.example.b"),
                process("com.example.c", 301, "com.example.c"),
                process(ownPackage, 401, ownPackage)));
        // Values are in kilobytes; 1000 here is expected back as 1000 * 1024 = 1,024,000 bytes.
        setTotalPss(101, 1000);
        setTotalPss(102, 500);
        setTotalPss(201, 2000);
        setTotalPss(301, 3000);
        setTotalPss(401, 4000);
    }

    @Test
    public void memoryScanMeasuresTheSelectedRunningApps() {
        MemoryScan memoryScan = HSBoostManager.getInstance().memoryScan;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        memoryScan.addListener(listener);
        // c is whiteListed, and the own package is dropped even though it is blackListed, which
        // leaves a and b.
        memoryScan.start(Arrays.asList("com.example.c"), Arrays.asList("com.example.a", "com.example.b", ownPackage));
        listener.awaitCompletion();

        Map<String, Long> expected = new TreeMap<>();
        // The test expects a at 1000 KB even though its second pid, 102, is set to 500 KB.
        expected.put("com.example.a", 1000 * 1024L);
        expected.put("com.example.b", 2000 * 1024L);
        assertEquals(expected, sizes(listener.completed));
        // The total is 1,024,000 + 2,048,000 = 3,072,000 bytes.
        assertEquals(3000 * 1024L, listener.completedSize);
        assertEquals(Arrays.asList("1/2", "2/2"), listener.progressCounts);
        // a comes first because its process is first in the fixture, and both of its pids are kept
        // in process order.
        assertArrayEquals(new int[]{101, 102}, listener.completed.get(0).getPidArray());

        RecordingListener<HSBoostApp> blackListed = new RecordingListener<>();
        memoryScan.addListener(blackListed);
        // This run uses a blackList of only b, which narrows the selection to b.
        memoryScan.start(Arrays.asList("com.example.c"), Arrays.asList("com.example.b"));
        blackListed.awaitCompletion();
        assertEquals("[com.example.b]", sizes(blackListed.completed).keySet().toString());
    }

    @Test
    public void memoryDeepScanMeasuresOneApp() {
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        // The deep scan task is given one app and reports straight to the listener, without any
        // manager or lists.
        new MemoryDeepScanTask(listener, new HSBoostApp("com.example.b", new int[]{201})).execute();
        listener.awaitCompletion();

        assertEquals(2000 * 1024L, listener.completed.get(0).getSize());
    }

    @Test
    public void memoryCleanKillsTheGivenAppsOrAllRunningOnes() {
        MemoryClean memoryClean = HSBoostManager.getInstance().memoryClean;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        memoryClean.addListener(listener);
        // An explicit list limits the kill to those apps' pids, so pid 301 of c survives.
        memoryClean.start(Arrays.asList(new HSBoostApp("com.example.a", new int[]{101, 102}),
                new HSBoostApp("com.example.b", new int[]{201})));
        listener.awaitCompletion();

        assertTrue(ShadowProcess.wasKilled(101) && ShadowProcess.wasKilled(102) && ShadowProcess.wasKilled(201));
        assertFalse(ShadowProcess.wasKilled(301));
        // The shadow is expected to record b, the second of the two apps cleaned.
        assertEquals("com.example.b", shadowOf(activityManager).getBackgroundPackage());
        assertEquals(2000 * 1024L, sizes(listener.completed).get("com.example.b").longValue());
        // The clean reports the same sizes the scan measures: 1,024,000 + 2,048,000 = 3,072,000
        // bytes.
        assertEquals(3000 * 1024L, listener.completedSize);

        RecordingListener<HSBoostApp> all = new RecordingListener<>();
        memoryClean.addListener(all);
        // A null list cleans every selected running app, which is a, b and c, while the own
        // process 401 is never killed.
        memoryClean.start(null);
        all.awaitCompletion();
        assertEquals("[com.example.a, com.example.b, com.example.c]", sizes(all.completed).keySet().toString());
        assertTrue(ShadowProcess.wasKilled(301));
        assertFalse(ShadowProcess.wasKilled(401));
    }

    @Test
    public void appsWithoutPidsAndSizesOfTwoGigabytesOrMore() {
        // 3 * 1024 * 1024 KB is 3 << 30 = 3,221,225,472 bytes, which is above Integer.MAX_VALUE
        // (2,147,483,647), so the size must stay in a long without overflowing.
        setTotalPss(301, 3 * 1024 * 1024);
        MemoryClean memoryClean = HSBoostManager.getInstance().memoryClean;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        memoryClean.addListener(listener);
        // "com.example.stopped" has null pids; it is still reported, with a size of 0.
        memoryClean.start(Arrays.asList(new HSBoostApp("com.example.stopped", null), new HSBoostApp("com.example.c", new int[]{301})));
        listener.awaitCompletion();

        Map<String, Long> expected = new TreeMap<>();
        expected.put("com.example.c", 3L << 30);
        expected.put("com.example.stopped", 0L);
        assertEquals(expected, sizes(listener.completed));
        assertTrue(ShadowProcess.wasKilled(301));

        MemoryScan memoryScan = HSBoostManager.getInstance().memoryScan;
        RecordingListener<HSBoostApp> scan = new RecordingListener<>();
        memoryScan.addListener(scan);
        // whiteList a with blackList c selects only c, so the scan's total is c's 3 << 30 bytes.
        memoryScan.start(Arrays.asList("com.example.a"), Arrays.asList("com.example.c"));
        scan.awaitCompletion();
        assertEquals(3L << 30, scan.completedSize);
    }
}
