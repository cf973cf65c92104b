/*
 * Runs a task's JSON steps one at a time through accessibility actions, gestures, app launches and
 * torch control, and reports each outcome and the end of the task as JSON events. runTaskStep is
 * the entry point for each step. It first scans the active window, unless that window belongs to
 * this app, and then the step's own text for password, payment, login and similar cues. On a hit
 * it ends the task through blockSensitiveScreen instead of acting. A task runs only while it is
 * currentTask and not finished, so setting currentTask to null stops any further steps.
 */
package com.talsatra.www;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionResultCallback;
import unnamed.ActionTask;
import unnamed.DelayedAction;
import unnamed.GestureCallback;
import unnamed.TtsInitListener;

public class ZhibaoAccessibilityService extends AccessibilityService {
    private static final String TAG = "ZhibaoAccessibilitySvc";
    /**
     * Set in onServiceConnected and cleared in onDestroy only while it still points at this
     * service; volatile so other threads see the latest value.
     */
    public static volatile ZhibaoAccessibilityService instance;

    private static final String GUARD_MESSAGE = "检测到密码、指纹、支付或授权页面，请你手动操作。";

    /**
     * Main-looper handler that gesture callbacks and delayed wait steps are delivered on, so they
     * run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextToSpeech tts;
    /**
     * When true, blockSensitiveScreen speaks the guard message in addition to showing the toast.
     */
    public boolean speakOnBlock;
    /**
     * The only task allowed to run; runTaskStep ignores any other task, and both completion and a
     * block reset this to null.
     */
    public ActionTask currentTask;

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // Creates the speech engine once and keeps an existing one across reconnections.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // 不处理无障碍事件。
    }

    @Override
    public final void onInterrupt() {
        // 无需额外处理。
    }

    @Override
    public final void onDestroy() {
        // Clears the static reference only if it still names this instance, so a different live
        // instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        // Stop and then shutdown release the engine; setting it to null lets blockSensitiveScreen
        // create a new one later.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    public final void runTaskStep(ActionTask task) {
        // A finished task, or one that is no longer current, returns silently, so late callbacks
        // from an old task never run its steps.
        if (task.finished || currentTask != task) {
            return;
        }
        // Once the index passes the last step, the task is cleared and a "complete" event is sent;
        // the "done" status makes reportEvent mark it ok.
        if (task.stepIndex >= task.steps.length()) {
            currentTask = null;
            reportTaskEvent(task, "complete", "done", "Accessibility execution completed.", "");
            return;
        }

        // The whole window is checked before every step, not just once per task; a null root skips
        // the check, and screens of this app are exempt so its own UI never blocks a task.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            CharSequence packageName = root.getPackageName();
            boolean ownPackage = packageName != null && getPackageName().equals(packageName.toString());
            if (!ownPackage && hasSensitiveNode(root, 0)) {
                blockSensitiveScreen(task);
                return;
            }
        }

        JSONObject step = task.steps.optJSONObject(task.stepIndex);
        // The index advances before the step runs, so calling again never repeats a step. A
        // non-object entry is skipped by recursing; for steps [1, {"type":"press_back"}] at index
        // 0 the recursion moves on to index 1.
        task.stepIndex++;
        if (step == null) {
            runTaskStep(task);
            return;
        }

        // Second guard, on the step itself: typed text is checked for credential words and tap
        // targets for action words. A tap_text of "Pay now" is lowercased to "pay now", contains
        // "pay", and is blocked.
        boolean sensitive = false;
        String type = step.optString("type", "");
        if ("input_text".equals(type)) {
            sensitive = isCredentialText(step.optString("text", ""));
        } else if ("tap_text".equals(type) || "tap_description".equals(type)) {
            String needle = "tap_description".equals(type)
                    ? step.optString("description", "")
                    : step.optString("text", "");
            sensitive = isSensitiveAction(needle);
        }
        if (sensitive) {
            blockSensitiveScreen(task);
            return;
        }

        ActionResultCallback callback = new ActionResultCallback(this, task);
        boolean ok = false;
        // These defaults remain for a type that no case handles, so that type is reported as
        // unknown_action.
        String failureCode = "unknown_action";
        String failureMessage = "Unknown accessibility action.";

        switch (type) {
            case "press_back":
                ok = performGlobalAction(GLOBAL_ACTION_BACK);
                failureCode = "back_failed";
                failureMessage = "Back action failed.";
                break;
            case "press_home":
                ok = performGlobalAction(GLOBAL_ACTION_HOME);
                failureCode = "home_failed";
                failureMessage = "Home action failed.";
                break;
            case "open_app":
                String appName = step.optString("appName", "");
                // appName is first tried as a package name. If that has no launch intent,
                // installed apps are searched by label, case-insensitively, and the first label
                // containing the name wins; "calc" matches "Calculator". Matching apps that have
                // no launch intent are skipped.
                if (!TextUtils.isEmpty(appName)) {
                    PackageManager packageManager = getPackageManager();
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(appName);
                    if (launchIntent == null) {
                        String target = appName.trim().toLowerCase(Locale.ROOT);
                        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
                        for (ApplicationInfo app : apps) {
                            CharSequence cs = packageManager.getApplicationLabel(app);
                            String label = cs == null ? "" : cs.toString().toLowerCase(Locale.ROOT);
                            if (label.equals(target) || label.contains(target)) {
                                Intent labelIntent = packageManager.getLaunchIntentForPackage(app.packageName);
                                if (labelIntent != null) {
                                    // NEW_TASK is needed to start an activity from a service
                                    // context.
                                    labelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(labelIntent);
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        ok = true;
                    }
                }
                // The failure code and message are set whatever the outcome; ok decides which kind
                // of report is sent.
                failureCode = "open_app_failed";
                failureMessage = "App was not found.";
                break;
            case "tap_text":
                // occurrence is 1-based and at least 1. The counter array is shared through the
                // recursion, so occurrence 2 returns the second visible match in depth-first
                // order.
                int occurrence = Math.max(1, step.optInt("occurrence", 1));
                String targetText = step.optString("text", "");
                if (!TextUtils.isEmpty(targetText)) {
                    AccessibilityNodeInfo node = findNodeMatching(getRootInActiveWindow(), targetText, false,
                            occurrence, new int[] {0});
                    ok = clickNode(node);
                }
                failureCode = "tap_text_failed";
                failureMessage = "Text target was not found.";
                break;
            case "tap_description":
                String targetDescription = step.optString("description", "");
                if (!TextUtils.isEmpty(targetDescription)) {
                    // Description taps always take the first visible match.
                    AccessibilityNodeInfo descriptionNode = findNodeMatching(getRootInActiveWindow(), targetDescription,
                            true, 1, new int[] {0});
                    ok = clickNode(descriptionNode);
                }
                failureCode = "tap_description_failed";
                failureMessage = "Description target was not found.";
                break;
            case "tap_coordinates":
                double nx = step.optDouble("x", -1);
                double ny = step.optDouble("y", -1);
                // x and y are fractions of the screen; a missing value defaults to -1 and is
                // rejected. For example, x 0.5 on a screen 1080 px wide taps at 540.
                if (nx < 0 || nx > 1 || ny < 0 || ny > 1) {
                    callback.report(false, "bad_coordinates", "Coordinates must be normalized from 0 to 1.");
                    return;
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                ok = tapAt((float) (dm.widthPixels * nx), (float) (dm.heightPixels * ny), callback);
                // Returns without the shared report, because the outcome reaches the callback
                // through tapAt and its GestureCallback.
                return;
            case "input_text":
                String text = step.optString("text", "");
                AccessibilityNodeInfo inputRoot = getRootInActiveWindow();
                if (inputRoot != null) {
                    // The node holding input focus is preferred, with a tree search as the
                    // fallback; ACTION_SET_TEXT replaces the field's whole content.
                    AccessibilityNodeInfo editable = inputRoot.findFocus(
                            AccessibilityNodeInfo.FOCUS_INPUT);
                    if (!isEditableNode(editable)) {
                        editable = findEditableNode(inputRoot);
                    }
                    if (editable != null) {
                        Bundle args = new Bundle();
                        args.putCharSequence(
                                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                                text);
                        ok = editable.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                    }
                }
                failureCode = "input_text_failed";
                failureMessage = "Editable field was not found.";
                break;
            case "scroll":
                String direction = step.optString("direction", "down");
                AccessibilityNodeInfo scrollable = findScrollableNode(getRootInActiveWindow());
                if (scrollable != null) {
                    // "up" and "left" scroll backward and any other direction scrolls forward, on
                    // the first scrollable node found in depth-first order.
                    int action = "up".equals(direction) || "left".equals(direction)
                            ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                            : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
                    ok = scrollable.performAction(action);
                } else {
                    // With no scrollable node, a 260 ms swipe starts at the screen centre and
                    // travels 32% of the height or width. "down" on a screen 2400 px tall ends at
                    // 1200 + 768 = 1968.
                    DisplayMetrics scrollMetrics = getResources().getDisplayMetrics();
                    float sx = scrollMetrics.widthPixels * 0.5f;
                    float sy = scrollMetrics.heightPixels * 0.5f;
                    float delta = 0.32f;
                    float fromX = sx;
                    float fromY = sy;
                    float toX = sx;
                    float toY = sy;
                    // An unrecognised direction leaves the swipe end at the start point.
                    if ("up".equals(direction)) {
                        toY -= scrollMetrics.heightPixels * delta;
                    } else if ("down".equals(direction)) {
                        toY += scrollMetrics.heightPixels * delta;
                    } else if ("left".equals(direction)) {
                        toX -= scrollMetrics.widthPixels * delta;
                    } else if ("right".equals(direction)) {
                        toX += scrollMetrics.widthPixels * delta;
                    }
                    Path path = new Path();
                    path.moveTo(fromX, fromY);
                    path.lineTo(toX, toY);
                    // No callback is passed, so ok only says whether the system accepted the
                    // swipe, not whether it finished.
                    ok = dispatchGesture(new GestureDescription.Builder()
                                    .addStroke(new GestureDescription.StrokeDescription(path, 0, 260))
                                    .build(), null, mainHandler);
                }
                failureCode = "scroll_failed";
                failureMessage = "Scrollable target was not found.";
                break;
            case "set_flashlight":
                boolean flashlight = step.optBoolean("enabled", true);
                // Needs the CAMERA permission; "enabled" defaults to true. A camera error is
                // logged and leaves ok false.
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
                    if (manager != null) {
                        try {
                            String cameraId = findFlashCameraId(manager);
                            if (!TextUtils.isEmpty(cameraId)) {
                                manager.setTorchMode(cameraId, flashlight);
                                ok = true;
                            }
                        } catch (CameraAccessException | SecurityException ex) {
                            Log.w(TAG, "Set flashlight failed: " + ex.getMessage(), ex);
                        }
                    }
                }
                failureCode = "flashlight_failed";
                failureMessage = "Flashlight could not be controlled.";
                break;
            case "wait":
                // Clamped to 100–5000 ms with 800 as the default, so 10000 becomes 5000 and 20
                // becomes 100.
                long duration = Math.max(100, Math.min(5000, step.optLong("durationMs", 800)));
                // Returns without reporting; the posted DelayedAction receives the callback and
                // runs after the delay.
                mainHandler.postDelayed(new DelayedAction(14, callback), duration);
                return;
            default:
                break;
        }
        // Single report point for every action whose result is known at once.
        callback.report(ok, failureCode, failureMessage);
    }

    /**
     * Clears currentTask first, so any pending callback for this task stops at the check in
     * runTaskStep. It then shows the guard message and sends a "blocked" event with code
     * sensitive_screen, which reportEvent marks as not ok.
     */
    public final void blockSensitiveScreen(ActionTask task) {
        currentTask = null;
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        }
        Toast.makeText(this, GUARD_MESSAGE, Toast.LENGTH_LONG).show();
        if (speakOnBlock && tts != null) {
            tts.speak(GUARD_MESSAGE, TextToSpeech.QUEUE_FLUSH, null, "zhibao-sensitive-guard");
        }
        reportTaskEvent(task, "blocked", "blocked", GUARD_MESSAGE, "sensitive_screen");
    }

    /**
     * Walks from the node up through its ancestors and clicks the first clickable one that accepts
     * the click. If none does, it taps the node's on-screen centre without a callback; bounds
     * (100,200)-(300,260) give a tap at (200,230). Empty bounds return false.
     */
    public final boolean clickNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        AccessibilityNodeInfo current = node;
        while (current != null) {
            if (current.isClickable() && current.performAction(
                    AccessibilityNodeInfo.ACTION_CLICK)) {
                return true;
            }
            current = current.getParent();
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (!bounds.isEmpty()) {
            return tapAt(bounds.centerX(), bounds.centerY(), null);
        }
        return false;
    }

    /**
     * A single-point stroke of 80 ms acts as a tap. If the system rejects it, the callback gets
     * gesture_rejected at once; otherwise GestureCallback handles the result. The callback may be
     * null.
     */
    public final boolean tapAt(float x, float y, ActionResultCallback callback) {
        Path path = new Path();
        path.moveTo(x, y);
        boolean dispatched = dispatchGesture(new GestureDescription.Builder()
                        .addStroke(new GestureDescription.StrokeDescription(path, 0, 80))
                        .build(),
                new GestureCallback(callback),
                mainHandler);
        if (!dispatched && callback != null) {
            callback.report(false, "gesture_rejected", "Tap gesture was rejected.");
        }
        return dispatched;
    }

    /**
     * A plain substring test on the lowercased value, so a term also matches inside longer words
     * and phrases.
     */
    public static boolean isSensitiveAction(String value) {
        return containsAny(value, new String[] {
                "pay", "payment", "transfer", "checkout", "purchase", "authorize",
                "login", "sign in", "register", "delete", "uninstall", "install",
                "fingerprint", "face id", "确认支付", "立即支付", "支付", "付款",
                "转账", "确认转账", "购买", "下单", "授权", "同意授权", "登录",
                "注册", "指纹", "人脸", "实名", "身份证", "删除", "卸载", "安装",
                "隐私"
        });
    }

    /**
     * Used for typed text and editable fields; the same substring rule applies, so short terms
     * match inside longer words.
     */
    public static boolean isCredentialText(String value) {
        return containsAny(value, new String[] {
                "password", "passcode", "verification", "otp", "one-time",
                "security code", "payment password", "pin", "cvv",
                "密码", "验证码", "校验码", "短信码", "支付密码", "动态码",
                "安全码"
        });
    }

    /**
     * Searches depth-first and gives up below depth 80. A node is sensitive if it is a password
     * field, an editable whose text mentions credentials, or a clickable whose text names a
     * sensitive action.
     */
    public static boolean hasSensitiveNode(AccessibilityNodeInfo node, int depth) {
        if (node == null || depth > 80) {
            return false;
        }
        if (node.isPassword()) {
            return true;
        }
        if (isEditableNode(node) && isCredentialText(getNodeText(node))) {
            return true;
        }
        if (node.isClickable() && isSensitiveAction(getNodeText(node))) {
            return true;
        }
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            if (hasSensitiveNode(node.getChild(i), depth + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for null. Only the value is lowercased, so every term must already be
     * lowercase to match.
     */
    public static boolean containsAny(String value, String[] terms) {
        if (value == null) {
            return false;
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (normalized.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins text, content description, class name and, from API 26, the hint, separated by spaces
     * and lowercased; text " OK " on class "android.widget.Button" gives "ok
     * android.widget.button".
     */
    public static String getNodeText(AccessibilityNodeInfo node) {
        StringBuilder builder = new StringBuilder();
        appendText(builder, node.getText());
        appendText(builder, node.getContentDescription());
        appendText(builder, node.getClassName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appendText(builder, node.getHintText());
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the value and skips null or blank parts, adding a space only between parts.
     */
    public static void appendText(StringBuilder builder, CharSequence value) {
        if (value == null) {
            return;
        }
        String text = value.toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(text);
    }

    /**
     * Counts a node whose class name contains "EditText" even when isEditable reports false.
     */
    public static boolean isEditableNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return false;
        }
        CharSequence className = node.getClassName();
        return node.isEditable()
                || (className != null && className.toString().contains("EditText"));
    }

    /**
     * A focused editable is returned as soon as it is reached. Otherwise the first child subtree
     * that yields any editable decides the result. A node's own editable status is used only when
     * none of its children yield one, so an unfocused field in an earlier subtree wins over a
     * focused one later.
     */
    public static AccessibilityNodeInfo findEditableNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (isEditableNode(node) && node.isFocused()) {
            return node;
        }
        AccessibilityNodeInfo firstEditable = isEditableNode(node) ? node : null;
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            AccessibilityNodeInfo found = findEditableNode(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return firstEditable;
    }

    /**
     * Pre-order search over visible nodes only, with a trimmed, case-sensitive contains test. For
     * needle "OK" and occurrence 2, the first match raises the counter to 1 and is passed over;
     * the second raises it to 2 and is returned.
     */
    public static AccessibilityNodeInfo findNodeMatching(
            AccessibilityNodeInfo node,
            String needle,
            boolean matchDescription,
            int occurrence,
            int[] counter) {
        if (node == null || TextUtils.isEmpty(needle)) {
            return null;
        }
        CharSequence value = matchDescription ? node.getContentDescription() : node.getText();
        if (node.isVisibleToUser() && value != null) {
            String text = value.toString().trim();
            if ((text.equals(needle) || text.contains(needle)) && ++counter[0] >= occurrence) {
                return node;
            }
        }
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            AccessibilityNodeInfo found = findNodeMatching(node.getChild(i), needle,
                    matchDescription, occurrence, counter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first scrollable node in pre-order, the starting node included.
     */
    public static AccessibilityNodeInfo findScrollableNode(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (node.isScrollable()) {
            return node;
        }
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            AccessibilityNodeInfo found = findScrollableNode(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prefers a back-facing camera with a flash, then the first camera with any flash. It returns
     * "" when none has a flash, which the caller treats as failure.
     */
    public static String findFlashCameraId(CameraManager manager)
            throws CameraAccessException {
        String fallback = "";
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (!Boolean.TRUE.equals(hasFlash)) {
                continue;
            }
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
            if (TextUtils.isEmpty(fallback)) {
                fallback = id;
            }
        }
        return fallback;
    }

    /**
     * A null task is ignored; otherwise the task's callback and requestId are forwarded.
     */
    public static void reportTaskEvent(
            ActionTask task,
            String type,
            String status,
            String message,
            String code) {
        if (task == null) {
            return;
        }
        reportEvent(task.callback, task.requestId, type, status, message, code);
    }

    /**
     * ok is false only for the "failed" and "blocked" statuses, and an empty message or code is
     * left out. The payload goes to the callback's sink under the callback's own requestId; the
     * requestId parameter appears only inside the payload. Errors while emitting are logged and
     * not rethrown.
     */
    public static void reportEvent(
            ActionResultCallback callback,
            String requestId,
            String type,
            String status,
            String message,
            String code) {
        if (callback == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", requestId == null ? "" : requestId);
            payload.put("type", type);
            payload.put("status", status);
            payload.put("ok", !"failed".equals(status) && !"blocked".equals(status));
            if (!TextUtils.isEmpty(message)) {
                payload.put("message", message);
            }
            if (!TextUtils.isEmpty(code)) {
                payload.put("code", code);
            }
        } catch (JSONException e) {
            // Fall through with best-effort payload.
        }
        try {
            callback.sink.emit(callback.requestId, payload);
        } catch (Throwable t) {
            Log.w(TAG, "Event callback failed: " + t.getMessage(), t);
        }
    }
}
