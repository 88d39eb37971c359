// Stand-in for what the device does with the device-owner policies that Robolectric's
// ShadowDevicePolicyManager takes as no-ops: it keeps keyguard, status bar and global settings,
// sets the time it is given, counts reboots and answers with the Wi-Fi MAC that setup gives.
// Listed in @Config(shadows = ...), it is reached with Shadow.extract.
package devicestub;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DeviceOwnerPolicy extends ShadowDevicePolicyManager {
    public boolean keyguardDisabled;
    public boolean statusBarDisabled;
    public long time;
    public int reboots;
    public String wifiMacAddress;

    /**
     * This ignores admin and returns true for any caller. DevicePolicyManager throws
     * SecurityException unless the caller is a device or profile owner.
     */
    @Implementation
    protected boolean setKeyguardDisabled(ComponentName admin, boolean disabled) {
        keyguardDisabled = disabled;
        return true;
    }

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected void setGlobalSetting(ComponentName admin, String setting, String value) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
    }

    @Implementation
    protected boolean setTime(ComponentName admin, long millis) {
        time = millis;
        return true;
    }

    /**
     * This only counts the call, where the platform method reboots the device.
     */
    @Implementation
    protected void reboot(ComponentName admin) {
        reboots++;
    }

    @Implementation
    protected String getWifiMacAddress(ComponentName admin) {
        return wifiMacAddress;
    }
}
