/*
 * Stand-in for androidx's ActivityResultRegistry as ComponentActivity makes it (androidx activity
 * is an AAR not usable by Maven). Keeps key -> request code (keyToRc), the launched keys
 * (launchedKeys), and for each code its key, callback and contract; launches a contract's intent
 * as a permission request or an activity for result, and dispatches the result back.
 */
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.FileChooserContract;
import unnamed.ResultContract;

public class ActivityResultRegistry {
    public final Activity activity;
    public HashMap keyToRc = new HashMap();
    public ArrayList launchedKeys = new ArrayList();
    public final HashMap codeToKey = new HashMap();
    public final HashMap callbacks = new HashMap();
    public final HashMap contracts = new HashMap();

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public final String register(int requestCode, ActivityResultCallback callback, ResultContract contract) {
        String key = "activity_rq#" + requestCode;
        keyToRc.put(key, requestCode);
        codeToKey.put(requestCode, key);
        callbacks.put(key, callback);
        contracts.put(key, contract);
        return key;
    }

    public void onLaunch(int requestCode, ResultContract contract, Object input) {
        Intent intent = contract.createIntent(activity, input);
        if (FileChooserContract.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            activity.requestPermissions(intent.getStringArrayExtra(FileChooserContract.EXTRA_PERMISSIONS), requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Returns false when the code was not registered here. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = (String) codeToKey.get(requestCode);
        if (key == null) return false;
        launchedKeys.remove(key);
        ResultContract contract = (ResultContract) contracts.get(key);
        ((ActivityResultCallback) callbacks.get(key)).onActivityResult(contract.parseResult(resultCode, data));
        return true;
    }
}
