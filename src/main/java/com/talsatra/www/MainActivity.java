/*
 * Hosts a web app inside a WebView and connects it to native features. onCreate configures the
 * WebView and registers four result launchers. It then exposes JavaScript bridge objects under
 * paired names and injects document-start scripts for status-bar height, network state and camera
 * focus. Next it registers a default-network callback, loads the login page with a device
 * identifier, and schedules a timeout action. Fields hold the bridges and pending file-chooser and
 * permission requests so other callbacks can complete them. onDestroy cancels, denies or releases
 * each of these, and onResume re-pushes window styling and online state.
 */
package com.talsatra.www;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.AppHolder;
import unnamed.AppIconManager;
import unnamed.AppUpdateBridge;
import unnamed.ActivityCallback;
import unnamed.AndroidBridge;
import unnamed.AiMemoryBridge;
import unnamed.WindowApiCalls;
import unnamed.ResultLauncherImpl;
import unnamed.SherpaTtsBridge;
import unnamed.KeyListener;
import unnamed.VoiceActivityRecorder;
import unnamed.OnlineStateUpdater;
import unnamed.RecordingSettings;
import unnamed.ChromeClient;
import unnamed.RecorderHost;
import unnamed.RecognizerModel;
import unnamed.MainWebViewClient;
import unnamed.NetworkCallback;
import unnamed.FileChooserContract;
import unnamed.SpeechRequest;
import unnamed.ServiceWorkerHandle;
import unnamed.InsetsHelper;
import unnamed.ScriptInjector;
import unnamed.DelayedAction;
import unnamed.EventSink;
import unnamed.ServiceWorkerSettingsUtil;
import unnamed.ResultHandler;
import unnamed.FeatureFlags;

