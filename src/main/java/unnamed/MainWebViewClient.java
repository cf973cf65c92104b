/*
 * Routes WebView navigation and injects client scripts into each page. Both
 * shouldOverrideUrlLoading overloads pass the URL to handleUrl. handleUrl redirects root pages of
 * the listed hosts to a login path, sends links containing "pay" or "outBrowser" to an external
 * app chooser, and leaves all other links to the WebView. The page callbacks inject the status-bar
 * height and client identity, then a network-status bridge and an optional camera-focus script.
 * The activity is shared state: it supplies the height, network state and scripts, and caches the
 * bridge script.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talsatra.www.MainActivity;

import java.util.Locale;

/**
 * WebViewClient 处理外部链接和页面导航
 */
public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when the URL was handled here (redirected or opened externally), or false to
     * let the WebView load it. The root check runs first, so a root URL that also contains "pay"
     * is still redirected to login.
     */
    public final boolean handleUrl(WebView view, String urlString) {
        // 站点首页（无路径或 "/"）统一跳转到登录页
        boolean isRootPage = false;
        try {
            Uri uri = Uri.parse(urlString);
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    String lowerHost = host.toLowerCase(Locale.ROOT);
                    // Matches the exact hosts or any subdomain of them; "notsite.example" fails
                    // because endsWith requires the leading dot.
                    if ("app.portal.example".equals(lowerHost) || lowerHost.endsWith(".portal.example")
                            || "site.example".equals(lowerHost) || lowerHost.endsWith(".site.example")) {
                        String path = uri.getPath();
                        isRootPage = TextUtils.isEmpty(path) || "/".equals(path);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing falls back to normal handling further down.
            isRootPage = false;
        }

        if (isRootPage) {
            // Fallback target, used only if building the rewritten URL throws.
            String loginUrl = "https://app.portal.example/login";
            try {
                Uri uri = Uri.parse(urlString);
                // 只保留 mb 参数
                Uri.Builder builder = uri.buildUpon().path("/login").clearQuery();
                String mb = uri.getQueryParameter("mb");
                if (!TextUtils.isEmpty(mb)) {
                    builder.appendQueryParameter("mb", mb);
                }
                loginUrl = builder.build().toString();
            } catch (Exception ignored) {
            }
            // Returns true after loading, so the WebView does not also load the original URL.
            view.loadUrl(loginUrl);
            return true;
        }

        // 支付或要求外部打开的链接，用系统浏览器打开
        if (!urlString.contains("pay") && !urlString.contains("outBrowser")) {
            // 继续在 WebView 中加载网页，不拦截
            return false;
        }
        try {
            activity.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)), "Choose browser"));
        } catch (Exception e) {
            // If no app can take the intent, the error is only shown as a toast; true is still
            // returned, so the WebView never loads these URLs itself.
            Toast.makeText(view.getContext(), "Failed to open browser: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Both overloads funnel into handleUrl, so the navigation rules live in one place whichever
     * callback the WebView invokes.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        return handleUrl(view, urlString);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // 页面一开始加载就注入 CSS 变量
        try {
            // With a height of 72, the script sets h=72 and both CSS variables to "72px". The same
            // script runs again in onPageFinished, so the values are set at both ends of each
            // load.
            int sbHeight = activity.getStatusBarHeight();
            String earlyJs = "(function(){"
                    + "var h=" + sbHeight + ";"
                    + "window.ZhibaoClientType='android';"
                    + "try{window.NativeClient=Object.assign({},window.NativeClient||{},{type:'android',app:'zhibao'});}catch(e){}"
                    + "window.__ANDROID_STATUS_BAR_HEIGHT__=h;"
                    + "window.__ANDROID_SAFE_AREA_TOP__=h;"
                    + "try{document.documentElement.style.setProperty('--android-status-bar-height',h+'px');}catch(e){}"
                    + "try{document.documentElement.style.setProperty('--native-status-bar-height',h+'px');}catch(e){}"
                    + "})();";
            // The null callback discards the script's result. Any exception is swallowed, so
            // injection never interrupts page loading.
            view.evaluateJavascript(earlyJs, null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        //将客户端信息塞给网页进行定制
        try {
            int sbHeight = activity.getStatusBarHeight();
            String js = "(function(){"
                    + "var h=" + sbHeight + ";"
                    + "window.ZhibaoClientType='android';"
                    + "try{window.NativeClient=Object.assign({},window.NativeClient||{},{type:'android',app:'zhibao'});}catch(e){}"
                    + "window.__ANDROID_STATUS_BAR_HEIGHT__=h;"
                    + "window.__ANDROID_SAFE_AREA_TOP__=h;"
                    + "try{document.documentElement.style.setProperty('--android-status-bar-height',h+'px');}catch(e){}"
                    + "try{document.documentElement.style.setProperty('--native-status-bar-height',h+'px');}catch(e){}"
                    + "})();";
            view.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
        // 每次加载网页后重新注入网络状态监听脚本，并按当前状态广播一次
        try {
            String js = activity.networkBridgeScript;
            // Built once, cached on the activity and reused for every later page. In the script,
            // the __androidNetworkBridgeInstalled flag makes a repeat injection into the same
            // document do nothing. navigator.onLine reports the boolean set through
            // __setAndroidNetworkStatus, falling back to the browser's own value.
            // 'native-network-change' fires on every call, but 'online'/'offline' fire only when
            // the value changes.
            if (js == null) {
                js = "(function(){"
                        + "if(window.__androidNetworkBridgeInstalled){return;}"
                        + "window.__androidNetworkBridgeInstalled=true;"
                        + "var originalOnline=navigator.onLine;"
                        + "try{"
                        + "Object.defineProperty(Navigator.prototype,'onLine',{"
                        + "configurable:true,"
                        + "get:function(){return typeof window.__ANDROID_WEBVIEW_ONLINE__==='boolean'?window.__ANDROID_WEBVIEW_ONLINE__:originalOnline;}"
                        + "});"
                        + "}catch(e){}"
                        + "window.__setAndroidNetworkStatus=function(online){"
                        + "online=!!online;"
                        + "var changed=window.__ANDROID_WEBVIEW_ONLINE__!==online;"
                        + "window.__ANDROID_WEBVIEW_ONLINE__=online;"
                        + "var detail={online:online,status:online?'online':'offline'};"
                        + "try{window.dispatchEvent(new CustomEvent('native-network-change',{detail:detail}));}catch(e){}"
                        + "if(changed){"
                        + "try{window.dispatchEvent(new Event(online?'online':'offline'));}catch(e){}"
                        + "}"
                        + "};"
                        + "try{"
                        + "if(window.AndroidBridge&&typeof window.AndroidBridge.isOnline==='function'){"
                        + "window.__setAndroidNetworkStatus(!!window.AndroidBridge.isOnline());"
                        + "}"
                        + "}catch(e){}"
                        + "})();";
                activity.networkBridgeScript = js;
            }
            view.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
        // Passes the activity's current availability to notifyNetworkStatus once per load, after
        // the bridge script has been evaluated.
        activity.notifyNetworkStatus(activity.isNetworkAvailable());
        String js = activity.loadCameraFocusScript();
        // The camera-focus script is skipped when it is null or empty.
        if (!TextUtils.isEmpty(js)) {
            try {
                view.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        }
    }
}
