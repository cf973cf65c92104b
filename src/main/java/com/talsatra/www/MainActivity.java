package com.talsatra.www;

import android.app.Activity;
import android.content.pm.PackageManager;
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
    public ValueCallback fileCallback;
    public ResultLauncherImpl fileChooserLauncher, storageLauncher, speechPermissionLauncher;
    public ResultLauncherImpl accessibilityPermissionLauncher;
    public ConnectivityManager connectivityManager;
    public NetworkCallback networkCallback;
    public final DelayedAction loginTimeoutRunnable = new DelayedAction(6, this);
    public String cameraFocusScript, networkBridgeScript;
    public String[] pendingPermissionResources;
    public PermissionRequest pendingPermissionRequest;
    public WebChromeClient.FileChooserParams fileChooserParams;
    public static final int ZERO = 0x0;
    public static String[] mapResourcesToPermissions(String[] resources) {
        ArrayList permissions = new ArrayList();
        if (containsResource("android.webkit.resource.VIDEO_CAPTURE", resources)) permissions.add("android.permission.CAMERA");
        if (containsResource("android.webkit.resource.AUDIO_CAPTURE", resources)) permissions.add("android.permission.RECORD_AUDIO");
        return (String[])permissions.toArray(new String[0x0]);
    }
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
        String activeIconId = "mic_shield".equals(getSharedPreferences("zhibao_app_icon", 0).getString("icon_id", "mic_shield")) ? "mic_shield" : "default";
        String activeAlias = "mic_shield".equals(activeIconId) ? "mic_shield" : "default";
        PackageManager packageManager = getPackageManager();
        AppIconManager.setComponentEnabled(this, packageManager, "MainActivityDefaultIcon", "default".equals(activeAlias));
        AppIconManager.setComponentEnabled(this, packageManager, "MainActivityMicShieldIcon", "mic_shield".equals(activeAlias));
        fileChooserLauncher = k(new ActivityCallback(this, 1), new FileChooserContract(2));
        storageLauncher = k(new ActivityCallback(this, 2), new FileChooserContract(0));
        speechPermissionLauncher = k(new ActivityCallback(this, 3), new FileChooserContract(1));
        accessibilityPermissionLauncher = k(new ActivityCallback(this, 4), new FileChooserContract(1));
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(-1);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        String userAgent = settings.getUserAgentString();
        if (!TextUtils.isEmpty(userAgent) && !userAgent.contains("ZhibaoAndroidWebView")) settings.setUserAgentString(userAgent + " ZhibaoAndroidWebView/1.0");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
            try {
                ServiceWorkerHandle serviceWorkerController = (ServiceWorkerHandle) AppHolder.INSTANCE.value;
                if (FeatureFlags.isFeatureSupported("SERVICE_WORKER_CACHE_MODE")) {
                    ServiceWorkerSettingsUtil.setCacheMode(serviceWorkerController.getSettings(), -1);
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
        if (recorderHost != null) recorderHost.applySettings(RecordingSettings.defaults());
        SherpaTtsBridge ttsBridge2 = ttsBridge;
        if (ttsBridge2 != null && !ttsBridge2.released) ttsBridge2.engine.prefetch(new SpeechRequest("zh-CN", "zh_female_1", "zh_female_1", 1.25f, 1.0f, "app-start-tts:zh-CN:zh_female_1:1.25:1"));
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                int statusBarHeight = getStatusBarHeight();
                String script = "(function(){var h=" + statusBarHeight + ";window.ZhibaoClientType='android';try{window.NativeClient=Object.assign({},window.NativeClient||{},{type:'android',app:'zhibao'});}catch(e){}window.__ANDROID_STATUS_BAR_HEIGHT__=h;window.__ANDROID_SAFE_AREA_TOP__=h;try{document.documentElement.style.setProperty('--android-status-bar-height',h+'px');}catch(e){}try{document.documentElement.style.setProperty('--native-status-bar-height',h+'px');}catch(e){}})();";
                ScriptInjector.addDocumentStartScript(webView, script, Collections.singleton("*"));
            } catch (Exception e) {}
        }
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                ScriptInjector.addDocumentStartScript(webView, networkBridgeScript != null ? networkBridgeScript : (networkBridgeScript = "(function(){if(window.__androidNetworkBridgeInstalled){return;}window.__androidNetworkBridgeInstalled=true;var originalOnline=navigator.onLine;try{Object.defineProperty(Navigator.prototype,'onLine',{configurable:true,get:function(){return typeof window.__ANDROID_WEBVIEW_ONLINE__==='boolean'?window.__ANDROID_WEBVIEW_ONLINE__:originalOnline;}});}catch(e){}window.__setAndroidNetworkStatus=function(online){online=!!online;var changed=window.__ANDROID_WEBVIEW_ONLINE__!==online;window.__ANDROID_WEBVIEW_ONLINE__=online;var detail={online:online,status:online?'online':'offline'};try{window.dispatchEvent(new CustomEvent('native-network-change',{detail:detail}));}catch(e){}if(changed){try{window.dispatchEvent(new Event(online?'online':'offline'));}catch(e){}}};try{if(window.AndroidBridge&&typeof window.AndroidBridge.isOnline==='function'){window.__setAndroidNetworkStatus(!!window.AndroidBridge.isOnline());}}catch(e){}})();"), Collections.singleton("*"));
            } catch (Exception e) {}
        }
        if (FeatureFlags.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            String focusScript = loadCameraFocusScript();
            if (!TextUtils.isEmpty(focusScript)) {
                try {
                    ScriptInjector.addDocumentStartScript(webView, focusScript, Collections.singleton("*"));
                } catch (Exception e) {}
            }
        }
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
                byte[] hashBytes = digest.digest(androidId.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (byte b : hashBytes) {
                    Object[] objArr = new Object[1];
                    objArr[0] = Byte.valueOf(b);
                    sb.append(String.format(Locale.US, "%02x", objArr));
                }
                androidId = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                androidId = String.valueOf(androidId.hashCode());
            }
        }
        webView.loadUrl("https://www.app-host.example/login?mb=" + androidId);
        webView.postDelayed(loginTimeoutRunnable, 3000);
    }
    @Override
    public final void onDestroy() {
        webView.removeCallbacks(loginTimeoutRunnable);
        deliverFileChooserResult(null);
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
            pendingPermissionRequest = null;
            pendingPermissionResources = null;
        }
        if (speechBridge != null) {
            RecorderHost bridge = speechBridge;
            VoiceActivityRecorder recorderToStop = null;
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
            bridge.workerExecutor.shutdownNow();
            bridge.resultExecutor.shutdownNow();
            RecognizerModel model = bridge.recognizerModel;
            synchronized (model) {
                OfflineRecognizer recognizer = (OfflineRecognizer) model.recognizer;
                if (recognizer != null) {
                    try {
                        recognizer.release();
                    } catch (Throwable th) {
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
            AppUpdateBridge bridge2 = appUpdateBridge;
            Activity activity = (Activity) bridge2.activityRef.get();
            if (activity != null && bridge2.receiver != null) {
                try {
                    activity.unregisterReceiver(bridge2.receiver);
                } catch (Exception e) {
                }
            }
            bridge2.receiver = null;
            bridge2.pendingRequests.clear();
            appUpdateBridge = null;
        }
        accessibilityBridge = null;
        memoryBridge = null;
        appIconManager = null;
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
            } finally {
                networkCallback = null;
            }
        }
        super.onDestroy();
    }
    public final void applyImmersiveWindow() {
        Window window = getWindow();
        if (window == null) return;
        int apiLevel = Build.VERSION.SDK_INT;
        window.setStatusBarColor(0x0);
        if (apiLevel >= 29) {
            WindowApiCalls.disableStatusBarContrast(window);
        }
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags = flags | 0x400 | 0x100;
        flags = flags & ~4;
        flags = flags | 0x2000;
        decorView.setSystemUiVisibility(flags);
        if (apiLevel >= 30) {
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                InsetsHelper.setLightStatusBars(insetsController);
            }
        }
    }
    public final void deliverFileChooserResult(Uri[] uriArr) {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uriArr);
            fileCallback = null;
        }
        fileChooserParams = null;
    }
    public final String loadCameraFocusScript() {
        if (cameraFocusScript != null) return cameraFocusScript;
        try {
            InputStream inputStream = getAssets().open("camera_focus.js");
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[0x1000];
                    while (true) {
                        int readCount = inputStream.read(buffer);
                        if (readCount == -1) break;
                        outputStream.write(buffer, 0x0, readCount);
                    }
                    cameraFocusScript = outputStream.toString("UTF-8");
                    outputStream.close();
                    inputStream.close();
                    return cameraFocusScript;
                } catch (Throwable th) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                try {
                    inputStream.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
        } catch (Exception e) {
            cameraFocusScript = "";
        }
        return cameraFocusScript;
    }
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
                return caps.hasCapability(12);
            }
        } catch (Exception e) {
        }
        return false;
    }
    public final void notifyNetworkStatus(boolean online) {
        if (webView == null) return;
        runOnUiThread(new OnlineStateUpdater(this, online));
    }
    @Override
    public final void onResume() {
        super.onResume();
        applyImmersiveWindow();
        notifyNetworkStatus(isNetworkAvailable());
    }
}
