// The TTS bridge's main-thread tasks, chosen by number: 1 a stream's idle flush, 2 an event script.
package unnamed;

import android.webkit.WebView;

import java.util.ArrayList;

public final class BridgeRunnable implements Runnable {
    public final SherpaTtsBridge bridge;
    public final int kind;
    public final Object arg;

    public BridgeRunnable(SherpaTtsBridge bridge, int kind, Object arg) {
        this.bridge = bridge;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // Input has been idle: cut one segment of what is buffered, and wait again for the rest.
                StreamSession session = (StreamSession) arg;
                ArrayList<SpeechRequest> segments;
                synchronized (bridge.streamLock) {
                    if (session.flushTask != this) {
                        return;
                    }
                    session.flushTask = null;
                    if (bridge.findStream(session.id) != session) {
                        return;
                    }
                    segments = SherpaTtsBridge.drainSegments(session, true);
                    bridge.scheduleFlush(session);
                }
                for (SpeechRequest segment : segments) {
                    bridge.emitChunk(segment);
                }
                break;
            }
            case 2: {
                WebView webView = bridge.webViewRef.get();
                if (webView != null) {
                    webView.evaluateJavascript((String) arg, null);
                }
                break;
            }
            default:
                break;
        }
    }
}
