/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat/activity are AARs not usable
 * by Maven): a plain Activity with the activity-result registry of ComponentActivity and its
 * registerForActivityResult; results and permission answers go back through the registry to the
 * callback, the contract parsing them.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;

import unnamed.FileChooserContract;
import unnamed.ResultContract;
import unnamed.ResultLauncherImpl;

public class AppCompatActivity extends Activity {
    public final ActivityResultRegistry registry = new ActivityResultRegistry(this);
    public int nextRequestCode = 0x10000;

    public final ResultLauncherImpl registerForActivityResult(ActivityResultCallback callback, ResultContract contract) {
        String key = registry.register(nextRequestCode++, callback, contract);
        return new ResultLauncherImpl(registry, key, contract, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!registry.dispatchResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent data = new Intent().putExtra(FileChooserContract.EXTRA_PERMISSIONS, permissions)
                .putExtra(FileChooserContract.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        if (!registry.dispatchResult(requestCode, Activity.RESULT_OK, data)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
