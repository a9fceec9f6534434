/*
 * Builds the ordered steps for clearing an app's cache. The first processor opens the cache page
 * from the app's details screen, and the second clicks the clear-cache button.
 */
package com.tormerio.boost.service.acc.clearcache;

import com.tormerio.boost.service.acc.base.AccAction;
import com.tormerio.boost.service.acc.base.AccNodeProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Clear cache操作流程如下：
 * <p>
 * <h3>Clear cache操作流程：</h3>
 * <li>进入详情</li>
 * <li>点击Clear cache</li>
 */
public class ClearCacheAction extends AccAction {

    @Override
    public List<AccNodeProcessor> getAccessibilityNodeProcessor() {
        // A new list with new processor instances is built on each call, so callers never share
        // processors.
        List<AccNodeProcessor> accNodeProcessorList = new ArrayList<AccNodeProcessor>();

        //进入详情
        accNodeProcessorList.add(new EnterClearCachePageProcessor());
        //点击Clear cache 按钮
        accNodeProcessorList.add(new ClearCacheProcessor());

        return accNodeProcessorList;
    }
}
