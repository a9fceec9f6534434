// Stand-in for the device's per-process memory, which the host lacks (Robolectric's own
// getProcessMemoryInfo returns null): one Debug.MemoryInfo per pid, carrying the PSS set for it.
package com.tormerio.boost.shadows;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {
    private static final Map<Integer, Integer> pssKbByPid = new HashMap<>();

    public static void setTotalPss(int pid, int pssKb) {
        pssKbByPid.put(pid, pssKb);
    }

    @Resetter
    public static void reset() {
        pssKbByPid.clear();
        ShadowActivityManager.reset();
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] memoryInfos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            memoryInfos[i] = new Debug.MemoryInfo();
            Integer pssKb = pssKbByPid.get(pids[i]);
            // Only otherPss is filled in, and a pid never set gets 0, whereas a device reports
            // measured PSS split across several fields.
            memoryInfos[i].otherPss = pssKb == null ? 0 : pssKb;
        }
        return memoryInfos;
    }
}
