package com.tormerio.boost;

import com.tormerio.boost.HSBoostFile;

interface IBoostFileListener {
    void onProgressed(int processedCount, int total, in HSBoostFile hsBoostFile);
    void onCompleted(in List<HSBoostFile> files, long dataSize);
}
