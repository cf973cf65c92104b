/*
 * The speech bridge's small tasks, picked by kind. Kind 18 is the executor that runs commands on
 * the activity's UI thread; as runnables, kind 0 runs a recorder's read loop on the host, kind 1
 * evaluates a script in the WebView and kind 3 launches a result launcher with its input.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebView;

import java.util.concurrent.Executor;

public final class ResultHandler implements Executor, Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ResultHandler(int kind, Object target) {
        this(kind, target, null);
    }

    public ResultHandler(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void execute(Runnable command) {
        // Kind 18: target is the activity; a call on the UI thread runs the command at once.
        ((Activity) target).runOnUiThread(command);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((RecorderHost) target).runRecorder((VoiceActivityRecorder) arg);
                break;
            case 1:
                ((WebView) target).evaluateJavascript((String) arg, null);
                break;
            case 3:
                ((ResultLauncherImpl) target).launch(arg);
                break;
        }
    }
}
