package com.tormerio.boost;

interface IAccessibilityListener {
    void onFailed(String failedMsg);
    void onProgressed(int processedCount, int total, String pkgName);
    void onCompleted();
}
