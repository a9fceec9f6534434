/*
 * Checks and requests the accessibility, usage-access and overlay permissions the app relies on.
 * The static checks read system services and secure settings directly. The two enable methods on
 * the singleton open the matching settings screen and poll until the permission appears. Both
 * enable methods share checkSettingTimer and cancelSettingTimer: each call cancels whatever was
 * left pending, starts a polling timer, and starts a second timer that cancels the poll after
 * 120000 ms. On success the poll runs a caller's callback or brings the app's launch activity to
 * the front.
 */
package com.tormerio.boost.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.service.acc.BoostAccessibilityService;
import com.tormerio.commons.utils.HSLog;

import java.util.List;

public class PermissionManager {

    /**
     * Obtained once in the constructor and used only to register the state listener;
     * isAccessibilityGranted fetches its own manager.
     */
    private AccessibilityManager accessibilityManager;

    /**
     * Polling timer of the current enable request. It is cleared by the poll on success, by the
     * cancel timer, or by the next enable call.
     */
    private AsyncTimer checkSettingTimer;
    /**
     * Timer that ends polling after the give-up delay. It is cancelled when a new request starts
     * and by the accessibility poll on success.
     */
    private AsyncTimer cancelSettingTimer;

    /**
     * Passed to the polling timer as its first argument, and doubled (2000 ms) as its last.
     */
    private static final int PERMISSION_CHECK_PERIOD = 1000;
    /**
     * Delay before cancelSettingTimer stops polling: 120000 ms, or two minutes, after the settings
     * screen opens.
     */
    private static final int PERMISSION_CHECK_DELAY_MILLISECOND = 120000;

    private static PermissionManager instance;

    /**
     * Lazily creates the single instance. The method is synchronized on the class, so concurrent
     * first calls build only one instance.
     */
    synchronized public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private PermissionManager() {
        accessibilityManager = (AccessibilityManager) HSApplication.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The listener only logs state changes; the granted status is still read by polling.
        registerAccessibilityStateChangeListener();
    }

