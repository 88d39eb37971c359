/*
 * Exercises Kiosk's device-owner lockdown under Robolectric, with DeviceOwnerPolicy shadowing
 * DevicePolicyManager and exposing fields such as keyguardDisabled, reboots, time and
 * wifiMacAddress. Each test sets up the policy state it needs, device owner or only active admin,
 * and calls a Kiosk method with the application context. It then checks user restrictions, global
 * settings, lock task state, requested permissions and persistent home activities.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import devicestub.DeviceOwnerPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceOwnerPolicy.class})
public class KioskTest {
    private Application app;
    private QtActivity activity;
    private DevicePolicyManager dpm;
    private DeviceOwnerPolicy policy;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        // Kiosk caches the policy manager, admin component, context and activity in statics, which
        // are cleared so owner state from one test cannot leak into the next.
        Statics.reset(Kiosk.class, "mDevicePolicyManager", "mAdminComponentName", "context", "activity");
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        Kiosk.setActivity(activity);
        dpm = app.getSystemService(DevicePolicyManager.class);
        policy = Shadow.extract(dpm);
        // The admin component that every policy call names; tests make it owner or active as
        // needed.
        admin = new ComponentName(app, MelvoRixDeviceAdminReceiver.class);
    }

    private List<ComponentName> homeActivities(List<IntentFilter> filters) {
        List<ComponentName> names = new ArrayList<>();
        // Fills both lists in step, so each filter belongs to the component at the same index.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, names, app.getPackageName());
        return names;
    }

    private int stayOn() {
        // -1 comes back only when the setting was never written.
        return Settings.Global.getInt(app.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, -1);
    }

    @Test
    public void enableKioskModeLocksTheDeviceDown() {
        policy.setDeviceOwner(admin);
        assertTrue(Kiosk.enableKioskMode(app));

        UserManager users = app.getSystemService(UserManager.class);
        for (String restriction : new String[]{UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_SAFE_BOOT,
                UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, UserManager.DISALLOW_ADJUST_VOLUME}) {
            assertTrue(restriction, users.hasUserRestriction(restriction));
        }
        assertFalse(dpm.getAutoTimeEnabled(admin));
        assertFalse(dpm.getAutoTimeZoneEnabled(admin));
        assertTrue(policy.keyguardDisabled);
        assertTrue(policy.statusBarDisabled);
        assertEquals(1, stayOn());
        // Kiosk mode adds the app itself to the lock task allowlist at index 2, where
        // setLockTaskMode with true places it.
        assertEquals("uk.co.melvorix.touchscene", dpm.getLockTaskPackages(admin)[2]);
        assertTrue(shadowOf(activity).isLockTask());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // The phone-state permission is requested with request code 201.
        assertEquals(201, request.requestCode);
        List<IntentFilter> filters = new ArrayList<>();
        // QtActivity becomes the app's persistent preferred home activity.
        assertEquals(List.of(new ComponentName(app, QtActivity.class)), homeActivities(filters));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void kioskModeNeedsDeviceOwnerAndContext() {
        // Without a device owner, enable and test-disable both return false, as does enable with a
        // null context, and none of the lockdown below is applied.
        assertFalse(Kiosk.enableKioskMode(app));
        assertFalse(Kiosk.testDisableKioskMode(app));
        assertFalse(Kiosk.enableKioskMode(null));
        assertTrue(app.getSystemService(UserManager.class).getUserRestrictions().isEmpty());
        assertFalse(policy.keyguardDisabled);
        assertEquals(-1, stayOn());
        assertFalse(shadowOf(activity).isLockTask());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(homeActivities(new ArrayList<>()).isEmpty());
    }

    @Test
    public void disableKioskModeLiftsTheLockdown() {
        policy.setDeviceOwner(admin);
        Kiosk.enableKioskMode(app);
        assertTrue(Kiosk.disableKioskMode(app));

        assertFalse(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_ADD_USER));
        assertFalse(policy.keyguardDisabled);
        assertFalse(policy.statusBarDisabled);
        // Disabling writes stay-on as 0 rather than leaving it unset.
        assertEquals(0, stayOn());
        assertFalse(shadowOf(activity).isLockTask());
        assertTrue(homeActivities(new ArrayList<>()).isEmpty());

        Kiosk.enableKioskMode(app);
        // testDisableKioskMode also ends lock task and clears the home activity.
        assertTrue(Kiosk.testDisableKioskMode(app));
        assertFalse(shadowOf(activity).isLockTask());
        assertTrue(homeActivities(new ArrayList<>()).isEmpty());
    }

    @Test
    public void setLockTaskModeReplacesTheAllowlist() {
        policy.setDeviceOwner(admin);
        Kiosk.setLockTaskMode(app, false);
        // Without the app flag, the allowlist is replaced by exactly these seven entries in this
        // order, repeats included.
        assertEquals(List.of("uk.co.melvorix.appmanager", "com.android.settings", "uk.co.melvorix.appmanager",
                "com.android.settings", "com.android.settings/Settings",
                "com.android.settings/Settings$EthernetSettingsActivity",
                "com.android.settings/com.android.settings.Settings$EthernetSettingsActivity"),
                List.of(dpm.getLockTaskPackages(admin)));

        Kiosk.setLockTaskMode(app, true);
        String[] with = dpm.getLockTaskPackages(admin);
        // With the flag, the app is inserted at index 2, making eight entries, and the policy then
        // permits it.
        assertEquals(8, with.length);
        assertEquals("uk.co.melvorix.touchscene", with[2]);
        assertTrue(dpm.isLockTaskPermitted("uk.co.melvorix.touchscene"));
    }

    @Test
    public void factoryResetWipesTheDevice() {
        // The wipe happens though no owner or admin was set up in this test.
        Kiosk.factoryReset(app);
        assertEquals(1, policy.getWipeCalledTimes());
    }

    @Test
    public void rebootNeedsActiveAdmin() {
        Kiosk.reboot(app);
        assertEquals(0, policy.reboots);
        // Without an active admin, reboot only logs.
        assertEquals("Admin is not active on reboot request", ShadowLog.getLogsForTag("Kiosk").get(0).msg);

        policy.setActiveAdmin(admin);
        Kiosk.reboot(app);
        assertEquals(1, policy.reboots);
    }

    @Test
    public void setDateTimeNeedsActiveAdmin() {
        Kiosk.setDateTime(app, 1000000L, 30L);
        assertEquals(0, policy.time);

        policy.setDeviceOwner(admin);
        Kiosk.setDateTime(app, 1000000L, 30L);
        // The offset counts as seconds: 1000000 + 30 × 1000 = 1030000 ms; the zone is set to
        // Etc/GMT.
        assertEquals(1030000L, policy.time);
        assertEquals("Etc/GMT", policy.getTimeZone());
    }

    @Test
    public void getWiFiMacAddressNeedsActiveAdmin() {
        policy.wifiMacAddress = "02:00:00:12:34:56";
        // getWiFiMacAddress takes no context, so a reboot call, which does nothing here without an
        // active admin, runs first with app.
        Kiosk.reboot(app);
        assertEquals("", Kiosk.getWiFiMacAddress());

        policy.setActiveAdmin(admin);
        assertEquals("02:00:00:12:34:56", Kiosk.getWiFiMacAddress());
    }
}
