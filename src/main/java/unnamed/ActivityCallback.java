/*
 * Result callback of MainActivity's launchers, by mode: 1 file chooser, 2 the page's permission
 * request, 3 the microphone permission of speech input, 4 back from the accessibility settings.
 * Mode 0 is the host handed to the TTS bridge (it reads context).
 */
package unnamed;

import android.net.Uri;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultCallback;

import com.talsatra.www.MainActivity;

import java.util.Map;

public final class ActivityCallback implements ActivityResultCallback {
    public final MainActivity context;
    public final int mode;

    public ActivityCallback(MainActivity context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (mode) {
            case 1:
                context.deliverFileChooserResult((Uri[]) result);
                break;
            case 2: {
                // Granted only when every asked permission was granted.
                Map grants = (Map) result;
                boolean granted = !grants.isEmpty() && !grants.containsValue(Boolean.FALSE);
                PermissionRequest request = context.pendingPermissionRequest;
                if (granted) request.grant(context.pendingPermissionResources);
                else request.deny();
                context.pendingPermissionRequest = null;
                context.pendingPermissionResources = null;
                break;
            }
            case 3:
                context.speechBridge.onPermissionResult(Boolean.TRUE.equals(result));
                break;
            case 4:
                context.accessibilityBridge.onSettingsResult();
                break;
        }
    }
}
