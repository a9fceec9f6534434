/*
 * Lists the force-stop steps in order: a processor that clicks the app's force-stop button, then
 * one that clicks the OK button of the dialog that follows.
 */
package com.tormerio.boost.service.acc.forcestop;

import com.tormerio.boost.service.acc.base.AccAction;
import com.tormerio.boost.service.acc.base.AccNodeProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Force stop操作流程如下：
 * <p>
 * <h3>Force stop操作流程：</h3>
 * <li>点击force stop按钮</li>
 * <li>点击确定按钮</li>
 */
public class ForceStopAction extends AccAction {

    @Override
    public List<AccNodeProcessor> getAccessibilityNodeProcessor() {
        // Fresh processors are made on each call.
        List<AccNodeProcessor> accNodeProcessorList = new ArrayList<AccNodeProcessor>();
        //点击force stop按钮
        accNodeProcessorList.add(new ForceStopProcessor());
        //点击确定按钮
        accNodeProcessorList.add(new OkAlertProcessor());

        return accNodeProcessorList;
    }

}