public class MainActivity extends AppCompatActivity {
    public WebView webView;
    public RecorderHost speechBridge;
    public SherpaTtsBridge ttsBridge;
    public AppUpdateBridge appUpdateBridge;
    public EventSink accessibilityBridge;
    public AiMemoryBridge memoryBridge;
    public AppIconManager appIconManager;
    /**
     * Pending file chooser callback. deliverFileChooserResult invokes it at most once and then
     * clears it.
     */
    public ValueCallback fileCallback;
    /**
     * Each launcher is assigned in onCreate, before the activity starts, as
     * registerForActivityResult requires.
     */
    public ResultLauncherImpl fileChooserLauncher, storageLauncher, speechPermissionLauncher;
    public ResultLauncherImpl accessibilityPermissionLauncher;
    public ConnectivityManager connectivityManager;
    public NetworkCallback networkCallback;
    /**
     * Posted 3000 ms after the login page starts loading. onDestroy removes it so it cannot run
     * after teardown.
     */
    public final DelayedAction loginTimeoutRunnable = new DelayedAction(6, this);
    /**
     * Lazily filled caches. cameraFocusScript holds the asset text, or an empty string after a
     * failed read. networkBridgeScript is built on its first injection.
     */
    public String cameraFocusScript, networkBridgeScript;
    /**
     * A page permission request still awaiting an answer, with its resources. onDestroy denies it
     * if it is still open.
     */
    public String[] pendingPermissionResources;
    public PermissionRequest pendingPermissionRequest;
    public WebChromeClient.FileChooserParams fileChooserParams;
    public static final int ZERO = 0x0;
    /**
     * Maps WebView capture resources to runtime permissions. For example, [VIDEO_CAPTURE,
     * AUDIO_CAPTURE] gives [CAMERA, RECORD_AUDIO]. Unknown resources or a null array give an empty
     * array.
     */
    public static String[] mapResourcesToPermissions(String[] resources) {
        ArrayList permissions = new ArrayList();
        if (containsResource("android.webkit.resource.VIDEO_CAPTURE", resources)) permissions.add("android.permission.CAMERA");
        if (containsResource("android.webkit.resource.AUDIO_CAPTURE", resources)) permissions.add("android.permission.RECORD_AUDIO");
        return (String[])permissions.toArray(new String[0]);
    }
    /**
     * A null array yields false. value must be non-null, because equals is called on it.
     */
    public static boolean containsResource(String value, String[] array) {
        if (array == null) return false;
        for (String item : array) {
            if (value.equals(item)) return true;
        }
        return false;
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveWindow();
        setContentView(R.layout.activity_main);
        // The stored icon id is normalized to one of the two known launcher aliases.
        String activeIconId = "mic_shield".equals(getSharedPreferences("zhibao_app_icon", Context.MODE_PRIVATE).getString("icon_id", "mic_shield")) ? "mic_shield" : "default";
        String activeAlias = "mic_shield".equals(activeIconId) ? "mic_shield" : "default";
        PackageManager packageManager = getPackageManager();
        // Passes true only for the alias that matches the stored id, so exactly one launcher alias
        // is requested as enabled. Any stored value other than mic_shield selects the default
        // alias.
        AppIconManager.setComponentEnabled(this, packageManager, "MainActivityDefaultIcon", "default".equals(activeAlias));
        AppIconManager.setComponentEnabled(this, packageManager, "MainActivityMicShieldIcon", "mic_shield".equals(activeAlias));
        // All four launchers share the ActivityCallback type, and the codes 1 to 4 keep them
        // apart.
        fileChooserLauncher = registerForActivityResult(new ActivityCallback(this, 1), new FileChooserContract(2));
        storageLauncher = registerForActivityResult(new ActivityCallback(this, 2), new FileChooserContract(0));
        speechPermissionLauncher = registerForActivityResult(new ActivityCallback(this, 3), new FileChooserContract(1));
        accessibilityPermissionLauncher = registerForActivityResult(new ActivityCallback(this, 4), new FileChooserContract(1));
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Page media may start playing without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        String userAgent = settings.getUserAgentString();
        // The contains check keeps the marker from being appended twice. An empty agent string is
        // left unchanged.
        if (!TextUtils.isEmpty(userAgent) && !userAgent.contains("ZhibaoAndroidWebView")) settings.setUserAgentString(userAgent + " ZhibaoAndroidWebView/1.0");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Each service-worker setting is applied only when the WebView reports the matching
        // feature. Any exception leaves the defaults in place and startup continues.
        if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
            try {
                ServiceWorkerHandle serviceWorkerController = (ServiceWorkerHandle) AppHolder.INSTANCE.value;
                if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_CACHE_MODE")) {
                    ServiceWorkerSettingsUtil.setCacheMode(serviceWorkerController.getSettings(), WebSettings.LOAD_DEFAULT);
                }
                if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_CONTENT_ACCESS")) {
                    ServiceWorkerSettingsUtil.setAllowContentAccess(serviceWorkerController.getSettings(), true);
                }
                if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_FILE_ACCESS")) {
                    ServiceWorkerSettingsUtil.setAllowFileAccess(serviceWorkerController.getSettings(), true);
                }
                if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_BLOCK_NETWORK_LOADS")) {
                    ServiceWorkerSettingsUtil.setBlockNetworkLoads(serviceWorkerController.getSettings(), false);
                }
            } catch (Exception e) {}
        }
        // Interfaces are added before loadUrl so the first page load already sees them. Each
        // bridge is registered under two names; for example, NativeSpeech and AiInventorySpeech
        // share one RecorderHost.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        speechBridge = new RecorderHost(this, webView, new ResultHandler(18, this), speechPermissionLauncher);
        webView.addJavascriptInterface(speechBridge, "NativeSpeech");
        webView.addJavascriptInterface(speechBridge, "AiInventorySpeech");
        ttsBridge = new SherpaTtsBridge(this, webView, new ActivityCallback(this, 0));
        webView.addJavascriptInterface(ttsBridge, "NativeTTS");
        webView.addJavascriptInterface(ttsBridge, "AiInventoryTTS");
        accessibilityBridge = new EventSink(this, webView, accessibilityPermissionLauncher);
        webView.addJavascriptInterface(accessibilityBridge, "ZhibaoAccessibility");
        webView.addJavascriptInterface(accessibilityBridge, "NativeAccessibility");
        memoryBridge = new AiMemoryBridge(this);
        webView.addJavascriptInterface(memoryBridge, "ZhibaoMemory");
        webView.addJavascriptInterface(memoryBridge, "NativeMemory");
        appUpdateBridge = new AppUpdateBridge(this, webView);
        webView.addJavascriptInterface(appUpdateBridge, "ZhibaoAppUpdate");
        webView.addJavascriptInterface(appUpdateBridge, "NativeAppUpdate");
        appIconManager = new AppIconManager(this);
        webView.addJavascriptInterface(appIconManager, "ZhibaoAppIcon");
        webView.addJavascriptInterface(appIconManager, "NativeAppIcon");
        RecorderHost recorderHost = speechBridge;
        // Puts the bridges in a known state: default recording settings, and a prefetch of a zh-CN
        // voice at rate 1.25 unless the TTS bridge is already released.
        if (recorderHost != null) recorderHost.applySettings(RecordingSettings.defaults());
        SherpaTtsBridge tts = ttsBridge;
        if (tts != null && !tts.released) tts.engine.prefetch(new SpeechRequest("zh-CN", "zh_female_1", "zh_female_1", 1.25f, 1.0f, "app-start-tts:zh-CN:zh_female_1:1.25:1"));
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                // The height is in dp (see getStatusBarHeight). It reaches the page as globals and
                // as the CSS variables --android-status-bar-height and --native-status-bar-height
                // before any page script runs.
                int statusBarHeight = getStatusBarHeight();
                String script = "(function(){var h=" + statusBarHeight + ";window.ZhibaoClientType='android';try{window.NativeClient=Object.assign({},window.NativeClient||{},{type:'android',app:'zhibao'});}catch(e){}window.__ANDROID_STATUS_BAR_HEIGHT__=h;window.__ANDROID_SAFE_AREA_TOP__=h;try{document.documentElement.style.setProperty('--android-status-bar-height',h+'px');}catch(e){}try{document.documentElement.style.setProperty('--native-status-bar-height',h+'px');}catch(e){}})();";
                ScriptInjector.addDocumentStartScript(webView, script, Collections.singleton("*"));
            } catch (Exception e) {}
        }
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                // The script overrides navigator.onLine to read __ANDROID_WEBVIEW_ONLINE__ once
                // that is a boolean. Its __setAndroidNetworkStatus always fires
                // native-network-change, but fires online or offline only when the value changes.
                // It seeds the state from AndroidBridge.isOnline, and a global flag stops it
                // installing twice per page.
                ScriptInjector.addDocumentStartScript(webView, networkBridgeScript != null ? networkBridgeScript : (networkBridgeScript = "(function(){if(window.__androidNetworkBridgeInstalled){return;}window.__androidNetworkBridgeInstalled=true;var originalOnline=navigator.onLine;try{Object.defineProperty(Navigator.prototype,'onLine',{configurable:true,get:function(){return typeof window.__ANDROID_WEBVIEW_ONLINE__==='boolean'?window.__ANDROID_WEBVIEW_ONLINE__:originalOnline;}});}catch(e){}window.__setAndroidNetworkStatus=function(online){online=!!online;var changed=window.__ANDROID_WEBVIEW_ONLINE__!==online;window.__ANDROID_WEBVIEW_ONLINE__=online;var detail={online:online,status:online?'online':'offline'};try{window.dispatchEvent(new CustomEvent('native-network-change',{detail:detail}));}catch(e){}if(changed){try{window.dispatchEvent(new Event(online?'online':'offline'));}catch(e){}}};try{if(window.AndroidBridge&&typeof window.AndroidBridge.isOnline==='function'){window.__setAndroidNetworkStatus(!!window.AndroidBridge.isOnline());}}catch(e){}})();"), Collections.singleton("*"));
            } catch (Exception e) {}
        }
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            // An empty result, from a missing asset or a read error, skips the injection.
            String focusScript = loadCameraFocusScript();
            if (!TextUtils.isEmpty(focusScript)) {
                try {
                    ScriptInjector.addDocumentStartScript(webView, focusScript, Collections.singleton("*"));
                } catch (Exception e) {}
            }
        }
        // Registers at most once. If registration throws, the callback is dropped so onDestroy
        // skips unregistering it.
        if (networkCallback == null) {
            connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            if (connectivityManager != null) {
                networkCallback = new NetworkCallback(this);
                try {
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                } catch (Exception e) {
                    networkCallback = null;
                }
            }
        }
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setOnKeyListener(new KeyListener(this));
        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        // Without a usable ANDROID_ID, fall back to a SHA-256 hash of build properties.
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            androidId = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Each byte becomes two lowercase hex digits, giving a 64-character id. Formatter
                // treats a negative byte as unsigned, so -1 prints as ff.
                byte[] hashBytes = digest.digest(androidId.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte b : hashBytes) {
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                androidId = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                // Fallback when SHA-256 is unavailable: the decimal String.hashCode of the
                // concatenated properties, which may be negative.
                androidId = String.valueOf(androidId.hashCode());
            }
        }
        // The id is appended without URL encoding as the mb query parameter.
        webView.loadUrl("https://www.app-host.example/login?mb=" + androidId);
        webView.postDelayed(loginTimeoutRunnable, 3000);
    }
    @Override
    public final void onDestroy() {
        // Cancels the pending timeout first so it cannot run once teardown has started.
        webView.removeCallbacks(loginTimeoutRunnable);
        // A null result tells WebView the file selection was cancelled.
        deliverFileChooserResult(null);
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
            pendingPermissionResources = null;
        }
        if (speechBridge != null) {
            RecorderHost bridge = speechBridge;
            VoiceActivityRecorder recorderToStop = null;
            // Under the bridge lock, the bridge is marked released and its recorder is detached.
            // The recorder is stopped and released only after the lock is dropped.
            synchronized (bridge.lock) {
                bridge.released = true;
                bridge.pendingSettings = null;
                recorderToStop = bridge.activeRecorder;
                bridge.activeRecorder = null;
            }
            if (recorderToStop != null) {
                recorderToStop.finishing = true;
                recorderToStop.stopped = true;
                recorderToStop.release();
            }
            // shutdownNow interrupts running tasks and discards queued ones.
            bridge.workerExecutor.shutdownNow();
            bridge.resultExecutor.shutdownNow();
            RecognizerModel model = bridge.recognizerModel;
            // The recognizer is freed while holding the model's monitor. Errors from release are
            // ignored, and the reference is cleared either way.
            synchronized (model) {
                OfflineRecognizer recognizer = model.recognizer;
                if (recognizer != null) {
                    try {
                        recognizer.release();
                    } catch (Throwable ignored) {
                    }
                    model.recognizer = null;
                }
            }
            speechBridge = null;
        }
        if (ttsBridge != null) {
            ttsBridge.release();
            ttsBridge = null;
        }
        if (appUpdateBridge != null) {
            AppUpdateBridge updateBridge = appUpdateBridge;
            Activity activity = updateBridge.activityRef.get();
            // The receiver is unregistered only while the referenced activity still exists.
            // Failures are ignored, and the receiver and pending requests are cleared regardless.
            if (activity != null && updateBridge.receiver != null) {
                try {
                    activity.unregisterReceiver(updateBridge.receiver);
                } catch (Exception e) {
                }
            }
            updateBridge.receiver = null;
            updateBridge.pendingRequests.clear();
            appUpdateBridge = null;
        }
        accessibilityBridge = null;
        memoryBridge = null;
        appIconManager = null;
        if (connectivityManager != null && networkCallback != null) {
            try {
                // The finally block clears networkCallback even when unregistering throws.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
            } finally {
                networkCallback = null;
            }
        }
        // The superclass teardown runs last, after all bridges are released.
        super.onDestroy();
    }
    /**
     * Draws content under a transparent status bar. LAYOUT_FULLSCREEN and LAYOUT_STABLE extend the
     * layout behind the bar, and clearing FULLSCREEN keeps the bar visible. LIGHT_STATUS_BAR
     * requests dark icons, and on R and above the same light appearance is also set through
     * WindowInsetsController.
     */
    public final void applyImmersiveWindow() {
        Window window = getWindow();
        if (window == null) return;
        int apiLevel = Build.VERSION.SDK_INT;
        window.setStatusBarColor(Color.TRANSPARENT);
        if (apiLevel >= Build.VERSION_CODES.Q) {
            WindowApiCalls.disableStatusBarContrast(window);
        }
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags = flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags = flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
        if (apiLevel >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                InsetsHelper.setLightStatusBars(insetsController);
            }
        }
    }
    /**
     * Null uris mean cancellation. fileChooserParams is cleared even when no callback is pending.
     */
    public final void deliverFileChooserResult(Uri[] uris) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uris);
            fileCallback = null;
        }
        fileChooserParams = null;
    }
    /**
     * Reads camera_focus.js from assets once and caches it. After a failed read an empty string is
     * cached, so later calls neither retry nor throw.
     */
    public final String loadCameraFocusScript() {
        if (cameraFocusScript != null) return cameraFocusScript;
        try {
            InputStream inputStream = getAssets().open("camera_focus.js");
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    // Reads 4 KiB at a time until read returns -1, then decodes the whole buffer
                    // as UTF-8.
                    byte[] buffer = new byte[0x1000];
                    while (true) {
                        int readCount = inputStream.read(buffer);
                        if (readCount == -1) break;
                        outputStream.write(buffer, 0, readCount);
                    }
                    cameraFocusScript = outputStream.toString("UTF-8");
                    outputStream.close();
                    inputStream.close();
                    return cameraFocusScript;
                } catch (Throwable error) {
                    try {
                        outputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            } catch (Throwable error) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
        } catch (Exception e) {
            cameraFocusScript = "";
        }
        return cameraFocusScript;
    }
    /**
     * Converts the platform's status_bar_height pixel size to dp: 63 px at density 2.625 gives 24.
     * A missing resource or a failed lookup gives 0, and a null or non-positive density counts as
     * 1.
     */
    public final int getStatusBarHeight() {
        int height;
        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            height = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
        } catch (Exception e) {
            height = 0;
        }
        if (height <= 0) return 0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density;
        if (metrics == null || (density = metrics.density) <= 0.0f) {
            density = 1.0f;
        }
        return Math.max(0, Math.round(height / density));
    }
    /**
     * True only when the active network reports NET_CAPABILITY_INTERNET. A missing manager, no
     * active network, null capabilities or any exception all give false. If the field is unset,
     * the system service is looked up again.
     */
    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = null;
            if (connectivityManager != null) {
                cm = connectivityManager;
            } else {
                cm = (ConnectivityManager) getSystemService("connectivity");
            }
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null) {
                return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Skipped until the WebView exists. The update is posted to the UI thread because WebView must
     * be used from that thread.
     */
    public final void notifyNetworkStatus(boolean online) {
        if (webView == null) return;
        runOnUiThread(new OnlineStateUpdater(this, online));
    }
    @Override
    public final void onResume() {
        // Each resume re-applies the window flags and sends the page a fresh online state from
        // isNetworkAvailable.
        super.onResume();
        applyImmersiveWindow();
        notifyNetworkStatus(isNetworkAvailable());
    }
}
