/*
 * Connects to a separate app-manager service in another package and exchanges Messenger messages
 * with it. serviceStart binds with auto-create and also starts the service; when the binding
 * arrives, onServiceConnected wraps the binder in mService, creates the reply Messenger and
 * requests the MAC address, hardware serial number and serialisation data. Each request method
 * sends one message code with replyTo set to mMessenger, but only logs a warning while mService is
 * null, so requests made before connecting or after disconnecting are dropped. IncomingHandler
 * passes each reply's values to native setter methods.
 */
package uk.co.melvorix.appcommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Extends QtActivity, but all client state and methods are static and shared by every caller.
 */
public class AppManagerAndroidClient extends QtActivity {
    private static final String TAG = "AppManagerAndroidClient";
    /**
     * Non-null only between onServiceConnected and a disconnect, dead binding, null binding or
     * serviceStop.
     */
    private static Messenger mService;
    private static IncomingHandler incomingHandler;
    /**
     * The reply target set on every outgoing message; created in onServiceConnected, so replies
     * run in IncomingHandler on the thread that delivers connection callbacks.
     */
    static Messenger mMessenger;
    /**
     * Set by serviceStart; IncomingHandler reads it to decide whether a version-code reply quits
     * the app.
     */
    private static Context context;

    /**
     * Clears mService so later requests only log; unbindService throws IllegalArgumentException
     * for a connection that is not bound.
     */
    static public void serviceStop(Context context) {
        // Unbinds only. The service that serviceStart started keeps running.
        context.unbindService(_serviceConnection);
        mService = null;
    }

