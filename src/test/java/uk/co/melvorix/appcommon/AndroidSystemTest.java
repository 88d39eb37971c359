/*
 * Checks AndroidSystem's static helpers under Robolectric, with a QtActivity built and handed to
 * AndroidSystem before every test. Each test calls a helper and then reads back what the shadows
 * recorded: the next started Intent, the latest toast, the requested orientation, settings values
 * or log lines. AndroidSystem keeps its context and activity in statics, so setUp clears them and
 * FileProvider's root cache first. Tests that need a different starting state clear the statics
 * again themselves.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.vibrator.PrebakedSegment;
import android.os.Process;
import android.os.VibrationEffect;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import uk.co.melvorix.touchscene.BuildConfig;

@RunWith(RobolectricTestRunner.class)
public class AndroidSystemTest {
    private QtActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Cleared first so that AndroidSystem holds only the activity passed below, never one left
        // by an earlier test.
        Statics.reset(AndroidSystem.class, "context", "activity");
        // FileProvider caches each authority's roots, and the files folder changes from test to test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        AndroidSystem.setActivity(activity);
    }

    private Intent nextStarted() {
        // Removes and returns the oldest intent the application has started, or null when none is
        // left, so repeated calls walk through launches in order.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void setContextWithAnActivityAlsoSetsTheActivity() throws Exception {
        // Both statics are cleared, so AndroidSystem can reach the activity only if setContext,
        // given an activity, stores it as one.
        Statics.reset(AndroidSystem.class, "context", "activity");
        AndroidSystem.setContext(activity);
        // Code 2 maps to portrait, as in the table below, so this passes only if setContext also
        // set the activity.
        AndroidSystem.lockOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("1.0.0", AndroidSystem.appVersionName());
    }

    @Test
    public void lockOrientationWithoutActivityOnlyLogs() throws Exception {
        // Only the activity is cleared; the application given as context is not an activity, so
        // lockOrientation has nothing to act on.
        Statics.reset(AndroidSystem.class, "activity");
        AndroidSystem.setContext(app);
        AndroidSystem.lockOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The refusal is the first log line under tag AndroidSystem, and the activity keeps its
        // default orientation.
        assertEquals("lockOrientation activity null", ShadowLog.getLogsForTag("AndroidSystem").get(0).msg);
    }

    @Test
    public void lockOrientationMapsCodesAndIgnoresUnknownOnes() {
        // The index is the code passed in: 0 unspecified, 1 landscape, 2 portrait, 3 reverse
        // landscape, 4 reverse portrait.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        for (int code = 0; code < expected.length; code++) {
            AndroidSystem.lockOrientation(code);
            assertEquals(expected[code], activity.getRequestedOrientation());
        }
        // Code 5 has no mapping, so reverse portrait, left by code 4, stays in place.
        AndroidSystem.lockOrientation(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void settingsScreensOpen() {
        AndroidSystem.gotoSettings();
        Intent settings = nextStarted();
        assertEquals("com.android.settings.Settings", settings.getComponent().getClassName());
        // The flags are compared exactly, so any flag added beyond NEW_TASK and CLEAR_TOP fails
        // this line.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, settings.getFlags());
        AndroidSystem.gotoEthernetSettings();
        // Ethernet settings is reached by explicit component, while location settings uses the
        // platform action.
        assertEquals("com.android.settings.Settings$EthernetSettingsActivity", nextStarted().getComponent().getClassName());
        AndroidSystem.gotoLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void startAppLaunchesOnlyAnAppWithLauncherEntry() {
        assertTrue(AndroidSystem.startApp("uk.co.melvorix.touchscene"));
        Intent launch = nextStarted();
        assertEquals(QtActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // For a package that is not installed, startApp returns false and queues no intent.
        assertFalse(AndroidSystem.startApp("uk.co.melvorix.none"));
        assertNull(nextStarted());
    }

    @Test
    public void isAppInstalledAnswersByPackageName() {
        assertTrue(AndroidSystem.isAppInstalled("uk.co.melvorix.touchscene"));
        assertFalse(AndroidSystem.isAppInstalled("uk.co.melvorix.none"));
    }

    @Test
    public void showNotificationShowsToast() {
        AndroidSystem.showNotification("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailAttachesExistingFilesThroughFileProvider() throws Exception {
        // Of the three attachment paths, one exists on disk, one is null and one was never
        // written; only the first should be attached.
        File log = new File(app.getFilesDir(), "show.log");
        Files.write(log.toPath(), "cues".getBytes());
        String missing = new File(app.getFilesDir(), "missing.log").getPath();

        AndroidSystem.sendEmail("body", "subject", "a@b.c", new String[]{log.getPath(), null, missing});

        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("a@b.c", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The send intent carries a selector with a mailto Uri, which narrows which activities can
        // take it.
        assertEquals("mailto", sent.getSelector().getData().getScheme());
        // Read permission is granted so the receiving app can open the content Uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The null and missing entries were skipped, leaving one Uri built from the FileProvider
        // authority, its "files" root and the file name.
        assertEquals(1, uris.size());
        assertEquals("content://uk.co.melvorix.magicqfileprovider/files/show.log", uris.get(0).toString());
    }

    @Test
    public void hapticResponseChoosesEffectByType() throws Exception {
        // Type 1 gives tick, 3 gives click and 0 gives heavy click; each call replaces the
        // recorded effect, so reading after every call checks each mapping.
        AndroidSystem.hapticResponse(1);
        assertEquals(VibrationEffect.EFFECT_TICK, lastEffect());
        AndroidSystem.hapticResponse(3);
        assertEquals(VibrationEffect.EFFECT_CLICK, lastEffect());
        AndroidSystem.hapticResponse(0);
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastEffect());
    }

    /** On SDK 35 the shadow keeps a predefined effect as the segment of the last vibration. */
    private static int lastEffect() throws Exception {
        // The segment list is a static field of the shadow, so it is read with get(null).
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        return ((PrebakedSegment) ((List<?>) segments.get(null)).get(0)).getEffectId();
    }

    @Test
    public void versionsComeFromThePackage() {
        assertEquals(BuildConfig.VERSION_CODE, AndroidSystem.appVersionCode());
        assertEquals(BuildConfig.VERSION_NAME, AndroidSystem.appVersionName());
        // An empty package name gives the same code, 27, as naming the app's own package.
        assertEquals(27, AndroidSystem.appVersionCode(app, ""));
        assertEquals(27, AndroidSystem.appVersionCode(app, "uk.co.melvorix.touchscene"));
    }

    @Test
    public void appVersionCodeIsZeroOnErrors() {
        // A null context, a null package name and an uninstalled package each give 0.
        assertEquals(0, AndroidSystem.appVersionCode(null, ""));
        assertEquals(0, AndroidSystem.appVersionCode(app, null));
        assertEquals(0, AndroidSystem.appVersionCode(app, "uk.co.melvorix.none"));
    }

    @Test
    public void isDeviceOwnerFollowsThePolicy() {
        // isDeviceOwner turns true only once the shadow records the MelvoRix admin component as
        // device owner.
        assertFalse(AndroidSystem.isDeviceOwner(app));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, MelvoRixDeviceAdminReceiver.class));
        assertTrue(AndroidSystem.isDeviceOwner(app));
    }

    @Test
    public void getUUIDIsRandom() {
        String id = AndroidSystem.getUUID(app);
        // Parsing and re-printing leaves the value unchanged, so it is canonical UUID text; a
        // second call differs, so nothing is cached.
        assertEquals(id, UUID.fromString(id).toString());
        assertNotEquals(id, AndroidSystem.getUUID(app));
    }

    @Test
    public void hardwareSerialNumberFallsBackToAndroidIdForFailCodes() {
        ShadowBuild.setSerial("MQ123456");
        assertEquals("MQ123456", AndroidSystem.hardwareSerialNumber(app));
        // ANDROID_ID is stored before switching to a serial that hardwareSerialNumber treats as a
        // failure code, so the fallback has a value to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setSerial("C2E530759B55CE7C");
        assertEquals("a1b2c3", AndroidSystem.hardwareSerialNumber(app));
    }

    @Test
    public void productFactsComeFromBuild() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Console");
        ShadowBuild.setProduct("console_x");
        assertEquals("Maker", AndroidSystem.productManufacturer(app));
        assertEquals("Console", AndroidSystem.productModel(app));
        assertEquals("console_x", AndroidSystem.productName(app));
    }

    @Test
    public void buildDateComesFromBuildConfig() {
        assertEquals("15/01/2026, 17:45", AndroidSystem.buildDate());
        // The integer form is the BuildConfig build time in milliseconds.
        assertEquals(BuildConfig.BUILD_TIME.getTime(), AndroidSystem.buildDateInt());
    }

    @Test
    public void macAddresses() throws Exception {
        Path eth0 = Paths.get("/sys/class/net/eth0/address");
        // The expectation comes from the host's sysfs file, lines joined, or null when the file is
        // absent, so the test holds with or without eth0.
        String expected = Files.exists(eth0) ? String.join("", Files.readAllLines(eth0)) : null;
        assertEquals(expected, AndroidSystem.getEthernetMacAddress());
        // The loopback interface has no hardware address.
        assertEquals("", AndroidSystem.getDeviceMacAddress("127.0.0.1"));
    }

    @Test
    public void setBrightnessWritesOnlyWithPermission() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the write-settings op denied, setBrightness opens the screen where it can be
        // granted and writes nothing; -1 is the default for an unset value.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AndroidSystem.setBrightness(40);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(AndroidSystem.requestWriteSettingsPermission());
        AndroidSystem.setBrightness(40);
        // Once allowed, the level is written unchanged and the brightness mode is switched to
        // manual.
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
