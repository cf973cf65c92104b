/*
 * JavaScript bridge "AndroidBridge": the page's network bridge script asks it whether the device
 * is online.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.talsatra.www.MainActivity;

public final class AndroidBridge {
    public final MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean isOnline() {
        return activity.isNetworkAvailable();
    }
}
