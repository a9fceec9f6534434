package com.tormerio.boost;

import com.tormerio.boost.HSBoostApp;

interface IBoostAppListener {
    void onProgressed(int processedCount, int total, in HSBoostApp hsBoostApp);
    void onCompleted(in List<HSBoostApp> apps, long dataSize);
}
