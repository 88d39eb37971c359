/*
 * Tests NetworkExtension's Wi-Fi helpers against shadowed WifiManager and ConnectivityManager,
 * with native Qt callbacks recorded as text in QtNativeSide.calls by QtNativeSide.NetworkNatives.
 * In the hotspot flow, configureWifiHotspot or its API29 and pre-API29 forms register one network
 * callback or broadcast receiver, and the test fires it by hand. NetworkExtension then either
 * binds the process to the network and reports wifiHotspotConfigured, or reports an error code.
 * dropWifiConnection and cleanupConfigureWifiHotspot undo the request, and setUp clears every
 * static these calls share.
 */
package uk.co.melvorix.appcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import qtstub.QtNativeSide;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtNativeSide.NetworkNatives.class})
public class NetworkExtensionTest {
    private Application app;
    private WifiManager wifi;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        // NetworkExtension keeps its request state in these statics; clearing them starts each
        // test with no pending request.
        Statics.reset(NetworkExtension.class, "nonCurrentManualNetwork", "configured", "requiredSsid", "context",
                "networkCallback", "connectivityManager");
        QtNativeSide.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // setContext is called on an instance but stores the context the static helpers use.
        new NetworkExtension().setContext(Robolectric.buildActivity(QtActivity.class).setup().get());
        wifi = app.getSystemService(WifiManager.class);
        connectivity = app.getSystemService(ConnectivityManager.class);
    }

    private void connectTo(String ssid) {
        // Builds a completed connection to the given SSID, as WifiManager will report it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private ConnectivityManager.NetworkCallback onlyCallback() {
        // Fails unless exactly one network callback is registered, then returns it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void networkState() {
        // With no connection the SSID is empty; once connected it comes back in quotes, as
        // WifiInfo holds it.
        assertEquals("", NetworkExtension.currentSSID());
        connectTo("Stage");
        assertEquals("\"Stage\"", NetworkExtension.currentSSID());

        wifi.setWifiEnabled(false);
        assertFalse(NetworkExtension.isWifiEnabled());
        wifi.setWifiEnabled(true);
        assertTrue(NetworkExtension.isWifiEnabled());

        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NetworkExtension.isLocationEnabled());

        // Networks are cleared so hasMobileData sees only the ones added; it turns true only once
        // a cellular transport exists.
        shadowOf(connectivity).clearAllNetworks();
        addNetwork(1, NetworkCapabilities.TRANSPORT_WIFI);
        assertFalse(NetworkExtension.hasMobileData());
        addNetwork(2, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(NetworkExtension.hasMobileData());
    }

    private void addNetwork(int netId, int transport) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).addNetwork(network, null);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void configureWifiHotspotBindsOnceToTheRequestedNetwork() {
        connectTo("Stage");
        // The request succeeds and registers exactly one callback.
        assertTrue(NetworkExtension.configureWifiHotspot("Stage", "secret123"));
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        Network network = ShadowNetwork.newInstance(7);
        callback.onAvailable(network);
        // A second onAvailable for the same network reports nothing more, and the process stays
        // bound to it.
        callback.onAvailable(network);
        assertEquals(Arrays.asList("wifiHotspotConfigured()"), QtNativeSide.calls);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void configureWifiHotspotIgnoresAnotherNetworkAndReportsTimeout() {
        connectTo("Office");
        NetworkExtension.configureWifiHotspot("Stage", "secret123");
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        // The current SSID is Office, not the required Stage, so the available network is neither
        // bound nor reported.
        callback.onAvailable(ShadowNetwork.newInstance(7));
        assertTrue(QtNativeSide.calls.isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        // onUnavailable, delivered when the request ends without a match, is reported as error 4.
        callback.onUnavailable();
        assertEquals(Arrays.asList("configureWifiHotspotError(4)"), QtNativeSide.calls);
    }

    @Test
    public void lostNetworkAndDropWifiConnectionEndTheRequest() {
        connectTo("Stage");
        NetworkExtension.configureWifiHotspot("Stage", "secret123");
        Network network = ShadowNetwork.newInstance(7);
        onlyCallback().onAvailable(network);
        // onLost unregisters the callback and unbinds, so dropWifiConnection then has nothing to
        // drop and returns false.
        onlyCallback().onLost(network);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        assertFalse(NetworkExtension.dropWifiConnection());

        NetworkExtension.configureWifiHotspotAPI29("Stage", "secret123");
        // The API29 request can be dropped once; the second drop returns false and no callback
        // remains.
        assertTrue(NetworkExtension.dropWifiConnection());
        assertFalse(NetworkExtension.dropWifiConnection());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void configureWifiHotspotPreAPI29AddsThenReusesTheSavedNetwork() {
        // The pre-API29 path saves a WifiConfiguration with SSID and key in quotes; a second call
        // reuses it rather than adding another.
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123"));
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        assertEquals("\"Stage\"", saved.get(0).SSID);
        assertEquals("\"secret123\"", saved.get(0).preSharedKey);
        assertTrue(NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123"));
        assertEquals(1, wifi.getConfiguredNetworks().size());

        Network network = ShadowNetwork.newInstance(9);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The connected NetworkInfo's extra info holds the quoted SSID Stage; with it, the
        // callback reports success.
        shadowOf(info).setExtraInfo("\"Stage\"");
        shadowOf(connectivity).addNetwork(network, info);
        onlyCallback().onAvailable(network);
        assertEquals(Arrays.asList("wifiHotspotConfigured()"), QtNativeSide.calls);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        assertTrue(NetworkExtension.dropWifiConnection());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void broadcastReceiverListensUntilCleanup() {
        Intent stateChanged = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        NetworkExtension.configureWifiHotspotPreAPI29("Stage", "secret123");
        // The pre-API29 path also registers a receiver for network state changes.
        assertTrue(shadowOf(app).hasReceiverForIntent(stateChanged));

        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(stateChanged.putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A disconnected state produces no callback.
        assertTrue(QtNativeSide.calls.isEmpty());

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connected).setExtraInfo("\"Office\"");
        app.sendBroadcast(new Intent(stateChanged).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // The copy connected to Office reports error 5; stateChanged still carries the
        // disconnected info put on it earlier, so this broadcast adds nothing.
        app.sendBroadcast(stateChanged);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("configureWifiHotspotError(5)"), QtNativeSide.calls);

        NetworkExtension.cleanupConfigureWifiHotspot();
        // Cleanup unregisters the receiver, and the second call, with none registered, must not
        // throw.
        assertFalse(shadowOf(app).hasReceiverForIntent(stateChanged));
        NetworkExtension.cleanupConfigureWifiHotspot();
    }
}
