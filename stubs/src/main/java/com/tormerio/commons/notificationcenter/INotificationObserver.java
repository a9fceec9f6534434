// Stand-in for the app framework's notification observer, which can't be had.
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

public interface INotificationObserver {
    void onReceive(String notificationName, HSBundle bundle);
}
