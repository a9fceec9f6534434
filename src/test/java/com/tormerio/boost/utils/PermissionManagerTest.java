/*
 * Robolectric tests check PermissionManager's static checks for accessibility, usage access and
 * overlay drawing. They also check its request flows, which open a Settings screen and then poll
 * on the main looper until the grant shows up. Each test sets system state through Robolectric
 * shadows: AccessibilityManager, the enabled-services secure setting, AppOpsManager, the package
 * manager and ShadowSettings. The tests then idle the looper so the polls run. Since
 * PermissionManager is a singleton, a request made after a grant is checked to do nothing.
 */
package com.tormerio.boost.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.tormerio.boost.service.acc.BoostAccKillService;
import com.tormerio.boost.service.acc.BoostAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Both values are flattened component names, package/class, as the enabled-services setting
     * lists them. They share a class name, so only the package tells them apart.
     */
    private final String otherService = "com.example.other/" + BoostAccessibilityService.class.getName();
    private final String ownService = application.getPackageName() + "/" + BoostAccessibilityService.class.getName();

    /**
     * Builds a ResolveInfo whose only content is a package name, so the check can match an enabled
     * service only by package.
     */
    private static AccessibilityServiceInfo serviceOf(String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = packageName;
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        serviceInfo.setResolveInfo(resolveInfo);
        return serviceInfo;
    }

    private void enabledServices(String setting) {
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, setting);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void usageStatsMode(int mode) {
        // Sets the usage-stats op for this app's uid and package.
        shadowOf(application.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), mode);
    }

    @Test
    public void accessibilityIsGrantedOnlyForThisAppsService() {
        assertFalse(PermissionManager.isAccessibilityGranted());

        AccessibilityManager accessibilityManager = application.getSystemService(AccessibilityManager.class);
        shadowOf(accessibilityManager).setEnabledAccessibilityServiceList(Arrays.asList(serviceOf("com.example.other")));
        assertFalse(PermissionManager.isAccessibilityGranted());
        shadowOf(accessibilityManager).setEnabledAccessibilityServiceList(
                Arrays.asList(serviceOf("com.example.other"), serviceOf(application.getPackageName())));
        assertTrue(PermissionManager.isAccessibilityGranted());
        // Empties the list so that the checks below depend only on the secure setting.
        shadowOf(accessibilityManager).setEnabledAccessibilityServiceList(Collections.<AccessibilityServiceInfo>emptyList());

        // This app's own package paired with the other service class is not granted, so entries
        // are matched on class as well as package.
        enabledServices(otherService + ":" + application.getPackageName() + "/" + BoostAccKillService.class.getName());
        assertFalse(PermissionManager.isAccessibilityGranted());
        // The empty entry between the doubled colons is passed over, and this app's service is
        // still found.
        enabledServices(otherService + "::" + ownService);
        assertTrue(PermissionManager.isAccessibilityGranted());
    }

    @Test
    public void enablingAccessibilityPollsUntilGrantedThenRunsTheActionOnce() {
        final int[] runs = {0};
        PermissionManager.getInstance().enableAccessibiltyPermission(() -> runs[0]++);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        idle(5000);
        // Five seconds of polling without a grant do not run the action.
        assertEquals(0, runs[0]);

        enabledServices(ownService);
        idle(1000);
        // The action runs within a second of the grant. A further ten seconds do not run it again,
        // so polling ends after success.
        assertEquals(1, runs[0]);
        idle(10000);
        assertEquals(1, runs[0]);

        PermissionManager.getInstance().enableAccessibiltyPermission(() -> runs[0]++);
        // Once access is granted, a new request neither opens Settings nor runs its action.
        assertNull(shadowOf(application).getNextStartedActivity());
        idle(10000);
        assertEquals(1, runs[0]);
    }

    @Test
    public void usageAccessFollowsAppOpsAndBringsTheAppBackOnceGranted() {
        // The check reports granted while no activity handles the usage-access action and no mode
        // has been set.
        assertTrue(PermissionManager.isUsageAccessGranted());

        ResolveInfo usageScreen = new ResolveInfo();
        usageScreen.activityInfo = new ActivityInfo();
        usageScreen.activityInfo.packageName = "com.android.settings";
        usageScreen.activityInfo.name = "com.android.settings.UsageAccessSettings";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), usageScreen);
        usageStatsMode(AppOpsManager.MODE_DEFAULT);
        assertFalse(PermissionManager.isUsageAccessGranted());

        // The embedding app's launch activity, as its manifest would declare it.
        ComponentName launcher = new ComponentName(application.getPackageName(), "com.example.host.MainActivity");
        // Registers a MAIN/LAUNCHER activity in this app's package, so the app can be brought back
        // to the front once access is granted.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, launcherFilter);

        PermissionManager.getInstance().enableUsageAccessPermission();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
        idle(3000);
        // Three seconds without a grant start nothing.
        assertNull(shadowOf(application).getNextStartedActivity());

        usageStatsMode(AppOpsManager.MODE_ALLOWED);
        idle(1000);
        Intent front = shadowOf(application).getNextStartedActivity();
        assertEquals(launcher, front.getComponent());
        // Within a second of the grant, the launch activity is started with the brought-to-front
        // flag.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
    }

    @Test
    public void overlayPermissionFollowsTheSystem() {
        // ShadowSettings decides what the overlay check sees.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionManager.isCanDrawOverlays());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PermissionManager.isCanDrawOverlays());
    }
}
