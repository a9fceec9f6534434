/*
 * Process-wide holder that gives callers one shared instance of each scan and clean model, plus
 * the listener interfaces those operations report through. The instance is created eagerly with
 * the class, and the private constructor leaves getInstance as the only way to reach it.
 */
package com.tormerio.boost;

import com.tormerio.boost.model.AccessibilityClearCache;
import com.tormerio.boost.model.AccessibilityForceStop;
import com.tormerio.boost.model.FileClean;
import com.tormerio.boost.model.FileScan;
import com.tormerio.boost.model.JunkClean;
import com.tormerio.boost.model.JunkScan;
import com.tormerio.boost.model.MemoryClean;
import com.tormerio.boost.model.MemoryScan;

import java.util.List;

public class HSBoostManager {
    private static final HSBoostManager instance = new HSBoostManager();

    public MemoryScan memoryScan = new MemoryScan();
    public MemoryClean memoryClean = new MemoryClean();
    public JunkClean junkClean = new JunkClean();
    public JunkScan junkScan = new JunkScan();
    public FileScan fileScan = new FileScan();
    public FileClean fileClean = new FileClean();
    public AccessibilityForceStop accessibilityForceStop = new AccessibilityForceStop();
    public AccessibilityClearCache accessibilityClearCache = new AccessibilityClearCache();

    /**
     * onProgressed reports the current and total counts with the item just handled; onCompleted
     * delivers all handled items and the total size cleaned.
     */
    public interface BoostListener<T> {
        void onProgressed(int currentProgress, int totalProgress, T successItem);
        void onCompleted(List<T> AllSuccessItems, long cleanedSize);
    }

    public interface AccessibilityProcessListener {
        void onProgressed(int currentProgress, int totalProgress, String packageUrl);
        void onCompleted();

        void onFailed(String processUrl);
    }

    private HSBoostManager() {
    }

    /**
     * Static, so calling setEnableProcessLog on the singleton changes the flag for every reader of
     * the class.
     */
    public static boolean enableProcessLog = false;

    public boolean isEnableProcessLog() {
        return enableProcessLog;
    }

    public void setEnableProcessLog(boolean enableProcessLog) {
        HSBoostManager.enableProcessLog = enableProcessLog;
    }

    public static HSBoostManager getInstance() {
        return instance;
    }

}
