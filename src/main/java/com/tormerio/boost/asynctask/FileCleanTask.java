/*
 * Deletes a given list of paths on the background thread. It publishes progress after each
 * successful deletion and returns one entry per deleted file.
 */
package com.tormerio.boost.asynctask;

import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.BaseFileAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCleanTask extends BaseFileAsyncTask {

    List<HSBoostFile> result_files = new ArrayList<>();
    List<String> filePathList;

    public FileCleanTask(List<String> filePathList, MBAsyncTask.OnProcessedListener<HSBoostFile> actionListener) {
        super(actionListener);
        this.filePathList = filePathList;
    }

	@Override
	protected List<HSBoostFile> doInBackground(Void... params) {
        // Reset on each run so results from an earlier run are not returned again.
        result_files = new ArrayList<>();
        try {
            int count = 0;
            int total = filePathList.size();
            // Paths that do not exist or cannot be deleted are skipped and do not advance the
            // counter. The last reported count can therefore be lower than total.
            for(String filePath: filePathList) {
                File cleanFile = new File(filePath);
                if(cleanFile.exists() && cleanFile.delete()) {
                    // Built with the no-argument constructor, so the entry holds no path or size;
                    // only the number of entries reflects what was removed.
                    HSBoostFile hsBoostFile = new HSBoostFile();
                    result_files.add(hsBoostFile);
                    AsyncProgress<HSBoostFile> asyncProgress = new AsyncProgress<>(++count, total, hsBoostFile);
                    publishProgress(asyncProgress);
                }
            }
        }catch (Exception e) {
        }

    // Any exception, including one from a null path list, ends the loop, and the entries gathered
    // so far are returned.
    return result_files;
}

}
