// Stand-in for the app framework's notification center, which can't be had: observers
// registered under a name are called when a notification of that name is sent.
package com.tormerio.commons.notificationcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSGlobalNotificationCenter {
    private static final Map<String, List<INotificationObserver>> observers = new HashMap<>();

    public static synchronized void addObserver(String name, INotificationObserver observer) {
        if (!observers.containsKey(name)) {
            observers.put(name, new ArrayList<INotificationObserver>());
        }
        observers.get(name).add(observer);
    }

    public static void sendNotification(String name) {
        List<INotificationObserver> list;
        synchronized (HSGlobalNotificationCenter.class) {
            list = observers.containsKey(name) ? new ArrayList<>(observers.get(name)) : new ArrayList<INotificationObserver>();
        }
        for (INotificationObserver observer : list) {
            observer.onReceive(name, null);
        }
    }
}
