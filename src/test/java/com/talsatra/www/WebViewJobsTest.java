package com.talsatra.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AndroidBridge;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private static MainActivity started() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A camera / microphone request as the page's getUserMedia makes it. */
    static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String resource) {
            resources = new String[] {resource};
        }

        @Override public Uri getOrigin() { return Uri.parse("https://app.portal.example"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void rootPagesGoToLoginAndPayLinksToAChooser() {
        MainActivity activity = started();
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.portal.example/?from=ad&mb=D1"));
        assertEquals("https://app.portal.example/login?mb=D1", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.site.example"));
        assertEquals("https://m.site.example/login", shadowOf(web).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://notsite.example/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.portal.example/shop"));

        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.portal.example/pay/1"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("https://app.portal.example/pay/1"), view.getData());

        // No app can take it: the toast tells, and the WebView still does not load it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.portal.example/x?outBrowser=1"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open browser: "));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        MainActivity activity = started();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        assertTrue(chrome.onShowFileChooser(activity.webView, v -> answer[0] = v, params));
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(activity).receiveResult(launched.intent, -1, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answer[0]);
        assertNull(activity.fileCallback);
        assertNull(activity.fileChooserParams);
    }

    /** Answers the last permission request as Android does, through the activity's result dispatch. */
    private static ShadowActivity.PermissionsRequest answer(MainActivity activity, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
        return asked;
    }

    @Test
    public void pagePermissionRequestsAreAskedGrantedAndDenied() {
        MainActivity activity = started();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertArrayEquals(new String[] {"android.permission.CAMERA"}, answer(activity, 0).requestedPermissions);
        assertArrayEquals(camera.resources, camera.granted);
        assertNull(activity.pendingPermissionRequest);

        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        ShadowActivity.PermissionsRequest asked = answer(activity, -1);
        assertTrue(mic.denied);
        assertNull(mic.granted);

        // Already held: granted at once, nothing asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        PageRequest again = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(again);
        assertArrayEquals(again.resources, again.granted);
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backGoesBackInHistoryElseIsLeftToTheActivity() {
        MainActivity activity = started();
        WebView web = activity.webView;
        ShadowWebView shadow = shadowOf(web);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The WebView's provider hands keys to this listener; the shadow's provider does not.
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");

        shadow.setCanGoBack(false);
        assertFalse(listener.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(0, shadow.getGoBackInvocations());

        shadow.setCanGoBack(true);
        assertTrue(listener.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(listener.onKey(web, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
    }

    @Test
    public void networkLossReachesThePage() {
        MainActivity activity = started();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(activity.networkCallback));
        AndroidBridge bridge = (AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(network, caps);
        assertFalse(bridge.isOnline());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertTrue(bridge.isOnline());

        activity.networkCallback.onLost(network);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("window.__setAndroidNetworkStatus(false)"));
        activity.networkCallback.onAvailable(network);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("window.__setAndroidNetworkStatus(true)"));
    }
}
