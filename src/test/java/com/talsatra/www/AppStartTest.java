package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String LOGIN = "https://www.app-host.example/login?mb=";

    @Test
    public void startLoadsLoginWithDeviceIdAndRegistersBridges() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "a1b2c3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(LOGIN + "a1b2c3", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" ZhibaoAndroidWebView/1.0"));
        assertSame(activity.ttsBridge, web.getJavascriptInterface("NativeTTS"));
        assertSame(activity.ttsBridge, web.getJavascriptInterface("AiInventoryTTS"));
        assertSame(activity.speechBridge, web.getJavascriptInterface("AiInventorySpeech"));
        assertSame(activity.accessibilityBridge, web.getJavascriptInterface("ZhibaoAccessibility"));
        assertSame(activity.memoryBridge, web.getJavascriptInterface("NativeMemory"));
        assertSame(activity.appUpdateBridge, web.getJavascriptInterface("NativeAppUpdate"));
        assertSame(activity.appIconManager, web.getJavascriptInterface("ZhibaoAppIcon"));
        assertTrue(web.getJavascriptInterface("AndroidBridge") != null);
        // The login page has not finished loading 3 s after its load, so it is loaded again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, web.getReloadInvocations());
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.talsatra.www.MainActivityMicShieldIcon")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.talsatra.www.MainActivityDefaultIcon")));
    }

    @Test
    public void withoutAndroidIdTheBuildHashIsTheDeviceIdAndStoredIconIsApplied() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "9774d56d682e549c");
        RuntimeEnvironment.getApplication().getSharedPreferences("zhibao_app_icon", 0).edit().putString("icon_id", "default").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(url, url.matches("https://www\\.app-host\\.example/login\\?mb=[0-9a-f]{64}"));
        PackageManager pm = activity.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.talsatra.www.MainActivityDefaultIcon")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(activity, "com.talsatra.www.MainActivityMicShieldIcon")));
    }
}
