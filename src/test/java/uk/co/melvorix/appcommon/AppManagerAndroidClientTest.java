/*
 * Drives AppManagerAndroidClient against the AppManagerAndroidService registered in setUp, whose
 * public fields supply its answers and whose received list records every Message the client sends.
 * QtNativeSide.AppManagerNatives shadows the native Qt callbacks, logging each call as text in
 * QtNativeSide.calls. Client and service exchange messages through the main looper, so each test
 * idles it before asserting.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import qtstub.QtNativeSide;
import uk.co.melvorix.appmanager.AppManagerAndroidService;
import uk.co.melvorix.touchscene.BuildConfig;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtNativeSide.AppManagerNatives.class})
public class AppManagerAndroidClientTest {
    private Application app;
    private AppManagerAndroidService manager;

    @Before
    public void setUp() throws Exception {
        // Clears the client's connection statics so each test binds afresh.
        Statics.reset(AppManagerAndroidClient.class, "mService", "incomingHandler", "mMessenger", "context");
        QtNativeSide.calls.clear();
        AndroidSystem.setActivity(Robolectric.buildActivity(QtActivity.class).setup().get());
        app = RuntimeEnvironment.getApplication();
        // register makes the service reachable by the client; the fields set next are what it
        // reports back.
        manager = AppManagerAndroidService.register(app);
        manager.serialNo = "MQ0042";
        manager.serialisationData = new byte[]{7, 8};
        manager.macAddress = "02:00:00:aa:bb:cc";
    }

    private void connect() {
        // The bind and the start-up exchange complete on idle; both logs are then cleared so tests
        // see only their own traffic.
        AppManagerAndroidClient.serviceStart(app);
        idle();
        QtNativeSide.calls.clear();
        manager.received.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message lastReceived() {
        return manager.received.get(manager.received.size() - 1);
    }

    @Test
    public void serviceStartFetchesTheDeviceIdentity() {
        AppManagerAndroidClient.serviceStart(app);
        idle();
        // On start the client sends what codes 4, 1 and 2 in that order.
        assertEquals(Arrays.asList(4, 1, 2), Arrays.asList(manager.received.get(0).what,
                manager.received.get(1).what, manager.received.get(2).what));
        Message serial = manager.received.get(1);
        // The message with what 1 carries the version code in arg1 and the build time in whole
        // seconds, cast to int, in arg2.
        assertEquals(BuildConfig.VERSION_CODE, serial.arg1);
        assertEquals((int) (BuildConfig.BUILD_TIME.getTime() / 1000), serial.arg2);
        // The identity comes back through three native callbacks, MAC address first.
        assertEquals(Arrays.asList("setMacAddress(02:00:00:aa:bb:cc)", "setSerialNumber(MQ0042)",
                "setSerialisationData([7, 8])"), QtNativeSide.calls);
        // The service is started as well as bound.
        assertTrue(shadowOf(app).getNextStartedService().getComponent().getClassName()
                .endsWith("AppManagerAndroidService"));
    }

    @Test
    public void queriesAreAnsweredThroughTheCallbacks() {
        manager.ipAddress = 3232235777L;
        manager.identify = 1;
        manager.ledStatus = 2;
        manager.name = "Console 1";
        manager.lockPinType = 3;
        manager.consoleIpAddress = "192.168.1.20";
        manager.lockPin = new byte[]{1, 2, 3, 4};
        connect();
        // The zone and admin PIN reported here come back in the answers below.
        AppManagerAndroidClient.reportZone(5);
        AppManagerAndroidClient.reportAdminPin(2468);
        AppManagerAndroidClient.requestHardwareSerialNumber();
        AppManagerAndroidClient.requestSerialisationData();
        AppManagerAndroidClient.requestMacAddress();
        AppManagerAndroidClient.requestIPAddress();
        AppManagerAndroidClient.requestConsoleSettings();
        AppManagerAndroidClient.requestAdminPin();
        idle();
        // Each request brings its own callbacks in request order; requestConsoleSettings yields
        // five, and the console address is paired with the zone 5 reported earlier.
        assertEquals(Arrays.asList("setSerialNumber(MQ0042)", "setSerialisationData([7, 8])",
                "setMacAddress(02:00:00:aa:bb:cc)", "setIPAddress(3232235777)",
                "setIdentify(1)", "setLedStatus(2)", "setName(Console 1)", "setLockPinType(3)",
                "setLockPin([1, 2, 3, 4])", "setConsoleIpAddressZone(192.168.1.20, 5)",
                "setAdminPin(2468)"), QtNativeSide.calls);
    }

    @Test
    public void commandsReachTheService() {
        connect();
        AppManagerAndroidClient.requestFactoryReset();
        AppManagerAndroidClient.requestBrightnessLevel(70);
        AppManagerAndroidClient.requestReboot();
        AppManagerAndroidClient.requestSetDateTime(1768499136954L, 3600L);
        AppManagerAndroidClient.setAppState(2);
        idle();
        // Each command is one message: factory reset what 3, brightness 6 with the level in arg1,
        // reboot 7, date and time 9 in a Bundle, app state 15 in arg1.
        assertEquals(5, manager.received.size());
        assertEquals(3, manager.received.get(0).what);
        assertEquals(6, manager.received.get(1).what);
        assertEquals(70, manager.received.get(1).arg1);
        assertEquals(7, manager.received.get(2).what);
        Message dateTime = manager.received.get(3);
        assertEquals(9, dateTime.what);
        assertEquals(1768499136954L, dateTime.getData().getLong("millis"));
        assertEquals(3600L, dateTime.getData().getLong("offset"));
        assertEquals(15, lastReceived().what);
        assertEquals(2, lastReceived().arg1);
        // Commands get no answer, so no native callback fires.
        assertTrue(QtNativeSide.calls.isEmpty());
    }

    @Test
    public void noticesFromTheService() {
        connect();
        // Messages sent by the service map to callbacks: what 16 to signalAppInstalling and what 8
        // to quitApp.
        manager.send(Message.obtain(null, 16));
        manager.send(Message.obtain(null, 8, 0, 0));
        idle();
        assertEquals(Arrays.asList("signalAppInstalling()", "quitApp()"), QtNativeSide.calls);
    }

    @Test
    public void serviceStopEndsTheLink() {
        connect();
        AppManagerAndroidClient.serviceStop(app);
        // After serviceStop the request is dropped with a log line instead of being sent.
        AppManagerAndroidClient.requestMacAddress();
        idle();
        assertTrue(manager.received.isEmpty());
        assertEquals("mService null on requestMacAddress", ShadowLog.getLogsForTag("AppManagerAndroidClient").get(0).msg);
        // The single connection made by connect has been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void getFileProviderFilePathOpensTheSerialFile() throws Exception {
        Files.write(new File(app.getFilesDir(), "serialfile").toPath(), "MQ0042".getBytes());
        // The result is empty even when the file opens; only the log line tells this case from a
        // missing file.
        assertEquals("", AndroidSystem.getFileProviderFilePath(app, "", "serialfile"));
        assertEquals("fd is valid", ShadowLog.getLogsForTag("getFileProviderFilePath").get(0).msg);
    }

    @Test
    public void getFileProviderFilePathWithoutTheFile() {
        assertEquals("", AndroidSystem.getFileProviderFilePath(app, "", "serialfile"));
        assertEquals("File not found.", ShadowLog.getLogsForTag("getFileProviderFilePath").get(0).msg);
    }
}
