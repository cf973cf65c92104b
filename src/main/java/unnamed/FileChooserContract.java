/*
 * The result contracts MainActivity registers, by kind:
 * 0 = request multiple permissions (String[] -> Map permission -> Boolean granted),
 * 1 = request one permission (String -> Boolean granted) or start the given Intent (-> result code),
 * 2 = file chooser (FileChooserParams or its Intent -> Uri[] of the picked file, or null).
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebChromeClient;

import java.util.HashMap;

public final class FileChooserContract extends ResultContract {
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public final int kind;

    public FileChooserContract(int kind) {
        this.kind = kind;
    }

    @Override
    public final Intent createIntent(Context context, Object input) {
        if (input instanceof Intent) return (Intent) input;
        if (input instanceof WebChromeClient.FileChooserParams) return ((WebChromeClient.FileChooserParams) input).createIntent();
        String[] permissions = input instanceof String ? new String[] {(String) input} : (String[]) input;
        return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, permissions);
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        if (kind == 2) {
            // FileChooserParams.parseResult's rule; that call needs a WebView provider, absent here.
            Uri uri = resultCode != Activity.RESULT_OK || intent == null ? null : intent.getData();
            return uri == null ? null : new Uri[] {uri};
        }
        int[] grants = intent == null ? null : intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
        if (kind == 1) {
            if (grants == null) return Integer.valueOf(resultCode);
            return Boolean.valueOf(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
        }
        HashMap result = new HashMap();
        if (resultCode != Activity.RESULT_OK || grants == null) return result;
        String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
        for (int i = 0; i < permissions.length; i++) result.put(permissions[i], Boolean.valueOf(grants[i] == PackageManager.PERMISSION_GRANTED));
        return result;
    }
}
