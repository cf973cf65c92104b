/*
 * The WebView's key listener: back goes back in the WebView's history when it can; otherwise the
 * key is left to the activity.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.talsatra.www.MainActivity;

public final class KeyListener implements View.OnKeyListener {
    public final MainActivity activity;

    public KeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && activity.webView.canGoBack()) {
            activity.webView.goBack();
            return true;
        }
        return false;
    }
}
