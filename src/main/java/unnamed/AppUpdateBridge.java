/*
 * JavaScript bridge (ZhibaoAppUpdate / NativeAppUpdate) that downloads an update APK with the
 * system DownloadManager, follows the download's end with a receiver, starts the package
 * installer on the file and answers the page's pending request with an event posted to
 * window.__ZHIBAO_APP_UPDATE_EVENT__.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateBridge {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public final WeakReference<Activity> activityRef;
    public final WeakReference<WebView> webViewRef;
    /** Registered on the first download; MainActivity.onDestroy unregisters it. */
    public BroadcastReceiver receiver;
    /** Download id to the page's requestId; filled on the JavaBridge thread, read on the main thread. */
    public final Map<Long, String> pendingRequests = new ConcurrentHashMap<>();

    public AppUpdateBridge(Activity activity, WebView webView) {
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Takes {"url":..., "requestId":...}; answers at once with the download id, and later with an
     * event once the download has ended.
     */
    @JavascriptInterface
    public String downloadAndInstall(String payloadJson) {
        JSONObject payload;
        try {
            payload = new JSONObject(TextUtils.isEmpty(payloadJson) ? "{}" : payloadJson);
        } catch (JSONException e) {
            payload = new JSONObject();
        }
        String url = payload.optString("url", "").trim();
        String requestId = payload.optString("requestId", "");
        Activity activity = activityRef.get();
        if (TextUtils.isEmpty(url)) {
            return resultJson(requestId, -1L, false, "no_url", "Missing update url.").toString();
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L));
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The broadcast comes from the download provider, another app, so it must be exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        pendingRequests.put(downloadId, requestId);
        return resultJson(requestId, downloadId, true, "", "").toString();
    }

    /** Runs on the main thread; downloads that this bridge did not start are ignored. */
    public final void onDownloadComplete(long downloadId) {
        String requestId = pendingRequests.remove(downloadId);
        Activity activity = activityRef.get();
        if (requestId == null || activity == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        int status = DownloadManager.STATUS_FAILED;
        int reason = 0;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            }
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            postEvent(resultJson(requestId, downloadId, false, "download_failed", "Download failed, reason " + reason + "."));
            return;
        }
        // Without the user's leave to install from this app, its settings page is opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            postEvent(resultJson(requestId, downloadId, false, "install_not_allowed", "Allow installs from this app, then retry."));
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(manager.getUriForDownloadedFile(downloadId), APK_MIME_TYPE);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
        postEvent(resultJson(requestId, downloadId, true, "", ""));
    }

    // Called on the main thread, where evaluateJavascript must run.
    public final void postEvent(JSONObject payload) {
        WebView webView = webViewRef.get();
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(EventSink.eventScript("window.__ZHIBAO_APP_UPDATE_EVENT__", payload), null);
    }

    public static JSONObject resultJson(String requestId, long downloadId, boolean ok, String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            result.put("requestId", requestId);
            if (downloadId >= 0) {
                result.put("downloadId", downloadId);
            }
            if (!TextUtils.isEmpty(code)) {
                result.put("code", code);
                result.put("message", message);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
