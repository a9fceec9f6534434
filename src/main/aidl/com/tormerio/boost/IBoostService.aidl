package com.tormerio.boost;

import com.tormerio.boost.HSBoostApp;
import com.tormerio.boost.IAccessibilityListener;
import com.tormerio.boost.IBoostAppListener;
import com.tormerio.boost.IBoostFileListener;

interface IBoostService {
    void deepScanFile(String scanPath, int scanDepth, in List<String> extensions, IBoostFileListener boostListener);
    void cancelDeepScanFile();
    void deepCleanFile(in List<String> filePathList, IBoostFileListener boostListener);
    void cancelDeepCleanFile();

    void setMemoryWhiteList(in List<String> packageList);
    void setMemoryBlackList(in List<String> packageList);
    void deepScanMemory(IBoostAppListener boostListener);
    void cancelDeepScanMemory();
    void deepCleanMemory(in List<HSBoostApp> apps, IBoostAppListener boostListener);
    void cancelDeepCleanMemory();

    void setJunkWhiteList(in List<String> packageList);
    void setJunkBlackList(in List<String> packageList);
    void deepScanJunk(IBoostAppListener boostListener);
    void cancelDeepScanJunk();
    void deepCleanJunk(in List<HSBoostApp> apps, IBoostAppListener boostListener);
    void cancelDeepCleanJunk();

    void launchForceStopApps(in List<String> pkgList, IAccessibilityListener iAccessibilityListener);
    void cancelForceStopApps();
    void launchClearCache(in List<String> pkgList, IAccessibilityListener iAccessibilityListener);
    void cancelClearCache();

    void setBinder(IBinder client);
}
