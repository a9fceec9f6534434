/*
 * Base for helpers that inspect one accessibility event from Settings and look up a node in its
 * tree. Subclasses implement process, whose result AccAction treats as success only when TRUE;
 * canProcess is a shared filter for that. Nodes are found by view ID or by text loaded from the
 * Settings app's own string resources, so the text matches the label Settings shows.
 */
package com.tormerio.boost.service.acc.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.utils.L;

import java.util.List;
import java.util.Locale;

@TargetApi(16)
public abstract class AccNodeProcessor {

    public abstract Boolean process(AccessibilityEvent event);

    protected abstract List<AccessibilityNodeInfo> getValidNodeList(AccessibilityEvent event);

    protected boolean canProcess(
            AccessibilityEvent event) {
        // True only on API 16 and up for an event from com.android.settings that has a source
        // node.
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }

        if (event == null) {
            return false;
        }

        if (TextUtils.isEmpty(event.getPackageName())) {
            return false;
        }

        if (!event.getPackageName().equals("com.android.settings")) {
            return false;
        }

        AccessibilityNodeInfo source = event.getSource();
        if (source == null) {
            return false;
        }
        // The source node was fetched only to test it, so it is recycled at once.
        source.recycle();
        return true;
    }

    @TargetApi(18)
    protected AccessibilityNodeInfo getAccessibilityNodeByViewIDFromList(AccessibilityNodeInfo accessibilityNodeInfo, String viewID, int index) {
        // Returns the node at index among matches for the view ID, or null below API 18, for a
        // null root or empty ID, or when there are too few matches; index 1 needs at least two.
        if (Build.VERSION.SDK_INT < 18) {
            return null;
        }

        if (accessibilityNodeInfo == null || TextUtils.isEmpty(viewID)) {
            return null;
        }
        List<AccessibilityNodeInfo> nodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByViewId(viewID);

        if (nodeInfoList == null) {
            return null;
        }

        if (nodeInfoList.size() < index + 1) {
            return null;
        }

        return nodeInfoList.get(index);
    }

    protected AccessibilityNodeInfo getAccessibilityNodeInfoByViewID(AccessibilityNodeInfo accessibilityNodeInfo, String viewID) {

        // Same lookup fixed at the first match, but without the null checks on root and ID, so a
        // null root throws.
        if (Build.VERSION.SDK_INT < 18) {
            return null;
        }

        List<AccessibilityNodeInfo> accessibilityNodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByViewId(viewID);

        if (accessibilityNodeInfoList == null || accessibilityNodeInfoList.isEmpty()) {
            return null;
        }

        return accessibilityNodeInfoList.get(0);
    }

    /**
     * @param key  resource key
     */
    protected AccessibilityNodeInfo getAccessibilityNodeInfoByTextID(AccessibilityNodeInfo accessibilityNodeInfo, String key) {

        // Resolves key in the Settings resources to its label text; null if those resources cannot
        // be loaded or the key is unknown (identifier 0).
        Resources resources = getSettingResource();
        if (resources == null) {
            return null;
        }
        int resid = resources.getIdentifier(key, "string", "com.android.settings");
        if (resid == 0) {
            return null;
        }

        final String btnText = resources.getString(resid);
        // findAccessibilityNodeInfosByText matches contained text ignoring case, so results are
        // narrowed below to whole-text matches.
        List<AccessibilityNodeInfo> accessibilityNodeInfoList = accessibilityNodeInfo.findAccessibilityNodeInfosByText(btnText);

        if (accessibilityNodeInfoList == null || accessibilityNodeInfoList.isEmpty()) {
            return null;
        }

        // With an empty label the first match is returned; otherwise only a node whose whole text
        // equals the label ignoring case, so label "OK" matches "ok" but not "OK all".
        if (TextUtils.isEmpty(btnText)) {
            if (accessibilityNodeInfoList.size() >= 1) {
                return accessibilityNodeInfoList.get(0);
            }
        } else {
            for (AccessibilityNodeInfo nodeInfo : accessibilityNodeInfoList) {
                CharSequence text = nodeInfo.getText();
                if (!TextUtils.isEmpty(text) && text.toString().equalsIgnoreCase(btnText)) {
                    return nodeInfo;
                }
            }
        }
        return null;
    }

    protected Resources getSettingResource() {
        Resources resources = null;
        try {
            // CONTEXT_IGNORE_SECURITY allows creating a context for the Settings package; any
            // failure leaves resources null.
            Context context = HSApplication.getContext().createPackageContext("com.android.settings",
                    Context.CONTEXT_IGNORE_SECURITY);
            resources = context.getResources();
        } catch (Exception e) {

        }
        return resources;
    }

    protected boolean isHTC() {
        // Fixed English locale keeps the lower-casing independent of the device language.
        return Build.DEVICE.toLowerCase(Locale.ENGLISH).contains("htc");
    }

    protected void logInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo == null) {
            return;
        }
        // Depth-first, so children are logged before their parent.
        for (int i = 0; i < accessibilityNodeInfo.getChildCount(); i++) {
            AccessibilityNodeInfo nodeInfo = accessibilityNodeInfo.getChild(i);
            logInfo(nodeInfo);
        }
        L.l("accessibilityNodeInfo.getText():" + accessibilityNodeInfo.getText());
    }
}