    /**
     * The binding supplies the Messenger for requests, and the explicit start keeps the service
     * running after an unbind; both address the service by explicit component, so the other
     * package has to be installed.
     */
    static public void serviceStart(Context c) {
        if(c == null) {
            Log.d(TAG, "serviceStart context is null");
            return;
        }
        context = c;
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("uk.co.melvorix.appmanager", "uk.co.melvorix.appmanager.AppManagerAndroidService"));
        context.bindService(serviceIntent, _serviceConnection, BIND_AUTO_CREATE);
        context.startService(serviceIntent);
    }

    /**
     * Codes for the requests and replies that both sides name here; the other requests send bare
     * numbers (3, 6, 7, 9, 10, 12, 15) that the service has to recognise in the same way.
     */
    static class Constants {
        static final int MSG_SERIAL_NUMBER = 1;
        static final int MSG_SERIALISATION_DATA = 2;
        static final int MSG_MAC_ADDRESS = 4;
        static final int MSG_CONSOLE_SETTINGS = 5;
        static final int MSG_VERSION_CODE = 8;
        static final int MSG_IP_ADDRESS = 11;
        static final int MSG_ADMIN_PIN = 14;
        static final int MSG_INSTALLING = 16;
    }

    /**
     * Missing bundle keys fall back to "none" for strings, 0 for numbers and null for byte arrays
     * before the values go to the native setters.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MSG_SERIAL_NUMBER:
                    Bundle serialNumberData = msg.getData();
                    String serialNumber = serialNumberData.getString("serialNo", "none");
                    AppManagerAndroidClient.setSerialNumber(serialNumber);
                    break;
                case Constants.MSG_SERIALISATION_DATA:
                    AppManagerAndroidClient.setSerialisationData(msg.getData().getByteArray("serialisationData"));
                    break;
                // All settings arrive together in one bundle; shorts widen to the setters' int
                // parameters, and the console IP address and zone go through a single call.
                case Constants.MSG_CONSOLE_SETTINGS:
                    Bundle bundle = msg.getData();
                    short identify = bundle.getShort("identify", (short)0);
                    short ledStatus = bundle.getShort("ledStatus", (short)0);
                    String name = bundle.getString("name", "none");
                    short lockPinType = bundle.getShort("lockPinType", (short)0);
                    String consoleIpAddress = bundle.getString("consoleIpAddress", "none");
                    short zone = bundle.getShort("zone", (short)0);
                    byte[] lockPin = bundle.getByteArray("lockPin");

                    AppManagerAndroidClient.setIdentify(identify);
                    AppManagerAndroidClient.setLedStatus(ledStatus);
                    AppManagerAndroidClient.setName(name);
                    AppManagerAndroidClient.setLockPinType(lockPinType);
                    AppManagerAndroidClient.setLockPin(lockPin);
                    AppManagerAndroidClient.setConsoleIpAddressZone(consoleIpAddress, zone);
                    break;
                case Constants.MSG_INSTALLING:
                    AppManagerAndroidClient.signalAppInstalling();
                    break;
                case Constants.MSG_ADMIN_PIN:
                    // The PIN arrives as arg1 rather than in a bundle.
                    AppManagerAndroidClient.setAdminPin(msg.arg1);
                    break;
                case Constants.MSG_IP_ADDRESS:
                    Bundle ipAddressBundle = msg.getData();
                    AppManagerAndroidClient.setIPAddress(ipAddressBundle.getLong("ipAddress", 0));
                    break;
                case Constants.MSG_MAC_ADDRESS:
                    Bundle macAddressBundle = msg.getData();
                    String macAddress = macAddressBundle.getString("macAddress", "none");
                    AppManagerAndroidClient.setMacAddress(macAddress);
                    break;
                case Constants.MSG_VERSION_CODE:
                    // Quits when the stored context's package is not the manager package, or
                    // whenever arg1 is 1; for example, the manager package with arg1 0 keeps
                    // running, and with a null context only arg1 1 quits.
                    if ((AppManagerAndroidClient.context != null && !AppManagerAndroidClient.context.getPackageName().equals("uk.co.melvorix.appmanager")) || msg.arg1 == 1) {
                        AppManagerAndroidClient.quitApp();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    static public void requestHardwareSerialNumber() {
        if (mService != null) {
            // arg1 carries this app's version code and arg2 the build time in whole seconds,
            // because the milliseconds from buildDateInt are divided by 1000 before the int cast;
            // a failed build-time lookup sends 0.
            Message msg = Message.obtain(null, Constants.MSG_SERIAL_NUMBER, AndroidSystem.appVersionCode(), (int)(AndroidSystem.buildDateInt()/1000));
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestHardwareSerialNumber");
        }
    }

    static public void requestSerialisationData() {
        if (mService != null) {
            Message msg = Message.obtain(null, Constants.MSG_SERIALISATION_DATA, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestSerialisationData");
        }
    }

    static public native void signalAppInstalling();
    /**
     * Sends code 3 with no arguments; IncomingHandler has no case for that code, so any reply
     * carrying it goes to the default Handler handling.
     */
    static public void requestFactoryReset() {
        if (mService != null) {
            Message msg = Message.obtain(null, 3, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestFactoryReset");
        }
    }

    static public void requestMacAddress() {
        if (mService != null) {
            Message msg = Message.obtain(null, Constants.MSG_MAC_ADDRESS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestMacAddress");
        }
    }

    static public void requestConsoleSettings() {
        if (mService != null) {
            Message msg = Message.obtain(null, Constants.MSG_CONSOLE_SETTINGS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestConsoleSettings");
        }
    }

    /**
     * The brightness level travels as arg1 of code 6.
     */
    static public void requestBrightnessLevel(int brightness) {
        if (mService != null) {
            Message msg = Message.obtain(null, 6, brightness, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestBrightnessLevel");
        }
    }

    static public void requestReboot() {
        if (mService != null) {
            Message msg = Message.obtain(null, 7, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestReboot");
        }
    }

    /**
     * Code 9 carries the time and offset as longs in a bundle under "millis" and "offset", because
     * a message's int arguments cannot hold them.
     */
    static public void requestSetDateTime(long dateTime, long offset) {
        if (mService != null) {
            Message msg = Message.obtain(null, 9);
            msg.replyTo = mMessenger;
            Bundle bundle = new Bundle();
            bundle.putLong("millis", dateTime);
            bundle.putLong("offset", offset);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestSetDateTime");
        }
    }

    /**
     * Reports the zone as arg1 of code 10.
     */
    static public void reportZone(int zone) {
        if (mService != null) {
            Message msg = Message.obtain(null, 10, zone, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on reportZone");
        }
    }

    static public void requestIPAddress() {
        if (mService != null) {
            Message msg = Message.obtain(null, Constants.MSG_IP_ADDRESS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestIPAddress");
        }
    }

    /**
     * Sends the PIN as arg1 of code 12, while requestAdminPin asks with code 14 and the reply
     * comes back as MSG_ADMIN_PIN.
     */
    static public void reportAdminPin(int pin) {
        if (mService != null) {
            Message msg = Message.obtain(null, 12, pin, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on reportAdminPin");
        }
    }

    static public void requestAdminPin() {
        if (mService != null) {
            Message msg = Message.obtain(null, Constants.MSG_ADMIN_PIN, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on requestAdminPin");
        }
    }
    /**
     * Reports the state as arg1 of code 15.
     */
    static public void setAppState(int state) {
        if (mService != null) {
            Message msg = Message.obtain(null, 15, state, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "mService null on setAppState");
        }
    }

    /**
     * serviceStart and serviceStop share this one instance, and unbinding has to pass the same
     * connection that was bound.
     */
    static private ServiceConnection _serviceConnection = new ServiceConnection() {

        // ======================================================
        // Service connection
        // ======================================================
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mService and mMessenger are both set before the three requests, because each request
            // checks mService and puts mMessenger in replyTo.
            mService = new Messenger(service);
            incomingHandler = new IncomingHandler();
            mMessenger = new Messenger(incomingHandler);

            requestMacAddress();
            requestHardwareSerialNumber();
            requestSerialisationData();
        }

        // The service process has gone, so requests log instead of sending until a connection
        // arrives again.
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Native methods that IncomingHandler calls to hand over reply values; quitApp runs when a
     * version-code reply meets the quit rule.
     */
    public static native void quitApp();
    public static native void setName(String name);
    public static native void setSerialNumber(String serialNo);
    public static native void setMacAddress(String macAddress);
    public static native void setIdentify(int identify);
    public static native void setLedStatus(int ledStatus);
    public static native void setLockPinType(int lockPinType);
    public static native void setAdminPin(int adminPin);
    public static native void setLockPin(byte[] lockPin);
    public static native void setConsoleIpAddressZone(String consoleIpAddress, int zone);
    public static native void setSerialisationData(byte[] serialisationData);
    public static native void setIPAddress(long ipAddress);
}
