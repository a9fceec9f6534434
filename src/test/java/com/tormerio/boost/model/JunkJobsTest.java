/*
 * Tests the junk scan and junk clean jobs against packages installed into Robolectric's shadow
 * PackageManager with chosen cache sizes. The tests cover whiteList exclusion, ordering by cache
 * size with the largest first, the summed total, and empty runs that still complete once. They
 * also cover a JunkCleanTask whose mFreeStorageAndNotifyMethod is null.
 */
package com.tormerio.boost.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.RecordingListener;
import com.tormerio.boost.asynctask.JunkCleanTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JunkJobsTest {

    /**
     * Marks the package installed so it is listed among installed applications, and registers
     * PackageStats whose cacheSize the scan is expected to report as the app's size.
     */
    static void install(String packageName, long cacheSize) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats packageStats = new PackageStats(packageName);
        packageStats.cacheSize = cacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(packageInfo, packageStats);
    }

    @Test
    public void junkScanReportsCachesLargestFirst() {
        install("com.example.small", 100);
        install("com.example.large", 3000);
        install("com.example.middle", 700);
        install("com.example.kept", 5000);

        JunkScan junkScan = HSBoostManager.getInstance().junkScan;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        junkScan.addListener(listener);
        // "com.example.kept" is whiteListed, so it is left out despite the largest cache (5000).
        // The null blackList selects every other package.
        junkScan.start(Arrays.asList("com.example.kept"), null);
        listener.awaitCompletion();

        List<String> order = new ArrayList<>();
        for (HSBoostApp app : listener.completed) {
            order.add(app.getPackageName() + "=" + app.getSize());
        }
        // The order is by size (3000, 700, 100), not by install order (small, large, middle).
        assertEquals(Arrays.asList("com.example.large=3000", "com.example.middle=700", "com.example.small=100"), order);
        // The total is 3000 + 700 + 100 = 3800; kept's 5000 is not counted.
        assertEquals(3800, listener.completedSize);
        assertEquals(3, listener.progressed.size());
    }

    @Test
    public void junkScanWithNoAppToScanCompletesEmpty() {
        JunkScan junkScan = HSBoostManager.getInstance().junkScan;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        junkScan.addListener(listener);
        // With no package added and both lists null, the scan must still complete exactly once
        // with an empty list.
        junkScan.start(null, null);
        listener.awaitCompletion();

        assertEquals(1, listener.completions);
        assertTrue(listener.completed.isEmpty());
    }

    @Test
    public void junkCleanCompletes() {
        JunkClean junkClean = HSBoostManager.getInstance().junkClean;
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        junkClean.addListener(listener);
        // A null app list still produces exactly one completion, with an empty result.
        junkClean.start(null);
        listener.awaitCompletion();

        assertEquals(1, listener.completions);
        assertTrue(listener.completed.isEmpty());

        // A platform without the hidden method: the clean still completes.
        RecordingListener<HSBoostApp> taskListener = new RecordingListener<>();
        // The anonymous subclass's instance initializer runs after JunkCleanTask's constructor, so
        // it overwrites whatever method the constructor stored.
        new JunkCleanTask(null, taskListener) {{
            mFreeStorageAndNotifyMethod = null;
        }}.execute();
        taskListener.awaitCompletion();
        // taskListener is passed straight to the task, so the task's completion is recorded
        // through the size-less onCompleted.
        assertEquals(1, taskListener.completions);
    }
}
