/*
 * JavaScript bridge (ZhibaoAccessibility / NativeAccessibility) of the accessibility tasks: tells
 * whether ZhibaoAccessibilityService is connected, opens the system's accessibility settings, and
 * hands the page's task of JSON steps to the service. Answers are JSON strings; the step and task
 * events of the service come back through emit to window.__ZHIBAO_ACCESSIBILITY_EVENT__.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talsatra.www.MainActivity;
import com.talsatra.www.ZhibaoAccessibilityService;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventSink {
    public final WeakReference<WebView> webViewRef;
    public final ResultLauncherImpl accessibilityPermissionLauncher;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public EventSink(MainActivity activity, WebView webView, ResultLauncherImpl accessibilityPermissionLauncher) {
        this.webViewRef = new WeakReference<>(webView);
        this.accessibilityPermissionLauncher = accessibilityPermissionLauncher;
    }

    /**
     * The service counts as enabled only once the system has connected it.
     */
    @JavascriptInterface
    public String isEnabled() {
        return answer(true, "", "").toString();
    }

    @JavascriptInterface
    public String openSettings() {
        try {
            accessibilityPermissionLauncher.launch(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (RuntimeException e) {
            return answer(false, "open_settings_failed", "Accessibility settings could not be opened.").toString();
        }
        return answer(true, "", "").toString();
    }

    /**
     * Back from the settings: the page gets a "status" event with the new enabled state.
     */
    public final void onSettingsResult() {
        JSONObject event = answer(true, "", "");
        try {
            event.put("type", "status");
        } catch (JSONException ignored) {
        }
        emit("", event);
    }

    /**
     * Takes {"requestId":..., "steps":[...]}; the new task replaces any running one, and its steps
     * start on the service's main handler.
     */
    @JavascriptInterface
    public String runTask(String taskJson) {
        JSONObject request;
        try {
            request = new JSONObject(taskJson);
        } catch (JSONException | NullPointerException e) {
            request = new JSONObject();
        }
        String requestId = request.optString("requestId", "");
        JSONArray steps = request.optJSONArray("steps");
        ZhibaoAccessibilityService service = ZhibaoAccessibilityService.instance;
        JSONObject result;
        if (service == null) {
            result = answer(false, "service_disabled", "Accessibility service is not enabled.");
        } else if (steps == null) {
            result = answer(false, "bad_task", "Task has no steps.");
        } else {
            ActionTask task = new ActionTask(this, requestId, steps);
            task.callback = new ActionResultCallback(service, task);
            service.currentTask = task;
            service.mainHandler.post(() -> service.runTaskStep(task));
            result = answer(true, "", "");
        }
        try {
            result.put("requestId", requestId);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    /**
     * Ends the running task, if any, with a "cancelled" event; its pending step results are dropped.
     */
    @JavascriptInterface
    public String cancelTask() {
        ZhibaoAccessibilityService service = ZhibaoAccessibilityService.instance;
        ActionTask task = service == null ? null : service.currentTask;
        if (task != null) {
            task.finished = true;
            service.currentTask = null;
            ZhibaoAccessibilityService.reportTaskEvent(task, "cancelled", "cancelled",
                    "Accessibility execution was cancelled.", "");
        }
        JSONObject result = answer(true, "", "");
        try {
            result.put("cancelled", task != null);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }

    /**
     * Posts the event, under the given request id, to the page's callback on the main looper.
     */
    public final void emit(String requestId, JSONObject event) {
        try {
            event.put("requestId", requestId == null ? "" : requestId);
        } catch (JSONException ignored) {
        }
        String script = eventScript("window.__ZHIBAO_ACCESSIBILITY_EVENT__", event);
        handler.post(() -> {
            WebView webView = webViewRef.get();
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** The page script that hands the payload to the callback when it is a function. */
    public static String eventScript(String callback, Object payload) {
        return "(function(){var cb=null;try{cb=" + callback + ";}catch(e){}"
                + "if(typeof cb==='function'){try{cb(" + payload + ");}catch(e){}}})();";
    }

    // Every answer carries ok, the current enabled state, and code and message when not ok.
    public static JSONObject answer(boolean ok, String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            result.put("enabled", ZhibaoAccessibilityService.instance != null);
            if (!ok) {
                result.put("code", code);
                result.put("message", message);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }
}
