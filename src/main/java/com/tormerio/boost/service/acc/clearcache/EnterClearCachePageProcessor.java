/*
 * Opens the cache page from an app's details screen by clicking the parent of a title view.
 * getValidNodeList picks the android:id/title node at index 1, or at index 0 on HTC devices or
 * when index 1 is missing, and returns that title's parent. process clicks the first returned node
 * if it is enabled. Both methods stop below API 18, and process returns false for rejected events
 * or old systems and null otherwise, even after a click.
 */
package com.tormerio.boost.service.acc.clearcache;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.boost.service.acc.base.AccNodeProcessor;
import com.tormerio.boost.utils.L;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
public class EnterClearCachePageProcessor extends AccNodeProcessor {

    public EnterClearCachePageProcessor() {
    }

    @Override
    public Boolean process(AccessibilityEvent mCurrentEvent) {
        if (!canProcess(mCurrentEvent)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }

        try {
            List<AccessibilityNodeInfo> event_node = getValidNodeList(mCurrentEvent);
            if (event_node == null || event_node.isEmpty()) {
                return null;
            }

            for (int i = 0; i < event_node.size(); i++) {

                AccessibilityNodeInfo node = event_node.get(i);
                // Only the first node is handled. A disabled node is recycled without a click, and
                // the loop still ends.
                if (node.isEnabled()) {
                    L.l("enter cache UI ");
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                node.recycle();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @TargetApi(18)
    @Override
    protected List<AccessibilityNodeInfo> getValidNodeList(AccessibilityEvent mCurrentEvent) {
        List<AccessibilityNodeInfo> validNodeList = new ArrayList<>();

        if (!canProcess(mCurrentEvent)) {
            return validNodeList;
        }

        if (Build.VERSION.SDK_INT < 18) {
            return validNodeList;
        }

        AccessibilityNodeInfo eventSource = mCurrentEvent.getSource();
        AccessibilityNodeInfo nodeInfo = getAccessibilityNodeByViewIDFromList(eventSource, "android:id/title", 1);

        // HTC devices, or no title at index 1: use the first title
        if (nodeInfo == null || isHTC()) {
            nodeInfo = getAccessibilityNodeByViewIDFromList(eventSource, "android:id/title", 0);
        }

        if (nodeInfo != null) {
            // The title's parent, not the title, is handed to process to be clicked. The title
            // node is recycled here once its parent has been obtained.
            AccessibilityNodeInfo parentInfo = nodeInfo.getParent();
            if (parentInfo != null) {
                validNodeList.add(parentInfo);
            }
            nodeInfo.recycle();
        }

        eventSource.recycle();
        return validNodeList;
    }

}
