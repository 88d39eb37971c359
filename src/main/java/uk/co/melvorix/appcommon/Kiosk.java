/*
 * Puts the device into or out of an Android device-owner kiosk mode for a Qt activity, using
 * DevicePolicyManager. The public enable, disable and test-disable entry points all go through
 * updateKioskMode. It resolves the policy manager and admin receiver component into shared static
 * fields. Only when this app is device owner does it apply user restrictions, stay-awake,
 * keyguard, the lock-task allow-list, lock task start or stop, and the persistent home activity.
 * setActivity must run before any mode change, because lock task and the permission request go
 * through the stored activity.
 */
package uk.co.melvorix.appcommon;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class Kiosk extends QtActivity
{
    private static final String TAG = "Kiosk";
    /**
     * Shared by every static method and filled lazily or reassigned by updateKioskMode,
     * setLockTaskMode, factoryReset, reboot and setDateTime, so getWiFiMacAddress relies on one of
     * those having run first.
     */
    private static DevicePolicyManager mDevicePolicyManager;
    private static ComponentName mAdminComponentName;
    private static Context context;
    private static Activity activity;

    /**
     * Stores the activity that later receives startLockTask, stopLockTask and requestPermissions;
     * the application context is kept alongside it.
     */
    public static void setActivity(Activity activity){
        Kiosk.activity = activity;
        context = activity.getApplicationContext();
    }
    /**
     * Set user restriction on the device
     *
     * @param key user restriction key
     * @param enabled enable or disable the restriction
     */
    private static void setUserRestriction(String key, boolean enabled) {
        // The exception is logged and rethrown, so in setRestrictions the first restriction the
        // admin may not set aborts the rest, leaving later restrictions unchanged.
        try {
            if (enabled) {
                mDevicePolicyManager.addUserRestriction(mAdminComponentName, key);
            } else {
                mDevicePolicyManager.clearUserRestriction(mAdminComponentName, key);
            }
        } catch (SecurityException se) {
            Log.e(TAG, String.format("setUserRestriction SecurityException: %s", se.getMessage()));
            throw se;
        }
    }

    /**
     * Set all kiosk mode user restrictions
     */
    private static void setRestrictions(boolean isLockedDown) {
        setUserRestriction(UserManager.DISALLOW_ADD_USER, isLockedDown);
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, isLockedDown);
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, isLockedDown);
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, isLockedDown);
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, isLockedDown);

        mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, isLockedDown);
        // Automatic time and time zone are switched off both when locking down and when unlocking,
        // so setDateTime's manual setTime and setTimeZone calls can succeed afterwards.
        mDevicePolicyManager.setAutoTimeEnabled(mAdminComponentName, false);
        mDevicePolicyManager.setAutoTimeZoneEnabled(mAdminComponentName, false);
    }
    private  static void enableStayOnWhilePluggedIn(boolean active) {

        if (active)
        {
            // The setting is a bitmask of charger types; "1" keeps the screen on only on AC power,
            // and "0" lets it sleep as usual.
            mDevicePolicyManager.setGlobalSetting(mAdminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "1");
            }
        else
        {
            mDevicePolicyManager.setGlobalSetting(mAdminComponentName, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0");
        }
    }

    private static void setAsHomeApp(boolean enable, Context context) {
        if (enable) {
            // Registers the QtActivity base class, not Kiosk, as the persistent HOME and DEFAULT
            // handler, so Home presses return to it; disabling clears every persistent preference
            // this package holds.
            ComponentName compName = new ComponentName(context.getApplicationContext(),QtActivity.class);
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDevicePolicyManager.addPersistentPreferredActivity(mAdminComponentName, intentFilter, compName);
        }
        else {
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(mAdminComponentName, context.getPackageName());
        }
    }

    private static void setKeyGuardEnabled(boolean enable) {
        // The flag is inverted, so enabling kiosk mode calls this with false and the keyguard ends
        // up disabled.
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, !enable);
    }

    private static void setKioskPolicies(boolean enable, Context context, boolean includeTouchsceneInLockTask) {
        // set restrictions
        setRestrictions(enable);


        // enable STAY_ON_WHILE_PLUGGED_IN
        enableStayOnWhilePluggedIn(enable);

        // disable keyguard while locked down
        setKeyGuardEnabled(!enable);

        // set lock task packages
        setLockTaskMode(context, includeTouchsceneInLockTask);

        // Lock task is entered only after setLockTaskMode has set the allow-list, so the permitted
        // packages stay reachable while locked.
        if (enable) {
            activity.startLockTask();
        } else {

            activity.stopLockTask();
            // Only a full disable, which passes false, clears device ownership for the fixed
            // package name given; testDisableKioskMode passes true and keeps ownership, so kiosk
            // mode can be enabled again.
            if (!includeTouchsceneInLockTask && mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()))
            mDevicePolicyManager.clearDeviceOwnerApp("uk.co.melvorix.appmanager");

        }

        // Requested on every policy change with request code 201; the outcome arrives through the
        // activity's permission callback.
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},201);

    }

    /**
     * Also callable on its own: it creates the policy manager and admin component when they are
     * still null. The allow-list always holds the fixed package names and settings components, and
     * adds the optional package only when includeTouchscene is true.
     */
    public static void setLockTaskMode(Context context, boolean includeTouchscene)
    {
        List<String> list = new ArrayList<>(Arrays.asList(new String[] {
                "uk.co.melvorix.appmanager", "com.android.settings"}));

        if(mDevicePolicyManager==null){
            mDevicePolicyManager =
                    (DevicePolicyManager)
                            context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        if(mAdminComponentName==null){
            mAdminComponentName =new ComponentName(context,
                    "uk.co.melvorix.appcommon.MelvoRixDeviceAdminReceiver");
        }

        if(includeTouchscene)
            list.add("uk.co.melvorix.touchscene");

        list.add("uk.co.melvorix.appmanager");
        list.add("com.android.settings");
        list.add("com.android.settings/Settings");
        list.add("com.android.settings/Settings$EthernetSettingsActivity");
        list.add("com.android.settings/com.android.settings.Settings$EthernetSettingsActivity");
        String[] allowableLockTaskPackages = list.toArray(new String[list.size()]);

        mDevicePolicyManager.setLockTaskPackages(mAdminComponentName, allowableLockTaskPackages);
    }

    /**
     * Always rebuilds the admin component and policy manager from the given context. A false
     * result means either a null context or that the app is not device owner, in which case
     * nothing is changed.
     */
    private static boolean updateKioskMode(Context context, boolean enable, boolean includeTouchsceneInLockTask)
    {
        if (context == null) {
            Log.e(TAG, "updateKioskMode context is null");
            return false;
        }
        mAdminComponentName = new ComponentName(context, "uk.co.melvorix.appcommon.MelvoRixDeviceAdminReceiver");

        mDevicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName());

        if (isDeviceOwner)  {
            setKioskPolicies(enable, context, includeTouchsceneInLockTask);
            // The home-activity preference is changed after the lock-task policies, for both
            // enable and disable.
            setAsHomeApp(enable, context);
        }

        return isDeviceOwner;
    }

    /**
     * Full enable, keeping the optional package in the lock-task allow-list.
     */
    public static boolean enableKioskMode(Context context) {
        return updateKioskMode(context, true, true);
    }

    /**
     * Full disable: the optional package is dropped, which also takes the device-owner clearing
     * branch in setKioskPolicies.
     */
    public static boolean disableKioskMode(Context context) {
        return updateKioskMode(context, false, false);
    }

    /**
     * Lifts the kiosk policies but keeps the optional package allowed and device ownership intact.
     */
    public static boolean testDisableKioskMode(Context context) {
        return updateKioskMode(context, false, true);
    }

    public static void factoryReset(Context context) {

        mDevicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Flag 0 requests a plain wipe with no extra options; unlike reboot, no admin-active check
        // is made first.
        mDevicePolicyManager.wipeData(0);
    }

    public static void reboot(Context context) {
        mDevicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (mAdminComponentName == null)
            mAdminComponentName = new ComponentName(context, "uk.co.melvorix.appcommon.MelvoRixDeviceAdminReceiver");
        // The reboot happens only while the admin receiver is active; otherwise the request is
        // just logged.
        if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
            Log.i(TAG, "Reboot requested");
            mDevicePolicyManager.reboot(mAdminComponentName);
        } else {
            Log.e(TAG, "Admin is not active on reboot request");
        }
    }

    public static void setDateTime(Context context, long baseMs, long elapsedSec) {
        mDevicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (mAdminComponentName == null)
            mAdminComponentName = new ComponentName(context, "uk.co.melvorix.appcommon.MelvoRixDeviceAdminReceiver");
        if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {

            // The new clock is baseMs plus elapsedSec converted to milliseconds, e.g. 1,000,000 ms
            // and 30 s give 1,030,000 ms. setTime returns false while auto time is on, which
            // setRestrictions switches off.
            if(!mDevicePolicyManager.setTime(mAdminComponentName, baseMs + (elapsedSec * 1000)))
                Log.e(TAG, "Set time failed. Auto time is enabled.");

            // Fixes the zone to Etc/GMT, so local time on the device reads the same as UTC.
            if(!mDevicePolicyManager.setTimeZone(mAdminComponentName, "Etc/GMT"))
                Log.e(TAG, "Set timezone failed. Auto timezone is enabled.");

        } else {
            Log.e(TAG, "Admin is not active on set time");
        }
    }

    public static String getWiFiMacAddress()
    {
        // Returns an empty string when the admin receiver is inactive.
        if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
            return mDevicePolicyManager.getWifiMacAddress(mAdminComponentName);
        } else {
            return "";
        }
    }
}
