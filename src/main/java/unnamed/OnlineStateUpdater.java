/*
 * Runs on the UI thread: tells the page's network bridge script the online state.
 */
package unnamed;

import com.talsatra.www.MainActivity;

public final class OnlineStateUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean online;

    public OnlineStateUpdater(MainActivity activity, boolean online) {
        this.activity = activity;
        this.online = online;
    }

    @Override
    public final void run() {
        // Before the bridge script is in the page, the function is not there yet.
        activity.webView.evaluateJavascript("if(typeof window.__setAndroidNetworkStatus==='function'){window.__setAndroidNetworkStatus(" + online + ");}", null);
    }
}
