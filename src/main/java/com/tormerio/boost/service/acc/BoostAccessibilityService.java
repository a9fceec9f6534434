/*
 * Forwards every accessibility event to whichever AccAction was last installed through the static
 * setAccAction, so one running service serves any action; with none set, events are dropped.
 * Events arrive at most every 100 ms per type, and any exception thrown by the action is logged
 * and swallowed.
 */
package com.tormerio.boost.service.acc;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import com.tormerio.boost.service.acc.base.AccAction;
import com.tormerio.boost.utils.L;

public class BoostAccessibilityService extends AccessibilityService {
    
    private static final long EVENT_NOTIFICATION_TIMEOUT_MILLIS = 100;
    /**
     * Static so callers without a reference to the service instance can install or replace the
     * action; null means events are ignored.
     */
    private static AccAction curAccAction;
    
    public static void setAccAction(AccAction accAction) {
        curAccAction = accAction;
    }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (curAccAction != null) {
                curAccAction.processEvent(event);
            }
        }
        catch (Exception e) {
            L.l("err:" + e.getMessage());
        }
    }
    
    @Override
    public void onInterrupt() {
        L.line("onInterrupt:");
    }
    
    @Override
    protected void onServiceConnected() {
        L.l("MBAccKillService onServiceConnected");
        setServiceInfo();
    }
    
    private void setServiceInfo() {
        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = EVENT_NOTIFICATION_TIMEOUT_MILLIS;
        setServiceInfo(info);
    }
    
}
