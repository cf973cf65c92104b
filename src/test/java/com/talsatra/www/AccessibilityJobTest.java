package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import unnamed.EventSink;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityJobTest {
    private MainActivity activity;
    private EventSink bridge;
    private ServiceController<ZhibaoAccessibilityService> controller;
    private ZhibaoAccessibilityService service;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.accessibilityBridge;
        controller = Robolectric.buildService(ZhibaoAccessibilityService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static AccessibilityNodeInfo node(String className, String text, AccessibilityNodeInfo parent) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName("com.example.other");
        node.setClassName(className);
        node.setText(text);
        node.setVisibleToUser(true);
        if (parent != null) {
            shadowOf(parent).addChild(node);
        }
        return node;
    }

    private String runOnPage(String task) throws Exception {
        JSONObject answer = new JSONObject(bridge.runTask(task));
        assertTrue(answer.getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static JSONObject event(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf("cb({") + 3, script.lastIndexOf(");}catch")));
    }

    @Test
    public void pageRunsTwoStepTaskToItsEndEvent() throws Exception {
        assertFalse(new JSONObject(bridge.isEnabled()).getBoolean("enabled"));
        service.onServiceConnected();
        assertTrue(new JSONObject(bridge.isEnabled()).getBoolean("enabled"));

        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        AccessibilityNodeInfo button = node("android.widget.Button", "Next page", root);
        button.setClickable(true);
        AccessibilityNodeInfo field = node("android.widget.EditText", "", root);
        root.setSealed(true);
        shadowOf(service).setRootInActiveWindow(root);

        String script = runOnPage("{\"requestId\":\"r1\",\"steps\":["
                + "{\"type\":\"tap_text\",\"text\":\"Next\"},{\"type\":\"input_text\",\"text\":\"hello\"}]}");

        assertTrue(script.contains("window.__ZHIBAO_ACCESSIBILITY_EVENT__"));
        JSONObject end = event(script);
        assertEquals("complete", end.getString("type"));
        assertEquals("r1", end.getString("requestId"));
        assertTrue(end.getBoolean("ok"));
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(button).getPerformedActions().get(0));
        assertEquals("hello", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        assertNull(service.currentTask);
    }

    @Test
    public void passwordScreenAndSensitiveStepAreBlocked() throws Exception {
        service.onServiceConnected();
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        node("android.widget.EditText", "", root).setPassword(true);
        shadowOf(service).setRootInActiveWindow(root);

        JSONObject blocked = event(runOnPage("{\"requestId\":\"r2\",\"steps\":[{\"type\":\"press_back\"}]}"));
        assertEquals("blocked", blocked.getString("type"));
        assertEquals("sensitive_screen", blocked.getString("code"));
        assertFalse(blocked.getBoolean("ok"));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码"));

        // A plain screen, but the step itself taps a payment button.
        shadowOf(service).setRootInActiveWindow(node("android.widget.FrameLayout", null, null));
        blocked = event(runOnPage("{\"requestId\":\"r3\",\"steps\":[{\"type\":\"tap_text\",\"text\":\"Pay now\"}]}"));
        assertEquals("sensitive_screen", blocked.getString("code"));
    }

    @Test
    public void badStepEndsTaskWithItsCode() throws Exception {
        JSONObject refused = new JSONObject(bridge.runTask("{\"requestId\":\"r4\",\"steps\":[]}"));
        assertEquals("service_disabled", refused.getString("code"));

        service.onServiceConnected();
        JSONObject failed = event(runOnPage("{\"requestId\":\"r5\",\"steps\":["
                + "{\"type\":\"tap_coordinates\",\"x\":2,\"y\":0.5},{\"type\":\"press_back\"}]}"));
        assertEquals("failed", failed.getString("type"));
        assertEquals("bad_coordinates", failed.getString("code"));
        assertFalse(failed.getBoolean("ok"));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void cancelDropsThePendingWaitStep() throws Exception {
        service.onServiceConnected();
        assertEquals("step", event(runOnPage("{\"requestId\":\"r6\",\"steps\":["
                + "{\"type\":\"press_home\"},{\"type\":\"wait\",\"durationMs\":300},{\"type\":\"press_back\"}]}"))
                .getString("type"));
        assertTrue(new JSONObject(bridge.cancelTask()).getBoolean("cancelled"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        assertEquals("cancelled", event(shadowOf(activity.webView).getLastEvaluatedJavascript()).getString("type"));
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void settingsResultTellsPageTheNewState() throws Exception {
        assertTrue(new JSONObject(bridge.openSettings()).getBoolean("ok"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.getAction());

        service.onServiceConnected();
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject status = event(shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals("status", status.getString("type"));
        assertTrue(status.getBoolean("enabled"));
    }
}
