package com.talsatra.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AiMemoryBridge;
import unnamed.AndroidBridge;
import unnamed.AppIconManager;
import unnamed.AppUpdateBridge;
import unnamed.EventSink;
import unnamed.RecorderHost;
import unnamed.SherpaTtsBridge;

/**
 * Stand-in for the web site's page: starts the app under Robolectric, calls the bridges by the
 * names the page uses, as the page would, and prints their answers and every script that the app
 * posts to the page. Run with `mvn test -Dtest=PageStandIn`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageStandIn.PageWebView.class, TtsJobTest.FloatAudioTrackShadow.class})
public class PageStandIn {
    /** Prints what the app posts to the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  app -> page: " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
            super.evaluateJavascript(script, callback);
        }
    }

    private static void answer(String call, Object result) {
        System.out.println("page: " + call + " = " + result);
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void page() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("app loaded " + web.getLastLoadedUrl());
        answer("AndroidBridge.isOnline()", ((AndroidBridge) web.getJavascriptInterface("AndroidBridge")).isOnline());

        AiMemoryBridge memory = (AiMemoryBridge) web.getJavascriptInterface("NativeMemory");
        answer("NativeMemory.save", memory.save("{\"userId\":\"u1\",\"entries\":[{\"id\":\"e1\",\"title\":\"tea\",\"detailMd\":\"green, no sugar\"}]}"));
        answer("NativeMemory.load", memory.load("u1"));
        answer("NativeMemory.save without userId", memory.save("{\"entries\":[]}"));

        AppIconManager icon = (AppIconManager) web.getJavascriptInterface("NativeAppIcon");
        answer("NativeAppIcon.getCurrentIcon()", icon.getCurrentIcon());
        answer("NativeAppIcon.setIcon(default)", icon.setIcon("default"));
        answer("NativeAppIcon.setIcon(round)", icon.setIcon("round"));

        AppUpdateBridge update = (AppUpdateBridge) web.getJavascriptInterface("NativeAppUpdate");
        answer("NativeAppUpdate.downloadAndInstall({})", update.downloadAndInstall("{}"));
        answer("NativeAppUpdate.downloadAndInstall(url)", update.downloadAndInstall("{\"url\":\"https://www.app-host.example/app.apk\",\"requestId\":\"u1\"}"));

        EventSink accessibility = (EventSink) web.getJavascriptInterface("NativeAccessibility");
        answer("NativeAccessibility.isEnabled()", accessibility.isEnabled());
        answer("NativeAccessibility.runTask", accessibility.runTask("{\"requestId\":\"t1\",\"steps\":[{\"type\":\"wait\",\"ms\":10}]}"));

        SherpaTtsBridge tts = (SherpaTtsBridge) web.getJavascriptInterface("NativeTTS");
        answer("NativeTTS.getVoices()", tts.getVoices());
        answer("NativeTTS.speak", tts.speak("{\"requestId\":\"s1\",\"text\":\"你好。\",\"callbackName\":\"onTts\"}"));
        runFor(3000);

        RecorderHost speech = (RecorderHost) web.getJavascriptInterface("NativeSpeech");
        ShadowAudioRecord.setSource(new SpeechJobTest.Microphone(SpeechJobTest.toneBetweenSilences(8000)));
        answer("NativeSpeech.start (permission not yet granted)", speech.start(""));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        answer("NativeSpeech.start", speech.start(""));
        runFor(3000);
        answer("NativeSpeech.stop()", speech.stop());
        runFor(200);
        ShadowAudioRecord.clearSource();
    }
}
