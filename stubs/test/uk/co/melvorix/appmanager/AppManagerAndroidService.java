// Stand-in for the app-manager app (package uk.co.melvorix.appmanager), another program on the
// device that can't be had here: its Messenger service, answering the client's protocol through
// msg.replyTo from the values it holds, and, in SerialFileProvider, its provider of
// files/serialfile. register() hands both to Robolectric.
package uk.co.melvorix.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class AppManagerAndroidService extends Service {
    public static final String PACKAGE = "uk.co.melvorix.appmanager";

    // The device's values, which setup gives.
    public String serialNo;
    public byte[] serialisationData;
    public String macAddress;
    public long ipAddress;
    public short identify;
    public short ledStatus;
    public String name;
    public short lockPinType;
    public String consoleIpAddress;
    public byte[] lockPin;
    // Reported by the client: code 10 and code 12.
    public short zone;
    public int adminPin;

    /** A copy of every message received, in order. */
    public final List<Message> received = new ArrayList<>();
    private Messenger client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(Message.obtain(msg));
            client = msg.replyTo;
            Message reply = Message.obtain(null, msg.what);
            Bundle data = new Bundle();
            switch (msg.what) {
                case 1:
                    data.putString("serialNo", serialNo);
                    break;
                case 2:
                    data.putByteArray("serialisationData", serialisationData);
                    break;
                case 4:
                    data.putString("macAddress", macAddress);
                    break;
                case 5:
                    data.putShort("identify", identify);
                    data.putShort("ledStatus", ledStatus);
                    data.putString("name", name);
                    data.putShort("lockPinType", lockPinType);
                    data.putString("consoleIpAddress", consoleIpAddress);
                    data.putShort("zone", zone);
                    data.putByteArray("lockPin", lockPin);
                    break;
                case 11:
                    data.putLong("ipAddress", ipAddress);
                    break;
                case 14:
                    reply.arg1 = adminPin;
                    break;
                case 10:
                    zone = (short) msg.arg1;
                    return;
                case 12:
                    adminPin = msg.arg1;
                    return;
                default:
                    // Commands (3 factory reset, 6 brightness, 7 reboot, 9 date and time, 15 app
                    // state) are only recorded.
                    return;
            }
            reply.setData(data);
            send(reply);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Sends a notice, such as 16 (installing) or 8 (version code), to the last client heard. */
    public void send(Message notice) {
        try {
            client.send(notice);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the service and its provider with Robolectric, for binding and for resolving. */
    public static AppManagerAndroidService register(Application application) {
        AppManagerAndroidService service = Robolectric.setupService(AppManagerAndroidService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, AppManagerAndroidService.class.getName()), service.onBind(null));
        Robolectric.setupContentProvider(SerialFileProvider.class, PACKAGE);
        return service;
    }
}
