package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndIconJobTest {
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void completedDownloadStartsInstallerAndAnswersPage() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject started = new JSONObject(activity.appUpdateBridge.downloadAndInstall(
                "{\"url\":\"https://www.app-host.example/app.apk\",\"requestId\":\"r1\"}"));
        assertTrue(started.getBoolean("ok"));
        long id = started.getLong("downloadId");

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__ZHIBAO_APP_UPDATE_EVENT__")
                && js.contains("{\"ok\":true,\"requestId\":\"r1\",\"downloadId\":" + id + "}"));
    }

    @Test
    public void downloadWithoutUrlIsRefused() throws Exception {
        MainActivity activity = start();
        JSONObject answer = new JSONObject(activity.appUpdateBridge.downloadAndInstall("{\"requestId\":\"r2\"}"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("no_url", answer.getString("code"));
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void pageSwitchesLauncherIcon() throws Exception {
        MainActivity activity = start();
        PackageManager pm = activity.getPackageManager();
        ComponentName def = new ComponentName(activity, "com.talsatra.www.MainActivityDefaultIcon");
        ComponentName mic = new ComponentName(activity, "com.talsatra.www.MainActivityMicShieldIcon");
        assertEquals("mic_shield", new JSONObject(activity.appIconManager.getCurrentIcon()).getString("iconId"));

        assertTrue(new JSONObject(activity.appIconManager.setIcon("default")).getBoolean("ok"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(def));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(mic));
        assertEquals("default", new JSONObject(activity.appIconManager.getCurrentIcon()).getString("iconId"));
    }

    @Test
    public void unknownIconIdIsRefused() throws Exception {
        MainActivity activity = start();
        JSONObject answer = new JSONObject(activity.appIconManager.setIcon("rainbow"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("unknown_icon", answer.getString("code"));
        assertNull(activity.getSharedPreferences("zhibao_app_icon", 0).getString("icon_id", null));
    }
}
