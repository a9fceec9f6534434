/*
 * Clicks the clear-cache button in an accessibility event's window. getValidNodeList finds at most
 * one candidate node, first by the text id clear_cache_btn_text and otherwise by the position of a
 * settings button, and process clicks it if it is an enabled Button. process returns false when
 * canProcess rejects the event, true after a click, and null in every other case, including
 * exceptions.
 */
package com.tormerio.boost.service.acc.clearcache;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.boost.service.acc.base.AccNodeProcessor;
import com.tormerio.boost.utils.L;

import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class ClearCacheProcessor extends AccNodeProcessor {

    @Override
    public Boolean process(AccessibilityEvent mCurrentEvent) {
        if (!canProcess(mCurrentEvent)) {
            return false;
        }

        try {
            // The list holds at most one node, and process recycles each node it visits.
            List<AccessibilityNodeInfo> eventNode = getValidNodeList(mCurrentEvent);
            if (eventNode == null || eventNode.isEmpty()) {
                return null;
            }

            for (int i = 0; i < eventNode.size(); i++) {

                AccessibilityNodeInfo node = eventNode.get(i);
                // Nodes that are not Buttons are recycled and skipped. The first Button ends the
                // loop either way, so a disabled one yields null rather than a later match.
                if (node.getClassName().equals("android.widget.Button")) {
                    if (node.isEnabled()) {
                        L.line("Clear Cache performAction " + node.getText());
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        node.recycle();
                        return true;
                    }
                    node.recycle();
                    break;
                }
                node.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(16)
    @Override
    protected List<AccessibilityNodeInfo> getValidNodeList(AccessibilityEvent mCurrentEvent) {
        List<AccessibilityNodeInfo> validNodeList = new ArrayList<>();

        if (!canProcess(mCurrentEvent)) {
            return validNodeList;
        }

        AccessibilityNodeInfo eventSource = mCurrentEvent.getSource();

        // The text-id lookup is tried first, and the positional fallback below runs only when it
        // finds nothing.
        AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByTextID(eventSource, "clear_cache_btn_text");
        if (nodeInfo != null) {
            L.l("found clear chache node from id:clear_cache_btn_text");
            validNodeList.add(nodeInfo);
        } else {
            //HTC or other
            if (isHTC()) {
                //HTC device, index is 2
                nodeInfo = getAccessibilityNodeByViewIDFromList(eventSource, "com.android.settings:id/button", 2);
            } else {
                //Other device, index is 1
                nodeInfo = getAccessibilityNodeByViewIDFromList(eventSource, "com.android.settings:id/button", 1);
            }

            if (nodeInfo != null) {
                L.l("found stop node from id:com.android.settings:id/button");
                validNodeList.add(nodeInfo);
            }
        }

        // Only the event source is recycled here; the returned node is recycled later by process.
        eventSource.recycle();
        return validNodeList;
    }
}
