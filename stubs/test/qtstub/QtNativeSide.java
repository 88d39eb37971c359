// Stand-in for the app's Qt (C++) side, which receives the `native` callbacks of
// AppManagerAndroidClient and NetworkExtension. Qt is the host and can't be had here. Listed in
// @Config(shadows = ...), these shadows take each native call under Robolectric and record it, in
// order, with its arguments.
package qtstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.co.melvorix.appcommon.AppManagerAndroidClient;
import uk.co.melvorix.appcommon.NetworkExtension;

/**
 * Under Robolectric these shadows run no native code: each call only appends name(arguments) to
 * the static calls list, byte arrays through Arrays.toString and other values through
 * String.valueOf, so a null shows as null.
 */
public final class QtNativeSide {
    /** Each call as name(arguments), in the order it arrived. */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) call.append(", ");
            call.append(args[i] instanceof byte[] ? Arrays.toString((byte[]) args[i]) : String.valueOf(args[i]));
        }
        calls.add(call.append(')').toString());
    }

    @Implements(AppManagerAndroidClient.class)
    public static class AppManagerNatives {
        @Implementation protected static void quitApp() { record("quitApp"); }
        @Implementation protected static void setName(String name) { record("setName", name); }
        @Implementation protected static void setSerialNumber(String serialNo) { record("setSerialNumber", serialNo); }
        @Implementation protected static void setMacAddress(String macAddress) { record("setMacAddress", macAddress); }
        @Implementation protected static void setIdentify(int identify) { record("setIdentify", identify); }
        @Implementation protected static void setLedStatus(int ledStatus) { record("setLedStatus", ledStatus); }
        @Implementation protected static void setLockPinType(int lockPinType) { record("setLockPinType", lockPinType); }
        @Implementation protected static void setAdminPin(int adminPin) { record("setAdminPin", adminPin); }
        @Implementation protected static void setLockPin(byte[] lockPin) { record("setLockPin", lockPin); }
        @Implementation protected static void setConsoleIpAddressZone(String consoleIpAddress, int zone) { record("setConsoleIpAddressZone", consoleIpAddress, zone); }
        @Implementation protected static void setSerialisationData(byte[] serialisationData) { record("setSerialisationData", serialisationData); }
        @Implementation protected static void setIPAddress(long ipAddress) { record("setIPAddress", ipAddress); }
        @Implementation protected static void signalAppInstalling() { record("signalAppInstalling"); }
    }

    @Implements(NetworkExtension.class)
    public static class NetworkNatives {
        @Implementation protected static void configureWifiHotspotError(int error) { record("configureWifiHotspotError", error); }
        @Implementation protected static void wifiHotspotConfigured() { record("wifiHotspotConfigured"); }
    }
}
