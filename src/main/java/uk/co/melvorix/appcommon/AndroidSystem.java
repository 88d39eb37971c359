/*
 * Static helpers that a Qt Android activity calls to reach platform features: settings screens,
 * other apps, screen orientation, toasts, email with attachments, haptics, package and build
 * details, device identifiers, MAC addresses and screen brightness. Every method is static and
 * works through the shared context and activity fields, so setContext or setActivity has to run
 * before any method that reads them. Only lockOrientation checks for a missing activity, and only
 * the version lookups check for a missing context. Failures are mostly logged and turned into a
 * default return of false, 0, an empty string or null rather than thrown.
 */
package uk.co.melvorix.appcommon;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Extends QtActivity, but all behaviour here is static, and the empty constructor fills nothing,
 * so the static fields are set only through setContext or setActivity.
 */
public class AndroidSystem extends QtActivity {
    private static final String TAG = "AndroidSystem";
    /**
     * Used to start activities and read packages and settings; when it is an application context
     * rather than an activity, the NEW_TASK flag on the started intents is what lets startActivity
     * succeed.
     */
    private static Context context;
    /**
     * Needed by lockOrientation and sendEmail; stays null if setContext was only ever given a
     * non-activity context.
     */
    private static Activity activity;
    private static DevicePolicyManager mDevicePolicyManager;

    public AndroidSystem() {

    }

    /**
     * Keeps the given context and, only if it is an Activity, also stores it as the activity; a
     * non-activity context leaves any earlier activity in place.
     */
    public static void setContext(Context c) {
        context = c;
        if(context instanceof Activity){
            activity = (Activity)context;
        }
    }

    /**
     * Stores the activity but switches context to its application context, so later calls run on
     * the longer-lived context.
     */
    public static void setActivity(Activity c) {
        activity = c;
        context = activity.getApplicationContext();
    }

    /**
     * Opens the main system Settings screen by naming its component explicitly; NEW_TASK allows
     * the start from a non-activity context, and CLEAR_TOP clears anything above an existing
     * Settings instance.
     */
    static public void gotoSettings()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same launch as gotoSettings, aimed at the Ethernet settings activity nested in the Settings
     * app; if a build lacks that activity, startActivity throws ActivityNotFoundException, which
     * is not caught here.
     */
    static public void gotoEthernetSettings()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$EthernetSettingsActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    static public void gotoLocationSettings()
    {
        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * Returns true once the package's launch intent has been started, and false when the package
     * manager gives no launch intent (package absent or without a launcher entry) or when starting
     * it throws.
     */
    static public boolean startApp(String packageName)
    {
        Intent app = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if(app == null) {
            Log.e(TAG, "startApp launch intent null");
            return false;
        }
        try {
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(app);
            return true;
        }
        catch(Exception e)
        {
            Log.e(TAG, "startApp exception");
            return false;
        }
    }

    /**
     * Asks for the package info purely as an existence check; NameNotFoundException means not
     * installed and gives false.
     */
    static public boolean isAppInstalled(String packageName)
    {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Maps the caller's code to a requested orientation: 0 unspecified, 1 landscape, 2 portrait, 3
     * reverse landscape, 4 reverse portrait; for example, o = 3 requests landscape turned upside
     * down.
     */
    static public void lockOrientation(int o) {
        if(activity == null){
            Log.e(TAG, "lockOrientation activity null");
            return;
        }
        int screenOrientation;

        switch(o) {
            case 0:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            case 1:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 3:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 4:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                // Unknown values leave the orientation unchanged
                return;
        }
        activity.setRequestedOrientation(screenOrientation);
    }


    static public void showNotification(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a fixed content URI on another package's provider and opens it read-only as an access
     * test: a missing file is logged and gives an empty string, and a valid descriptor is logged,
     * then closed before returning.
     */
    static public String getFileProviderFilePath(Context c, String relativeFilename, String fname) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content").authority(
                        "uk.co.melvorix.appmanager")
                .path("files/serialfile");

        Uri uri = builder.build();
        ParcelFileDescriptor pfd = null;

        try {
            pfd = c.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("getFileProviderFilePath", "File not found.");
            return "";
        }
        if (pfd.getFileDescriptor().valid()) {
            Log.e("getFileProviderFilePath", "fd is valid");

        }
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends a SEND_MULTIPLE intent whose selector is a mailto SENDTO intent, so only email apps
     * are offered while the intent still carries the recipient, subject, body and attachments.
     */
    static public void sendEmail(String body, String subject, String sendTo, String[] attachment) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));

