/*
 * Default-network callback: each change of the default network is pushed to the page.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talsatra.www.MainActivity;

public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        activity.notifyNetworkStatus(true);
    }

    @Override
    public final void onLost(Network network) {
        activity.notifyNetworkStatus(false);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // The same capability isNetworkAvailable checks.
        activity.notifyNetworkStatus(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    }
}
