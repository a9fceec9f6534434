// Stand-in for the window lookup by view id, which the host lacks (Robolectric's
// findAccessibilityNodeInfosByViewId finds nothing): it finds the node and its descendants with
// that view id.
package com.tormerio.boost.shadows;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

@Implements(AccessibilityNodeInfo.class)
public class ShadowViewIdAccessibilityNodeInfo extends ShadowAccessibilityNodeInfo {
    @RealObject
    private AccessibilityNodeInfo node;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(node, viewId, found);
        return found;
    }

    /**
     * Walks the tree through getChild, depth-first with each node before its children, whereas a
     * device answers this query through the window's connection.
     */
    private static void collect(AccessibilityNodeInfo node, String viewId, List<AccessibilityNodeInfo> found) {
        if (viewId.equals(node.getViewIdResourceName())) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), viewId, found);
        }
    }
}
