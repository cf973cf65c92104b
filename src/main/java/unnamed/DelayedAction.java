// Delayed main-thread tasks, chosen by number: 6 MainActivity's login timeout, 14 the end of a wait step.
package unnamed;

import android.webkit.WebView;

import com.talsatra.www.MainActivity;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object arg;

    public DelayedAction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                // The login page has not finished loading 3 s after its load: load it again.
                WebView webView = ((MainActivity) arg).webView;
                if (webView != null && webView.getProgress() < 100) {
                    webView.reload();
                }
                break;
            }
            case 14:
                ((ActionResultCallback) arg).report(true, "", "");
                break;
            default:
                break;
        }
    }
}
