/*
 * Adds package white and black lists to a boost; the start methods copy the given lists into its
 * own before starting in process or through the service.
 */
package com.tormerio.boost.model;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWhiteBlackListBoost<T> extends BaseBoost<T> {

    protected List<String> whiteList = new ArrayList<>();
    protected List<String> blackList = new ArrayList<>();

    public void start (List<String> whiteList, List<String> blackList) {
        setWhiteList(whiteList);
        setBlackList(blackList);
        start();
    }

    public void startInMultiProcess(List<String> whiteList, List<String> blackList) {
        setWhiteList(whiteList);
        setBlackList(blackList);
        startInMultiProcess();
    }

    public void setWhiteList (final List<String> packageList) {
        // Null or empty input keeps the current list, so these setters cannot clear it; an empty
        // list after ["a"] leaves ["a"].
        if (packageList != null && packageList.size() > 0) {
            whiteList.clear();
            whiteList.addAll(packageList);
        }
    }

    public void setBlackList (final List<String> packageList) {
        if (packageList != null && packageList.size() > 0) {
            blackList.clear();
            blackList.addAll(packageList);
        }
    }

}
