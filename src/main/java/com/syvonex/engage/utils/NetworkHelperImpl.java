/*
 * Process-wide connectivity checks built on the active network's capabilities. A single instance
 * holds the Application. The first getInstance(Application) call creates it, later calls return it
 * and ignore their argument, and the no-argument getInstance throws until that first call has
 * happened. Each query reads the current active network afresh and treats no active network as
 * offline.
 */
package com.syvonex.engage.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class NetworkHelperImpl implements NetworkHelper {


    private static NetworkHelperImpl instance;
    private final Application app;

    private NetworkHelperImpl(Application app) {
        this.app = app;
    }

    public static synchronized NetworkHelperImpl getInstance(Application context) {
        if (instance == null) {
            instance = new NetworkHelperImpl(context);
        }
        return instance;
    }

    public static synchronized NetworkHelperImpl getInstance() {
        if (instance == null) {
            throw new IllegalStateException(NetworkHelperImpl.class.getSimpleName()
                    + " must be initialized before using getInstance()");
        }
        return instance;
    }

    public boolean isInternetAvailable() {
        NetworkCapabilities networkCapabilities = getNetworkCapabilites();
        // Returns true only for cellular, Wi-Fi, Ethernet or Bluetooth transport; it checks which
        // transport the network uses, not whether the network actually reaches the internet.
        return networkCapabilities != null &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    public boolean isDataSyncNetworkAvailable(boolean syncOnlyOnWifi) {
        NetworkCapabilities networkCapabilities = getNetworkCapabilites();
        // With syncOnlyOnWifi false, any active network qualifies. With true, a cellular network
        // gives false, while Wi-Fi or Ethernet gives true.
        return networkCapabilities != null &&
                (!syncOnlyOnWifi || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    public boolean isOnMobileData() {
        NetworkCapabilities networkCapabilities = getNetworkCapabilites();
        return networkCapabilities != null &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private NetworkCapabilities getNetworkCapabilites() {
        // Uses the stored Application, so the singleton holds no activity.
        ConnectivityManager connMgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connMgr.getActiveNetwork();

        // No active network means offline; each caller turns this null into false.
        if (network == null) return null;

        return connMgr.getNetworkCapabilities(network);
    }
}
