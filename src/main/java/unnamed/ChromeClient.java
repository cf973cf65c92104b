/*
 * The WebView's chrome client: opens the file chooser for the page and answers the page's
 * camera / microphone requests, asking Android for the permissions it lacks first.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talsatra.www.MainActivity;

import java.util.ArrayList;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An older chooser still open is answered with no files.
        activity.deliverFileChooserResult(null);
        activity.fileCallback = filePathCallback;
        activity.fileChooserParams = fileChooserParams;
        try {
            activity.fileChooserLauncher.launch(fileChooserParams);
        } catch (Exception e) {
            // Not shown: the WebView must not get an answer then.
            activity.fileCallback = null;
            activity.fileChooserParams = null;
            return false;
        }
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        ArrayList missing = new ArrayList();
        for (String permission : MainActivity.mapResourcesToPermissions(resources)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            request.grant(resources);
            return;
        }
        activity.pendingPermissionRequest = request;
        activity.pendingPermissionResources = resources;
        activity.storageLauncher.launch(missing.toArray(new String[0]));
    }
}