        Intent intWithAttachments = new Intent(Intent.ACTION_SEND_MULTIPLE );
        intWithAttachments.putExtra(Intent.EXTRA_EMAIL, new String[]{ sendTo });
        intWithAttachments.putExtra(Intent.EXTRA_SUBJECT, subject);
        intWithAttachments.putExtra(Intent.EXTRA_TEXT, (CharSequence) body);
        intWithAttachments.setData(Uri.parse("mailto:"));
        intWithAttachments.setSelector( sendIntent );

        // Attachments are file paths; null entries and paths with no existing file are skipped,
        // each remaining file becomes a content URI from the FileProvider authority, and the
        // receiving app is granted read access.
        if(attachment.length > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            Uri uri;
            intWithAttachments.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            for(int i=0; i<attachment.length; i++){
                if (attachment[i] != null) {
                    File file = new File(attachment[i]);
                    if (file.exists()) {
                        uri = FileProvider.getUriForFile(context, "uk.co.melvorix.magicqfileprovider", file);
                        if (uri != null) {
                            uris.add(uri);
                        }
                    }
                }
            }
            intWithAttachments.putExtra(Intent.EXTRA_STREAM, uris);
        }

        // When no email app matches directly, a chooser is tried; if that also fails, or a file
        // URI would be exposed to the other app, the user sees a toast instead of an exception.
        try {
            activity.startActivity(intWithAttachments);
        } catch (ActivityNotFoundException ex) {
            try {
                activity.startActivity(Intent.createChooser(intWithAttachments, "Which app?"));
            } catch (Exception e) {
                Toast.makeText( activity, "Failed to send message", Toast.LENGTH_SHORT).show();
            }
        } catch (FileUriExposedException ex) {
            Toast.makeText( activity, "External app doesn't have permission to access file", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Plays a predefined vibration: type 1 or 2 gives a tick and 3 a click, while anything else,
     * including 0 and negatives, gives a heavy click; for example, type 5 falls to the default
     * heavy click.
     */
    static public void hapticResponse(int type) {

        Vibrator v = context.getSystemService(Vibrator.class);

        int effectId = VibrationEffect.EFFECT_CLICK;

        switch(type) {
            case 1:
            case 2:
                effectId = VibrationEffect.EFFECT_TICK;
                break;
            case 3:
                effectId = VibrationEffect.EFFECT_CLICK;
                break;
            default:
                effectId = VibrationEffect.EFFECT_HEAVY_CLICK;
                break;
        }
        v.vibrate(VibrationEffect.createPredefined(effectId));
    }

    /**
     * Returns the version code of packageID, or of the caller's own package when packageID is
     * empty; a null context returns 0 at once, an unknown package prints its stack trace and gives
     * 0, and a NullPointerException, such as from a null packageID, is logged and also gives 0.
     */
    public static int appVersionCode(Context c, String packageID) {

        int versionCode = 0;
        if (c == null) {
            Log.d(TAG, "appVersionCode(context, packageName) context is null");
            return 0;
        }
        try {
            String packageName = packageID;
            if (packageID.isEmpty()) {
                packageName = c.getPackageName();
            }
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.d(TAG, "appVersionCode(context, packageName) exception context is null");
        }

        return versionCode;
    }

    /**
     * Same lookup for the stored context's own package, giving 0 when the context is unset or the
     * package cannot be found.
     */
    public static int appVersionCode() {

        int versionCode = 0;
        if (context == null) {
            Log.d(TAG, "AndroidSystem:appVersionCode() context is null");
            return versionCode;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Gives an empty string when the context is unset or the lookup fails.
     */
    public static String appVersionName() {

        String versionName = "";
        if (context == null) {
            Log.d(TAG, "AndroidSystem:appVersionName() context is null");
            return versionName;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isDeviceOwner(Context context){
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if ( mDevicePolicyManager.isDeviceOwnerApp(context.getPackageName()) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a new random UUID on every call, so the value differs between calls; the context
     * argument plays no part.
     */
    public static String getUUID(Context context) {
        UUID uuid = UUID.randomUUID();
        // ...which provides you with a randomly generated 128-bit number (UUID).
        return uuid.toString();
    }

    public static String hardwareSerialNumber(Context context) {

        // Known fail codes returned instead of a real serial number;
        // fall back to the ANDROID_ID for these.
        String serial = Build.getSerial();
        // The match ignores case, so these codes in upper case also trigger the ANDROID_ID
        // fallback.
        if( serial.equalsIgnoreCase("efee3cb9df49e879") ||
            serial.equalsIgnoreCase("c2e530759b55ce7c") ||
            serial.equalsIgnoreCase("cf90c2d8fab0337e") ||
            serial.equalsIgnoreCase("4a650b0bc7d01ace")){
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            return serial;
        }
    }

    public static String productManufacturer(Context context) {

        return Build.MANUFACTURER;
    }

    public static String productModel (Context context) {

        return Build.MODEL;
    }

    public static String productName (Context context) {

        return Build.PRODUCT;
    }

    /**
     * Reads BUILD_TIME from the app's generated BuildConfig class by reflection and formats it as
     * a short UK date and time; if the class or field is missing or unreadable, the stack trace is
     * printed and an empty string is returned.
     */
    public static String buildDate () {
        String buildDate = "";
        // London time
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.UK);
        df.setTimeZone(TimeZone.getTimeZone("Europe/London"));

        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            try {
                Field field = buildConfig.getField("BUILD_TIME");
                try {
                    buildDate = df.format(field.get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return buildDate;
    }

    /**
     * Same BUILD_TIME lookup, returned as milliseconds since the epoch or 0 on failure; the field
     * must hold a java.util.Date, or the cast throws.
     */
    public static long buildDateInt () {

        long longDate = 0;

        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            try {
                Field field = buildConfig.getField("BUILD_TIME");
                try {
                    Date buildDateTime = (Date) field.get(null);
                    longDate = buildDateTime.getTime();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return longDate;
    }

    /**
     * Reads the MAC address the kernel exposes for eth0 in sysfs, joining any lines without
     * separators; returns null when the file cannot be read, for example on a device without eth0.
     */
    public static String getEthernetMacAddress() {
        Path path = Paths.get("/sys/class/net/eth0/address");

        StringBuilder data = new StringBuilder();
        try (Stream<String> lines = Files.lines(path)) {
            lines.forEach(s -> data.append(s));
            return data.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the host or IP string, finds the local interface bound to it and writes each
     * hardware byte as two lowercase hex digits joined by colons; a byte of -1 becomes "ff", so
     * six bytes give a 17-character string. Any lookup failure or missing address gives an empty
     * string.
     */
    public static String getDeviceMacAddress(String address) {
        try {

            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(address));

            if (networkInterface == null) {
                Log.d(TAG, "networkInterface == null");
                return "";
            }

            byte[] hardwareAddress = networkInterface.getHardwareAddress();

            if(hardwareAddress == null) {
                Log.d(TAG, "hardwareAddress == null");
                return "";
            }

            String[] hexadecimalFormat = new String[hardwareAddress.length];
            for (int i = 0; i < hardwareAddress.length; i++) {
                hexadecimalFormat[i] = String.format("%02x", hardwareAddress[i]);
            }
            return TextUtils.join(":", hexadecimalFormat);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns true only when WRITE_SETTINGS is already granted; otherwise it opens this app's
     * write-settings screen and returns false at once, because the user grants it later on that
     * screen.
     */
    public static boolean requestWriteSettingsPermission() {

        boolean writeSettingsPermission = false;
        if (!Settings.System.canWrite(context)) {
            // Ask the user to grant the write settings permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            writeSettingsPermission = true;
        }

        return writeSettingsPermission;
    }

    /**
     * Does nothing without write-settings permission, so the first call only opens the permission
     * screen; the mode is set to manual first so that automatic brightness does not override the
     * written level.
     */
    public static void setBrightness(int brightness) {

        if (!requestWriteSettingsPermission()) {
            return;
        }
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                brightness);
    }
}
