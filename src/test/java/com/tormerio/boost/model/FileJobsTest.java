/*
 * Exercises the file scan and file clean jobs of the HSBoostManager singleton on real files in a
 * temporary folder, recording the callbacks with RecordingListener. The tests cover the depth
 * limit, extension matching that ignores case, byte totals and the skipping of missing paths. They
 * also check that a second start while a job is running is ignored, and that removing the only
 * listener cancels the task.
 */
package com.tormerio.boost.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.RecordingListener;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates any parent folders and writes the given number of zero bytes, so the file's length
     * equals bytes.
     */
    private File file(String path, int bytes) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * Sorts the names so assertions do not depend on the order in which the scan reports files.
     */
    private static List<String> names(List<HSBoostFile> files) {
        List<String> names = new ArrayList<>();
        for (HSBoostFile file : files) {
            names.add(file.getFileName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void fileScanFindsMatchingFilesWithinTheDepth() throws IOException {
        file("one.pdf", 3);
        file("notes.txt", 7);
        file("fake.apk", 11);
        file("sub/TWO.PDF", 5);
        file("sub/deeper/three.pdf", 13);

        FileScan fileScan = HSBoostManager.getInstance().fileScan;
        RecordingListener<HSBoostFile> listener = new RecordingListener<>();
        fileScan.addListener(listener);
        // With depth 1, the scan covers the root and one folder level. So "sub/TWO.PDF" is found,
        // "sub/deeper/three.pdf" one level further is not, and "notes.txt" has no listed
        // extension.
        fileScan.start(folder.getRoot().getPath(), 1, Arrays.asList("pdf", "apk"));
        listener.awaitCompletion();

        // String order puts uppercase before lowercase, which is why "TWO.PDF" sorts first.
        assertEquals(Arrays.asList("TWO.PDF", "fake.apk", "one.pdf"), names(listener.completed));
        assertEquals(3, listener.progressed.size());
        // The total is 3 (one.pdf) + 11 (fake.apk) + 5 (TWO.PDF) = 19 bytes; the 13 and 7 bytes of
        // the skipped files are not counted.
        assertEquals(3 + 11 + 5, listener.completedSize);
        for (HSBoostFile file : listener.completed) {
            if (file.isExtension("apk")) {
                // fake.apk holds only 11 zero bytes, so the scan must mark it as not a valid apk.
                assertFalse(file.isValidApk);
            }
        }
    }

    @Test
    public void fileCleanDeletesTheExistingPaths() throws IOException {
        File first = file("a.log", 1);
        File second = file("b/c.log", 1);
        // This path is never created, so the clean has nothing to delete there.
        String missing = new File(folder.getRoot(), "missing.log").getPath();

        FileClean fileClean = HSBoostManager.getInstance().fileClean;
        RecordingListener<HSBoostFile> listener = new RecordingListener<>();
        fileClean.addListener(listener);
        fileClean.start(Arrays.asList(first.getPath(), missing, second.getPath()));
        listener.awaitCompletion();

        assertFalse(first.exists());
        assertFalse(second.exists());
        // The total is the number of paths given (3), but the missing path adds no progress, so
        // only "1/3" and "2/3" are reported.
        assertEquals(Arrays.asList("1/3", "2/3"), listener.progressCounts);
        assertEquals(2, listener.completed.size());
    }

    @Test
    public void aScanWithoutExtensionsCompletesEmpty() throws IOException {
        file("one.pdf", 3);
        FileScan fileScan = HSBoostManager.getInstance().fileScan;
        RecordingListener<HSBoostFile> listener = new RecordingListener<>();
        fileScan.addListener(listener);
        // A null extension list matches nothing, yet the scan still completes with an empty list.
        fileScan.start(folder.getRoot().getPath(), 1, null);
        listener.awaitCompletion();

        assertTrue(listener.completed.isEmpty());
    }

    @Test
    public void aSecondStartIsIgnoredAndRemovingTheLastListenerCancels() throws IOException {
        file("first/a.pdf", 1);
        file("second/b.pdf", 1);
        String first = new File(folder.getRoot(), "first").getPath();
        String second = new File(folder.getRoot(), "second").getPath();
        FileScan fileScan = HSBoostManager.getInstance().fileScan;

        RecordingListener<HSBoostFile> listener = new RecordingListener<>();
        fileScan.addListener(listener);
        // Depth 0 limits the scan to files directly inside the given folder.
        fileScan.start(first, 0, Arrays.asList("pdf"));
        // This start comes with no idling in between, while the first scan is still running, so it
        // is ignored; only a.pdf is reported, and completion happens once.
        fileScan.start(second, 0, Arrays.asList("pdf"));
        listener.awaitCompletion();
        assertEquals(Arrays.asList("a.pdf"), names(listener.completed));
        assertEquals(1, listener.completions);

        RecordingListener<HSBoostFile> removed = new RecordingListener<>();
        fileScan.addListener(removed);
        fileScan.start(first, 0, Arrays.asList("pdf"));
        // Removing the only listener right after start is expected to cancel the running task.
        fileScan.removeListener(removed);
        // Captured before idling, because the next start replaces boostTask.
        final MBAsyncTask<HSBoostFile> cancelled = fileScan.boostTask;
        // Waits for FINISHED rather than for a completion, because a cancelled task never reports
        // onCompleted.
        RecordingListener.idleUntil(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(cancelled.isCancelled());

        RecordingListener<HSBoostFile> next = new RecordingListener<>();
        fileScan.addListener(next);
        fileScan.start(second, 0, Arrays.asList("pdf"));
        next.awaitCompletion();
        // The removed listener never hears from the cancelled run.
        assertEquals(0, removed.completions);
        assertEquals(Arrays.asList("b.pdf"), names(next.completed));
        // After the cancellation, a new start runs normally and completes once.
        assertEquals(1, next.completions);
    }
}
