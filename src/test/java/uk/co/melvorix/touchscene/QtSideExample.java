/*
 * Drives the app's Java bridges the way the Qt host would, under Robolectric, against the
 * app-manager service and shadowed native callbacks. The service is registered and given its
 * device values before the client starts, so the client's bind resolves to it and its requests get
 * answers. Each bridge then receives the activity. Idling the main looper delivers the queued
 * messages and replies, and QtNativeSide records the native callbacks they cause. The bridges'
 * answers and those callbacks are then printed.
 */
package uk.co.melvorix.touchscene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import qtstub.QtNativeSide;
import uk.co.melvorix.appcommon.AndroidSystem;
import uk.co.melvorix.appcommon.AppManagerAndroidClient;
import uk.co.melvorix.appcommon.Kiosk;
import uk.co.melvorix.appcommon.NetworkExtension;
import uk.co.melvorix.appmanager.AppManagerAndroidService;

/**
 * The start: does the Qt side's part under Robolectric. It hands the activity to the bridges,
 * links to the app-manager stand-in, lets the main looper run, and prints what comes back.
 * Run it with: mvn -q test -Dtest=QtSideExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtNativeSide.AppManagerNatives.class, QtNativeSide.NetworkNatives.class})
public class QtSideExample {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        AppManagerAndroidService manager = AppManagerAndroidService.register(app);
        // These values are what the service sends back for requests 1, 2 and 4 (serial number,
        // serialisation data and MAC address).
        manager.serialNo = "MQ0042";
        manager.serialisationData = new byte[]{1, 0, 4, 2};
        manager.macAddress = "02:00:00:aa:bb:cc";

        QtActivity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        AndroidSystem.setActivity(activity);
        Kiosk.setActivity(activity);
        new NetworkExtension().setContext(activity);
        AppManagerAndroidClient.serviceStart(activity.getApplicationContext());
        // Binding and Messenger handling both run as posts to the main looper. Without this idle
        // the client would hear no replies, and the recorded callbacks would stay empty.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("appVersionCode: " + AndroidSystem.appVersionCode());
        System.out.println("appVersionName: " + AndroidSystem.appVersionName());
        System.out.println("buildDate: " + AndroidSystem.buildDate());
        System.out.println("isDeviceOwner: " + AndroidSystem.isDeviceOwner(app));
        System.out.println("enableKioskMode: " + Kiosk.enableKioskMode(app));
        System.out.println("isWifiEnabled: " + NetworkExtension.isWifiEnabled());
        System.out.println("callbacks: " + QtNativeSide.calls);
    }
}
