/*
 * Confirms the dialog shown after force stop by clicking its OK button. On API 18 and up,
 * getValidNodeList looks for the standard positive button id android:id/button1 and then an HTC
 * counterpart; on any system it finally tries the text id dlg_ok. It returns at most one node.
 * process clicks that node if it is enabled and returns true. It returns false for events
 * canProcess rejects, and null when nothing was found, the node is disabled, or an exception
 * occurs.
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
public class OkAlertProcessor extends AccNodeProcessor {

    @Override
    public Boolean process(AccessibilityEvent mCurrentEvent) {
        if (!canProcess(mCurrentEvent)) {
            return false;
        }

        try {
            List<AccessibilityNodeInfo> ok_nodes = getValidNodeList(mCurrentEvent);
            if (ok_nodes == null || ok_nodes.isEmpty()) {
                return null;
            }

            for (int i = 0; i < ok_nodes.size(); i++) {
                AccessibilityNodeInfo node = ok_nodes.get(i);
                // Only the first node is examined; a disabled node is logged, recycled and the
                // loop is left, so the result is null.
                if (node.isEnabled()) {
                    L.l("ok_nodes performAction " + node.getText());
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    node.recycle();
                    return true;
                } else {
                    L.l("ok_nodes is inValid" + node.getText());
                }
                node.recycle();
                break;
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

        // Both view-id lookups need API 18, so earlier systems rely on the dlg_ok text id alone.
        if (Build.VERSION.SDK_INT >= 18) {
            //android4.3
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByViewID(eventSource, "android:id/button1");
            if (nodeInfo != null) {
                L.l("--- found ok node from id:android:id/button1");
                validNodeList.add(nodeInfo);
            } else {
                //htc
                nodeInfo = getAccessibilityNodeInfoByViewID(eventSource, "com.htc:id/button1");
                if (nodeInfo != null) {
                    L.l("--- found ok node from id:com.htc:id/button1");
                    validNodeList.add(nodeInfo);
                }
            }
        }

        // The text-id fallback is tried only when neither view id matched, which keeps the list to
        // one node.
        if (validNodeList.isEmpty()) {
            AccessibilityNodeInfo nodeInfo = getAccessibilityNodeInfoByTextID(eventSource, "dlg_ok");
            if (nodeInfo != null) {
                L.l("--- found ok node from id:dlg_ok");
                validNodeList.add(nodeInfo);
            }
        }

        eventSource.recycle();
        return validNodeList;
    }
}
