package uk.co.melvorix.appcommon;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that Kiosk names for its device-owner policies.
 */
public class MelvoRixDeviceAdminReceiver extends DeviceAdminReceiver {
}
