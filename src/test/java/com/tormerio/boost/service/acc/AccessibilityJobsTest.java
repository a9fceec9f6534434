/*
 * Robolectric tests feed hand-built accessibility node trees to BoostAccessibilityService and the
 * older BoostAccKillService. They check that HSBoostManager's force-stop and clear-cache actions
 * click the right Settings views, report progress per package, and fail or time out as expected.
 * Each run opens an app's details screen, which the test reads back with openedPackage. The test
 * then answers with window-content-changed events and advances the main looper, so the action's
 * delayed steps fire. Recorder turns every callback into a string, so the order and content of a
 * run are checked in a single assertion.
 */
package com.tormerio.boost.service.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.boost.HSBoostManager;
import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.model.BaseAccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityJobsTest {
    private static final String SETTINGS = "com.android.settings";
    private static final String FORCE_STOP = "com.android.settings:id/force_stop_button";
    private static final String OK = "android:id/button1";
    /**
     * The test compares this failure message verbatim against what a run reports when another app
     * is in front instead of Settings.
     */
    private static final String LOCKED = "can't open setting,is locked?";

    /**
     * Events go straight to this instance's onAccessibilityEvent; no system dispatch is involved.
     */
    private final AccessibilityService service = Robolectric.setupService(BoostAccessibilityService.class);

    /**
     * Records a run's callbacks in order.
     */
    static class Recorder extends IAccessibilityListener.Stub implements HSBoostManager.AccessibilityProcessListener {
        /**
         * Recorder extends the binder stub and also implements the manager's listener, so it can
         * be passed wherever either type is taken. For example, a progress call becomes "1/2
         * com.example.a".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onProgressed(int currentProgress, int totalProgress, String packageUrl) {
            calls.add(currentProgress + "/" + totalProgress + " " + packageUrl);
        }

        @Override
        public void onCompleted() {
            calls.add("completed");
        }

        @Override
        public void onFailed(String processUrl) {
            calls.add("failed: " + processUrl);
        }
    }

    /**
     * Children are linked through the Robolectric shadow, because the platform's addChild takes
     * views, not nodes.
     */
    private static AccessibilityNodeInfo node(String viewId, String className, boolean enabled, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(viewId);
        node.setClassName(className);
        node.setEnabled(enabled);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    private static AccessibilityNodeInfo button(String viewId, boolean enabled) {
        return node(viewId, "android.widget.Button", enabled);
    }

    private static AccessibilityNodeInfo screen(AccessibilityNodeInfo... children) {
        return node(null, "android.widget.FrameLayout", true, children);
    }

    private static void send(AccessibilityService service, String packageName, AccessibilityNodeInfo root) {
        // The event's source is the given root, and its package name shows which app the service
        // sees in front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(packageName);
        shadowOf(event).setSourceNode(root);
        service.onAccessibilityEvent(event);
    }

    private static int clicks(AccessibilityNodeInfo node) {
        // Counts every action performed on the node through its shadow, not only clicks, so 1
        // means exactly one action.
        return shadowOf(node).getPerformedActions().size();
    }

    private static void idle(long millis) {
        // Advances the main looper clock and runs whatever comes due, so the actions' delays pass
        // only when a test calls this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The package whose details screen in Settings was opened last, or null when none was.
     */
    private static String openedPackage() {
        // Taking the intent removes it from the started queue, so each call sees the next start. A
        // URI such as package:com.example.a yields com.example.a.
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getData().getSchemeSpecificPart();
    }

    private static Recorder start(BaseAccessibilityAction action, String... packages) {
        Recorder recorder = new Recorder();
        action.addListener(recorder);
        action.start(new ArrayList<>(Arrays.asList(packages)));
        return recorder;
    }

    @Test
    public void forceStopOfTwoPackagesClicksForceStopAndOkOnEach() {
        Recorder recorder = start(HSBoostManager.getInstance().accessibilityForceStop, "com.example.a", "com.example.b");

        for (String packageName : Arrays.asList("com.example.a", "com.example.b")) {
            // A package's details screen must already be open before the test answers it. The
            // confirm dialog's OK arrives in a separate event after force stop.
            assertEquals(packageName, openedPackage());
            AccessibilityNodeInfo forceStop = button(FORCE_STOP, true);
            send(service, SETTINGS, screen(forceStop));
            AccessibilityNodeInfo ok = button(OK, true);
            send(service, SETTINGS, screen(ok));
            assertEquals(1, clicks(forceStop));
            assertEquals(1, clicks(ok));
            // Advances past the pause between packages so that the next package is opened.
            idle(600);
        }
        // Progress is reported once per package as index/total, followed by a single completion.
        assertEquals(Arrays.asList("1/2 com.example.a", "2/2 com.example.b", "completed"), recorder.calls);
    }

    @Test
    public void onlyALockedSettingsScreenEndsTheWholeRun() {
        BaseAccessibilityAction forceStop = HSBoostManager.getInstance().accessibilityForceStop;
        // An empty package list fails straight away, before any looper time passes.
        assertEquals(Arrays.asList("failed: pkgList is empty"), start(forceStop).calls);

        Recorder goesOn = start(forceStop, "com.example.a", "com.example.b");
        assertEquals("com.example.a", openedPackage());
        AccessibilityNodeInfo disabled = button(FORCE_STOP, false);
        send(service, SETTINGS, screen(disabled));
        // A disabled force stop button is not clicked, yet after 600 ms the run moves on to
        // package b.
        assertEquals(0, clicks(disabled));
        idle(600);
        assertEquals("com.example.b", openedPackage());
        // A Settings screen without the button does not fail the run. After 1000 ms and then 600
        // ms, both packages still count as done.
        send(service, SETTINGS, screen());
        idle(1000);
        idle(600);
        assertEquals(Arrays.asList("1/2 com.example.a", "2/2 com.example.b", "completed"), goesOn.calls);

        Recorder locked = start(forceStop, "com.example.a", "com.example.b");
        assertEquals("com.example.a", openedPackage());
        // A screen from another package where Settings was expected fails the whole run after 5000
        // ms, and package b is never opened.
        send(service, "com.android.launcher", screen());
        idle(5000);
        idle(600);
        assertEquals(Arrays.asList("failed: " + LOCKED), locked.calls);
        // No further screen was started after the failure.
        assertNull(openedPackage());
    }

    @Test
    public void clearCacheOpensStorageAndClicksClearCache() {
        Recorder recorder = start(HSBoostManager.getInstance().accessibilityClearCache, "com.example.a");
        assertEquals("com.example.a", openedPackage());

        AccessibilityNodeInfo notifications = node(null, "android.widget.LinearLayout", true,
                node("android:id/title", "android.widget.TextView", true));
        AccessibilityNodeInfo storage = node(null, "android.widget.LinearLayout", true,
                node("android:id/title", "android.widget.TextView", true));
        // The two rows are built identically and have no text. Only their order tells them apart,
        // and the second one must be the one clicked, not its title child.
        send(service, SETTINGS, screen(notifications, storage));
        assertEquals(0, clicks(notifications));
        assertEquals(1, clicks(storage));

        AccessibilityNodeInfo clearStorage = button("com.android.settings:id/button", true);
        AccessibilityNodeInfo clearCache = button("com.android.settings:id/button", true);
        // Both buttons share one id, and again only the second is clicked.
        send(service, SETTINGS, screen(clearStorage, clearCache));
        assertEquals(0, clicks(clearStorage));
        assertEquals(1, clicks(clearCache));
        idle(600);
        assertEquals(Arrays.asList("1/1 com.example.a", "completed"), recorder.calls);
    }

    @Test
    public void theOlderServiceForceStopsOneAppOnce() {
        Recorder settings = new Recorder();
        // A package under the Settings name completes at once, with no screen opened for it.
        BoostAccKillService.launchForceStopApp("com.android.settings.extra", settings);
        assertEquals(Arrays.asList("completed"), settings.calls);
        assertNull(openedPackage());

        AccessibilityService killService = Robolectric.setupService(BoostAccKillService.class);
        Recorder once = new Recorder();
        BoostAccKillService.launchForceStopApp("com.example.a", once);
        assertEquals("com.example.a", openedPackage());
        // Usage access is granted here: each event outside Settings restarts one 11 s failure.
        send(killService, "com.android.launcher", screen());
        idle(5000);
        send(killService, "com.android.launcher", screen());
        AccessibilityNodeInfo forceStop = button(FORCE_STOP, true);
        // The second OK finds the run already finished: force stop is clicked once and completion
        // is reported once.
        send(killService, SETTINGS, screen(forceStop));
        send(killService, SETTINGS, screen(button(OK, true)));
        send(killService, SETTINGS, screen(button(OK, true)));
        assertEquals(1, clicks(forceStop));
        assertEquals(Arrays.asList("completed"), once.calls);

        Recorder timedOut = new Recorder();
        BoostAccKillService.launchForceStopApp("com.example.b", timedOut);
        // Nothing is reported at 21,999 ms, and the timeout failure arrives exactly one
        // millisecond later.
        idle(21999);
        assertEquals(0, timedOut.calls.size());
        idle(1);
        assertEquals(Arrays.asList("failed: Time out"), timedOut.calls);
    }
}
