/*
 * Finds and clicks the force-stop button for an accessibility event. getValidNodeList tries a
 * chain of lookups (a view id on API 18 and up, then three text ids in turn) and stops at the
 * first hit, so it returns at most one node. process clicks that node when it is an enabled
 * Button. process returns false for events canProcess rejects, true when the button is present but
 * disabled, and null otherwise, including after a successful click.
 */
package com.tormerio.boost.service.acc.forcestop;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.boost.service.acc.base.AccNodeProcessor;
import com.tormerio.boost.utils.L;

import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class ForceStopProcessor extends AccNodeProcessor {

    @Override
    public Boolean process(AccessibilityEvent mCurrentEvent) {
        if (!canProcess(mCurrentEvent)) {
            return false;
        }

        try {
            List<AccessibilityNodeInfo> eventNodes = getValidNodeList(mCurrentEvent);
            if (eventNodes == null || eventNodes.isEmpty()) {
                return null;
            }

            for (int i = 0; i < eventNodes.size(); i++) {
                AccessibilityNodeInfo node = eventNodes.get(i);
                // For the first Button, an enabled one is clicked and the loop breaks to the final
                // null, while a disabled one returns true at once. Nodes of other classes are
                // recycled and skipped.
                if (node.getClassName().equals("android.widget.Button")) {
                    if (node.isEnabled()) {
                        L.l("stop_nodes performAction " + node.getText());
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        node.recycle();
                        break;
                    } else {
                        L.l("ForceStop not available! isEnabled:" + node.isEnabled());
                        node.recycle();
                        return true;
                    }
                }
                node.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected List<AccessibilityNodeInfo> getValidNodeList(AccessibilityEvent mCurrentEvent) {
        List<AccessibilityNodeInfo> validNodeList = new ArrayList<>();

        if (!canProcess(mCurrentEvent)) {
            return validNodeList;
        }

        AccessibilityNodeInfo eventSource = mCurrentEvent.getSource();
        // View-id searches need API 18, so older systems go straight to the text-id fallbacks.
        if (Build.VERSION.SDK_INT >= 18) {
            //android4.3 use this id
            // This only logs whether the id matched; the node actually used comes from the lookup
            // below.
            List<AccessibilityNodeInfo> stop_nodes = eventSource.findAccessibilityNodeInfosByViewId("com.android.settings:id/force_stop_button");
            if (stop_nodes != null && !stop_nodes.isEmpty()) {
                L.l("found stop node from id:force_stop_button");
                for (AccessibilityNodeInfo stopNode : stop_nodes) {
                    stopNode.recycle();
                }
            }

            // This helper call supplies the node that is kept, using the same id as the
            // logging-only search above.
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByViewID(eventSource, "com.android.settings:id/force_stop_button");

            if (nodeInfo != null) {
                L.l("found stop node from id:force_stop_button");
                validNodeList.add(nodeInfo);
            }
        }

        // Each fallback runs only while the list is still empty, so the order sets priority:
        // force_stop, then common_force_stop, then finish_application.
        if (validNodeList.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByTextID(eventSource, "force_stop");

            if (nodeInfo != null) {
                L.l("found stop node from id:force_stop");
                validNodeList.add(nodeInfo);
            }
        }

        if (validNodeList.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByTextID(eventSource, "common_force_stop");
            if (nodeInfo != null) {
                L.l("found stop node from id:common_force_stop");
                validNodeList.add(nodeInfo);
            }
        }

        if (validNodeList.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByTextID(eventSource, "finish_application");
            if (nodeInfo != null) {
                L.l("found stop node from id:finish_application");
                validNodeList.add(nodeInfo);
            }
        }

        // Only the source is recycled here; the returned node is recycled by process.
        eventSource.recycle();
        return validNodeList;
    }
}