    private void registerAccessibilityStateChangeListener() {
        //Register a listener for the enabled accessibility services state change.
        AccessibilityManagerCompat.addAccessibilityStateChangeListener(accessibilityManager, new AccessibilityManagerCompat.AccessibilityStateChangeListenerCompat() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                HSLog.d("onAccessibilityStateChanged:" + enabled);
            }
        });
    }

    /**
     * When accessibility is already granted, this only cancels old timers, and runAfter is not
     * run.
     */
    public void enableAccessibiltyPermission(final Runnable runAfter) {
        if (checkSettingTimer != null) {
            checkSettingTimer.cancel();
            checkSettingTimer = null;
        }

        if (cancelSettingTimer != null) {
            cancelSettingTimer.cancel();
            cancelSettingTimer = null;
        }

        if (isAccessibilityGranted()) {
            return;
        }

        // NEW_TASK is needed because the activity is started from the application context.
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        HSApplication.getContext().startActivity(intent);

        checkSettingTimer = AsyncTimer.schedule(PERMISSION_CHECK_PERIOD, new Runnable() {
            @Override
            public void run() {
                HSLog.d("checkSettingTimer running :" + isAccessibilityGranted());
                // Once access is granted, both timers are stopped before runAfter, so neither
                // fires again after success. With no runAfter, the app is brought to the front
                // instead.
                if (isAccessibilityGranted()) {
                    HSLog.d("checkSettingTimer " + checkSettingTimer);
                    if (checkSettingTimer != null) {
                        checkSettingTimer.cancel();
                        checkSettingTimer = null;
                    }

                    if (cancelSettingTimer != null) {
                        cancelSettingTimer.cancel();
                        cancelSettingTimer = null;
                    }

                    if (runAfter != null) {
                        runAfter.run();
                    } else {
                        broughtAppToFront();
                    }
                }
            }
        }, PERMISSION_CHECK_PERIOD * 2);

        cancelSettingTimer = AsyncTimer.runAsync(new Runnable() {
            @Override
            public void run() {
                // After 120000 ms the poll is stopped even if permission was never granted, so a
                // later grant triggers no callback.
                if (checkSettingTimer != null) {
                    checkSettingTimer.cancel();
                    checkSettingTimer = null;
                }
            }
        }, PERMISSION_CHECK_DELAY_MILLISECOND);
    }

    /**
     * Starts the app's own launch intent with NEW_TASK and BROUGHT_TO_FRONT. NEW_TASK is required
     * when starting from the application context.
     */
    public static void broughtAppToFront() {
        Intent intent = HSApplication.getContext().getPackageManager().getLaunchIntentForPackage(HSApplication.getContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        HSApplication.getContext().startActivity(intent);
    }

    public static boolean isAccessibilityGranted() {
        boolean accessibilityEnabled = false;
        // On API 18 and up, an enabled service with generic feedback whose package equals this
        // app's package counts as granted, whatever its class.
        if (Build.VERSION.SDK_INT >= 18) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) HSApplication.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                List<AccessibilityServiceInfo> enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);

                if (enabledAccessibilityServiceList != null && !enabledAccessibilityServiceList.isEmpty()) {
                    for (AccessibilityServiceInfo accessibilityServiceInfo : enabledAccessibilityServiceList) {
                        if (accessibilityServiceInfo != null) {
                            ResolveInfo resolveInfo = accessibilityServiceInfo.getResolveInfo();
                            if (resolveInfo != null) {
                                ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                                if (serviceInfo != null && !TextUtils.isEmpty(serviceInfo.packageName) && HSApplication.getContext().getPackageName().equals(serviceInfo.packageName)) {
                                    accessibilityEnabled = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any miss above, including every system below API 18, falls back to parsing the secure
        // setting.
        if (!accessibilityEnabled) {
            accessibilityEnabled = isAccessibilityGrantedOtherWay();
        }
        HSLog.d("accessibilityEnabled:" + accessibilityEnabled);
        return accessibilityEnabled;
    }

    /**
     * Parses ENABLED_ACCESSIBILITY_SERVICES, a colon-separated list of flattened component names,
     * and requires a match on both this package and BoostAccessibilityService's class. For
     * example, an entry p/.S unflattens to class p.S, so shorthand entries still match. Blank or
     * unparsable entries are skipped, and an empty setting gives false.
     */
    private static boolean isAccessibilityGrantedOtherWay() {

        String settingValue = Settings.Secure.getString(HSApplication.getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (!TextUtils.isEmpty(settingValue)) {
            String packageName = HSApplication.getContext().getPackageName();
            String classNameThis = BoostAccessibilityService.class.getName();

            String[] colonTokens = settingValue.split(":");
            if (colonTokens != null && colonTokens.length > 0) {
                for (String componentNameString : colonTokens) {
                    if (!TextUtils.isEmpty(componentNameString)) {
                        ComponentName componentName = ComponentName.unflattenFromString(componentNameString);
                        if (componentName != null) {
                            String packageNameString = componentName.getPackageName();
                            String classNameString = componentName.getClassName();
                            if (packageName.equals(packageNameString) && classNameThis.equals(classNameString)) {
                                return true;
                            }
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Defaults to true: below API 23 no runtime overlay check is made, and an exception from the
     * check also leaves the result true.
     */
    public static boolean isCanDrawOverlays() {
        boolean canDraw = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                canDraw = Settings.canDrawOverlays(HSApplication.getContext());
            } catch (Exception e) {
            }
        }
        HSLog.d("isCanDrawOverlays:" + canDraw);
        return canDraw;
    }

    /**
     * Returns true below API 21, and true when no screen handles the usage-access settings intent.
     * Otherwise it returns whether AppOps reports MODE_ALLOWED for usage stats; an exception gives
     * false.
     */
    public static boolean isUsageAccessGranted() {
        //only check on Android 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = HSApplication.getContext().getPackageManager();

                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // no usage access settings screen on this system: treat as granted
                List<ResolveInfo> resultList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean granted = resultList.size() == 0;
                if (!granted) {
                    AppOpsManager appOpsManager = (AppOpsManager) HSApplication.getContext().getSystemService(Context.APP_OPS_SERVICE);
                    // checkOpNoThrow reports a mode instead of throwing; any mode other than
                    // MODE_ALLOWED, such as MODE_DEFAULT, counts as not granted.
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), HSApplication.getContext().getPackageName());

                    granted = mode == AppOpsManager.MODE_ALLOWED;
                }

                return granted;
            } catch (Exception e) {
                HSLog.d("exception:" + e.getMessage());
            }

        } else {
            //only check on Android 5.0 and above
            return true;
        }
        return false;
    }

    /**
     * Follows the same polling pattern as the accessibility request but takes no callback: success
     * always brings the app to the front, and the give-up timer is left to run.
     */
    public void enableUsageAccessPermission() {
        if (checkSettingTimer != null) {
            checkSettingTimer.cancel();
            checkSettingTimer = null;
        }

        if (cancelSettingTimer != null) {
            cancelSettingTimer.cancel();
            cancelSettingTimer = null;
        }

        // The comparison is strict, so API 21 itself opens nothing even though
        // isUsageAccessGranted checks from API 21; only API 22 and up reach the settings screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (!isUsageAccessGranted()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

                // Unlike the accessibility request, CLEAR_TOP is not added here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                HSApplication.getContext().startActivity(intent);

                checkSettingTimer = AsyncTimer.schedule(PERMISSION_CHECK_PERIOD, new Runnable() {
                    @Override
                    public void run() {
                        if (isUsageAccessGranted()) {
                            if (checkSettingTimer != null) {
                                checkSettingTimer.cancel();
                                checkSettingTimer = null;
                            }

                            broughtAppToFront();
                        }
                    }

                }, PERMISSION_CHECK_PERIOD * 2);

                // Stops the usage poll after 120000 ms whether or not access was granted.
                cancelSettingTimer = AsyncTimer.runAsync(new Runnable() {
                    @Override
                    public void run() {

                        if (checkSettingTimer != null) {
                            checkSettingTimer.cancel();
                            checkSettingTimer = null;
                        }
                    }

                }, PERMISSION_CHECK_DELAY_MILLISECOND);

            }
        }
    }

}
