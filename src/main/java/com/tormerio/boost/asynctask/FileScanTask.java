/*
 * Walks a directory tree from scanPath down to scanDepth levels, collecting files whose names end
 * with one of the given extensions. Each match is published as progress as soon as it is found.
 */
package com.tormerio.boost.asynctask;

import com.tormerio.boost.HSBoostFile;
import com.tormerio.boost.asynctask.common.AsyncProgress;
import com.tormerio.boost.asynctask.common.BaseFileAsyncTask;
import com.tormerio.boost.asynctask.common.MBAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScanTask extends BaseFileAsyncTask {
    int count = 0;
    List<HSBoostFile> result_files = new ArrayList<>();

    public FileScanTask(String scanPath, int scanDepth, List<String> extensions, MBAsyncTask.OnProcessedListener<HSBoostFile> actionListener) {
        super(scanPath, scanDepth, extensions, actionListener);
    }

	@Override
	protected List<HSBoostFile> doInBackground(Void... params) {
        result_files = new ArrayList<>();
		try {
			File path = new File(scanPath);
			getAllFiles(path, scanDepth, extensions);
		}catch(Exception e){
        }

		return result_files;
	}

	/**
	 * level counts the directory levels still allowed below root. With depth 1, files in root and
	 * in its direct subdirectories are checked, but deeper directories are skipped.
	 */
	private void getAllFiles(File root, int level, List<String> extList){
		if (isCancelled()) {
			return;
		}
		
	    File[] files = root.listFiles();
	    if (files == null){
	    	return;
	    }
	    for (File f : files){
	    	if (f.isDirectory()){
	    		if( level > 0)
	    		getAllFiles(f, level - 1 ,extList);
	    	}else{
	    		for (String ext : extList){
	    	    	// Extensions are given without the dot and matched against the lowercased
	    	    	// name, so "apk" matches "Game.APK"; a file matching two entries is added once
	    	    	// for each.
	    	    	if (f.getName().toLowerCase().endsWith("."+ext)){
	        			HSBoostFile hsBoostFile = new HSBoostFile(f);
	        			result_files.add(hsBoostFile);
                        // ++count is evaluated first, so both arguments carry the new count: the
                        // third match reports (3, 3).
                        AsyncProgress<HSBoostFile> asyncProgress = new AsyncProgress<>(++count, count, hsBoostFile);
                        publishProgress(asyncProgress);
	    	    	}
				}
	    	}
	    }
	}
}
