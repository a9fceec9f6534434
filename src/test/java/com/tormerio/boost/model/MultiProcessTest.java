/*
 * Robolectric tests drive HSBoostManager's file scan, memory scan and memory clean through their
 * multi-process entry points, and check that HSBoostApp and HSBoostFile survive a parcel round
 * trip. The @Before step maps BoostService's component to a service created in the same JVM, so
 * the boost code binds to service-side code through a binder. It also sets up two running
 * processes, pids 101 and 201, with their PSS values. Each test adds its own RecordingListener to
 * the shared singleton, starts a run and calls awaitCompletion before asserting.
 * BaseBoost.iBoostService is static state that these tests read and reset.
 */
package com.tormerio.boost.model;

import static com.tormerio.boost.shadows.ShadowProcessMemoryActivityManager.setTotalPss;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.RecordingListener;
import com.tormerio.boost.service.BoostService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    /**
     * Each test gets fresh directories that are deleted afterwards, so a scan sees only the files
     * folderWith creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HSBoostManager manager = HSBoostManager.getInstance();

    @Before
    public void registerBoostService() {
        // What the system does on a device: binding BoostService hands out its own binder.
        Application application = RuntimeEnvironment.getApplication();
        // bindService for BoostService's component now delivers the binder of a service instance
        // set up here, so multi-process starts reach the service code without a second process.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BoostService.class),
                Robolectric.setupService(BoostService.class).onBind(new Intent(application, BoostService.class)));

        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory scan and clean see these two processes: package a as pid 101 and package b as
        // pid 201.
        shadowOf(activityManager).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("com.example.a", 101, new String[]{"com.example.a"}),
                new RunningAppProcessInfo("com.example.b", 201, new String[]{"com.example.b"})));
        // The memory tests expect these values multiplied by 1024 as byte sizes. For example, pid
        // 201's 2000 becomes 2,048,000.
        setTotalPss(101, 1000);
        setTotalPss(201, 2000);
    }

    /**
     * Creates one empty file in a new temporary directory and returns the directory, so a scan of
     * it finds exactly that file.
     */
    private String folderWith(String name) throws IOException {
        File dir = folder.newFolder();
        new File(dir, name).createNewFile();
        return dir.getPath();
    }

    @Test
    public void aFirstStartBindsTheServiceAndItsResultsReachTheCaller() throws IOException {
        // A new process: no connection to BoostService yet.
        BaseBoost.iBoostService = null;
        String path = folderWith("report.pdf");

        RecordingListener<HSBoostFile> listener = new RecordingListener<>();
        manager.fileScan.addListener(listener);
        manager.fileScan.startInMultiProcess(path, 0, Arrays.asList("pdf"));
        // The connection is still null straight after the start call, so binding does not finish
        // inside the call. It must be set by the time the run completes.
        assertNull(BaseBoost.iBoostService);
        listener.awaitCompletion();

        assertNotNull(BaseBoost.iBoostService);
        assertEquals("report.pdf", listener.completed.get(0).getFileName());
        // A single file gives a single progress event, formatted as current/total.
        assertEquals(Arrays.asList("1/1"), listener.progressCounts);
    }

    @Test
    public void theListsReachTheServiceSideScan() {
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        manager.memoryScan.addListener(listener);
        // Both packages are in the second list, but only the one missing from the first list is
        // reported. Its PSS from setup, 2000, is expected as 2000 * 1024 bytes.
        manager.memoryScan.startInMultiProcess(Arrays.asList("com.example.a"), Arrays.asList("com.example.a", "com.example.b"));
        listener.awaitCompletion();

        assertEquals(1, listener.completed.size());
        assertEquals("com.example.b", listener.completed.get(0).getPackageName());
        assertEquals(2000 * 1024L, listener.completedSize);
    }

    @Test
    public void aCleanThroughTheServiceReportsWhatTheServiceDid() {
        RecordingListener<HSBoostApp> listener = new RecordingListener<>();
        manager.memoryClean.addListener(listener);
        // Cleaning package a with pid 101 must kill that pid. It must also report the 1000 set for
        // it in setup as 1,024,000 bytes.
        manager.memoryClean.startInMultiProcess(new ArrayList<>(Arrays.asList(new HSBoostApp("com.example.a", new int[]{101}))));
        listener.awaitCompletion();

        assertTrue(ShadowProcess.wasKilled(101));
        assertEquals("com.example.a", listener.completed.get(0).getPackageName());
        assertEquals(1000 * 1024L, listener.completedSize);
    }

    @Test
    public void cancelMultiProcessStopsTheServiceSideRun() throws IOException {
        final List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected in queued rather than run. This holds the first scan back
        // until after the cancel and the second start.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        String first = folderWith("first.pdf");
        String second = folderWith("second.pdf");

        RecordingListener<HSBoostFile> cancelled = new RecordingListener<>();
        manager.fileScan.addListener(cancelled);
        manager.fileScan.startInMultiProcess(first, 0, Arrays.asList("pdf"));
        // Idles until at least one task is queued, so the cancel lands while the first run is
        // pending rather than before it begins.
        RecordingListener.idleUntil(() -> !queued.isEmpty());
        manager.fileScan.cancelMultiProcess();

        RecordingListener<HSBoostFile> next = new RecordingListener<>();
        manager.fileScan.addListener(next);
        manager.fileScan.startInMultiProcess(second, 0, Arrays.asList("pdf"));
        // Runs every held task, including those of the cancelled run. The cancelled listener
        // counts no completion at all, not even from the second run, and next sees only
        // second.pdf.
        for (Runnable task : queued) {
            task.run();
        }
        next.awaitCompletion();

        assertEquals(0, cancelled.completions);
        assertEquals(1, next.completed.size());
        assertEquals("second.pdf", next.completed.get(0).getFileName());
    }

    @Test
    public void appsAndFilesCrossTheProcessBoundaryWhole() {
        HSBoostApp app = new HSBoostApp("com.example.a", new int[]{101, 102});
        app.setDataSize(4096);
        Parcel parcel = Parcel.obtain();
        app.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first written value.
        parcel.setDataPosition(0);
        HSBoostApp appCopy = HSBoostApp.CREATOR.createFromParcel(parcel);
        assertEquals("com.example.a", appCopy.getPackageName());
        assertTrue(Arrays.equals(new int[]{101, 102}, appCopy.getPidArray()));
        assertEquals(4096, appCopy.getSize());

        HSBoostFile file = new HSBoostFile();
        file.filePath = "/sdcard/app.apk";
        file.fileName = "app.apk";
        file.fileExtension = "apk";
        file.fileSize = 1;
        file.modifyTime = 2;
        file.lastAccessTime = 3;
        file.isValidApk = true;
        file.appFilePackageName = "com.example.app";
        file.appFileVersionCode = 4;
        file.appFileVersionName = "4.0";
        file.isInstalled = true;
        file.installedAppVersionCode = 5;
        file.installedAppVersionName = "5.0";
        file.firstInstalledTime = 6;
        file.lastUpdatedTime = 7;
        file.appIcon = new BitmapDrawable(Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888));
        parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HSBoostFile copy = HSBoostFile.CREATOR.createFromParcel(parcel);
        // All fields are compared in one list, so a failure shows every mismatch at once. The last
        // entry checks the icon's height of 3, which comes from the 2x3 bitmap.
        assertEquals(Arrays.asList("/sdcard/app.apk", "app.apk", "apk", 1L, 2L, 3L, true, "com.example.app", 4, "4.0",
                        true, 5, "5.0", 6L, 7L, 3),
                Arrays.asList(copy.filePath, copy.fileName, copy.fileExtension, copy.fileSize, copy.modifyTime,
                        copy.lastAccessTime, copy.isValidApk, copy.appFilePackageName, copy.appFileVersionCode,
                        copy.appFileVersionName, copy.isInstalled, copy.installedAppVersionCode,
                        copy.installedAppVersionName, copy.firstInstalledTime, copy.lastUpdatedTime,
                        ((BitmapDrawable) copy.appIcon).getBitmap().getHeight()));

        // An icon that is no bitmap crosses as none, and what follows it in the parcel stays whole.
        file.appIcon = new ColorDrawable(Color.RED);
        parcel = Parcel.obtain();
        file.writeToParcel(parcel, 0);
        app.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Both reads take turns on one rewound parcel, so the app read starts wherever the file
        // read left the position.
        assertNull(HSBoostFile.CREATOR.createFromParcel(parcel).appIcon);
        assertEquals("com.example.a", HSBoostApp.CREATOR.createFromParcel(parcel).getPackageName());
    }
}
