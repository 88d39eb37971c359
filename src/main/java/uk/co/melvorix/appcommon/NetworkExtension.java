/*
 * Joins a Wi-Fi network given by SSID and WPA2 passphrase and binds the whole process to it, so
 * app traffic uses it even without internet access. Results go to native code through
 * configureWifiHotspotError and wifiHotspotConfigured. One path builds a WifiNetworkSpecifier
 * request; the other saves and enables a WifiConfiguration, watches network-state broadcasts, and
 * binds only when the reported SSID matches. Both share the static requiredSsid, configured,
 * connectivityManager and networkCallback, and dropWifiConnection releases the old binding and
 * callback before each new request. setContext must be called first, since every static method
 * reads context.
 */
package uk.co.melvorix.appcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class NetworkExtension extends QtActivity
{
    /**
     * Set when a broadcast reports a connection to an SSID other than requiredSsid; a later
     * DISCONNECTED then reports error 5.
     */
    private static boolean nonCurrentManualNetwork;
    /**
     * Makes wifiHotspotConfigured fire once per attempt, because onAvailable can run repeatedly;
     * each configure call resets it.
     */
    private static boolean configured;
    private static String requiredSsid;
    private static Context context;
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static ConnectivityManager connectivityManager;
    /**
     * An instance method writing the static context that all static methods read.
     */
    public void setContext(Context qtcontext)
    {
        context=qtcontext;
    }

    // Debug logging is disabled
    private static void LogDebug(String value) {
    }

    public static String currentSSID()
    {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the SSID only once the supplicant handshake has completed; the platform returns
        // it in quotes, which callers strip before comparing.
        if(wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
            return wifiManager.getConnectionInfo().getSSID();

        return "";
    }

    public static boolean isWifiEnabled(){
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
              return wifiManager.isWifiEnabled();
    }

    public static boolean isLocationEnabled()
    {
        try {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
            // True as soon as any location provider is enabled.
            return providers.size() != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasMobileData()
    {
       ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       Network[] networks = connManager.getAllNetworks();
       for(int i=0;i<networks.length;i++)
       {
           NetworkCapabilities capabilities = connManager.getNetworkCapabilities(networks[i]);
           // Capabilities can be null for a network that disappeared between the two calls, so
           // such entries are skipped.
           if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
               return true;
       }
       return false;
    }

    public static void cleanupConfigureWifiHotspot()
    {
        try{
            // unregisterReceiver throws when the receiver was never registered, as when only the
            // specifier path ran; that exception is swallowed.
            if(broadcastReceiver!=null)
                context.unregisterReceiver(broadcastReceiver);
        }
        catch(Exception e)
        {

        }
    }

    public static boolean configureWifiHotspot(String ssid, String password)
    {
        // Always takes the specifier-based path; configureWifiHotspotPreAPI29 is not reached from
        // here.
        return configureWifiHotspotAPI29(ssid, password);
    }

    public static boolean configureWifiHotspotAPI29(String ssid, String password)
    {
        configured = false;

        requiredSsid = ssid;
        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        // Removing the INTERNET capability lets a hotspot without internet access still satisfy
        // the request.
        NetworkRequest networkRequest = new NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        // Releases any earlier request and binding, so at most one network callback is registered
        // at a time.
        dropWifiConnection();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                // Compares against the unquoted SSID, e.g. "\"Cam\"" becomes "Cam"; a network with
                // another SSID is ignored.
                if(requiredSsid.equals(currentSSID().replace("\"", ""))) {
                    // Clears any existing binding before binding to the new network; if binding
                    // fails, nothing is reported to native code.
                    connectivityManager.bindProcessToNetwork(null);
                    if (connectivityManager.bindProcessToNetwork(network)) {
                        if (!configured) {
                            configured = true;
                            wifiHotspotConfigured();
                        } else {
                            LogDebug("wifiHotspotConfigured already called");
                        }
                    } else {
                        LogDebug("bindProcessToNetwork failed");
                    }
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // Reached when no matching network appears within the request timeout; native code
                // receives error 4.
                configureWifiHotspotError(4);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Losing the network drops the callback and binding without reporting an error, so
                // a new configure call is needed to reconnect.
                dropWifiConnection();
            }
        };
        // The 20000 ms timeout is what triggers onUnavailable.
        connectivityManager.requestNetwork(networkRequest, networkCallback, 20000);


        // Returns true at once; the real outcome arrives later through the native callbacks.
        return true;
    }

    public static boolean dropWifiConnection() {
        // Returns false when no request is active, so repeated calls do nothing.
        if(connectivityManager!=null && networkCallback!=null) {
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
            networkCallback = null;
            return true;
        }
        return false;
    }


    public static boolean configureWifiHotspotPreAPI29(String ssid, String password)
    {
        requiredSsid = ssid;
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Registered on each call; cleanupConfigureWifiHotspot unregisters it.
        context.registerReceiver(broadcastReceiver, filter);

        int netId = -1;
        // WifiConfiguration expects the SSID and passphrase in quotes, e.g. Cam becomes "\"Cam\"".
        String connectSSID = String.format("\"%s\"", ssid);
        String connectPass = String.format("\"%s\"", password);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // Reuses an already saved network with the same SSID; its stored passphrase is not
        // replaced with the new one.
        for (WifiConfiguration config : list)
        {
                if((config.SSID != null) && (config.SSID.equals(connectSSID)))
                {
                    netId = config.networkId;
                    break;
                }
        }
        if (netId == -1)
        {
            final WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = connectSSID;
            wifiConfig.preSharedKey = connectPass;
            netId = wifiManager.addNetwork(wifiConfig);

            LogDebug("addNetwork " + ssid + " " + netId);

        }
        // addNetwork returns -1 on failure, so no network id means the attempt ends with false.
        if (netId == -1)
        {
            return false;
        }

        configured = false;
        LogDebug("enableNetwork " + netId);

        // The true argument asks the platform to disable other saved networks while connecting to
        // this one.
        boolean success = wifiManager.enableNetwork(netId, true);

        if(success)
        {
            requestNetworkAndBind();

            LogDebug("enableNetwork succeeded " + netId);
        } else {

            LogDebug("enableNetwork failed " + netId);
        }

        return success;
    }

    private static void requestNetworkAndBind()
    {
        dropWifiConnection();

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No network specifier is set, so any Wi-Fi without internet matches, and the callback
        // checks the SSID itself.
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onUnavailable()
            {
                super.onUnavailable();
                configureWifiHotspotError(4);
            }

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                NetworkInfo details = connectivityManager.getNetworkInfo(network);
                if (details!= null)
                {
                    String blob = details.getExtraInfo();

                    // Matches on the SSID from the network's extra info, or falls back to
                    // currentSSID when extra info is null; a non-null empty value matches neither.
                    if ((blob != null && blob.length()>0 && requiredSsid.equals(blob.replace("\"", ""))) ||
                        (blob == null && requiredSsid.equals(currentSSID().replace("\"", "")))
                        )
                    {
                        connectivityManager.bindProcessToNetwork(null);
                        if (connectivityManager.bindProcessToNetwork(network))
                        {
                            LogDebug("Bind succeeded. Bound to " + connectivityManager.getBoundNetworkForProcess());
                        }

                        // Success is reported once per attempt, whatever the bind result.
                        if (!configured)
                        {
                            configured = true;
                            wifiHotspotConfigured();
                        }
                    } else {
                        // A different Wi-Fi network clears the binding, so the process is not tied
                        // to it.
                        connectivityManager.bindProcessToNetwork(null);
                    }
                }
            }
        };
        connectivityManager.requestNetwork(networkRequestBuilder.build(), networkCallback);
    }

    private static final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {

                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only CONNECTED and DISCONNECTED change state; every other detailed state is just
                // logged.
                switch (networkInfo.getDetailedState())
                {
                    case CONNECTED :
                        LogDebug("CONNECTED " + currentSSID());
                        String blob = networkInfo.getExtraInfo();
                        if (null != blob && blob.length()>0)
                        {
                            // Compares the connected network's unquoted SSID with requiredSsid and
                            // remembers whether they differ.
                            nonCurrentManualNetwork = !requiredSsid.equals(blob.replace("\"", ""));
                        }
                                break;
                    case DISCONNECTED :
                        LogDebug("DISCONNECTED");
                        if (nonCurrentManualNetwork)
                            configureWifiHotspotError(5);
                        break;
                    default :
                        final String msg = "NETWORK_STATE_CHANGED_ACTION " + networkInfo.getState() + " " + networkInfo.getDetailedState() + " " + networkInfo.getExtraInfo() + currentSSID();
                        LogDebug(msg);
                        break;
                }
            }
        }
    };

    /**
     * Implemented in native code and bound through JNI.
     */
    public native static void configureWifiHotspotError(int error);
    public native static void wifiHotspotConfigured();
}
