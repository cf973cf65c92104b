package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import unnamed.SherpaTtsBridge;
import unnamed.StreamSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TtsJobTest.FloatAudioTrackShadow.class)
public class TtsJobTest {
    /** Robolectric's AudioTrack shadow takes byte writes only; the engine writes floats. */
    @Implements(AudioTrack.class)
    public static class FloatAudioTrackShadow extends ShadowAudioTrack {
        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(size * 4).order(ByteOrder.nativeOrder());
            bytes.asFloatBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, size * 4, format, blocking) / 4;
        }
    }

    private MainActivity activity;
    private SherpaTtsBridge tts;
    private final List<String> scripts = new ArrayList<>();
    private final AtomicInteger bytesWritten = new AtomicInteger();
    private final AtomicBoolean mutedWhileWriting = new AtomicBoolean();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
        bytesWritten.addAndGet(audio.length);
        if (activity.speechBridge.muted) {
            mutedWhileWriting.set(true);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tts = activity.ttsBridge;
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        tts.release();
    }

    /** Runs due main-looper tasks, keeping each script posted to the page, until one has `text`. */
    private String awaitPage(String text) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView webView = shadowOf(activity.webView);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                String last = webView.getLastEvaluatedJavascript();
                if (last != null && (scripts.isEmpty() || scripts.get(scripts.size() - 1) != last)) {
                    scripts.add(last);
                }
            }
            String all = String.join("\n", scripts);
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(5);
        }
        fail("the page never got " + text + " in " + scripts);
        return null;
    }

    private static void assertInOrder(String all, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = all.indexOf(part, at + 1);
            assertTrue(part + " after index " + at + " in " + all, next > at);
            at = next;
        }
    }

    @Test
    public void speakFromTheStartedAppPlaysAndPostsStartAndDone() throws Exception {
        assertTrue(new JSONObject(tts.getCapabilities()).getBoolean("available"));
        assertEquals(5, new JSONObject(tts.getVoices()).getJSONArray("voices").length());

        JSONObject answer = new JSONObject(tts.speak(
                "{\"requestId\":\"r1\",\"text\":\"你好，世界。\",\"callbackName\":\"onTts\"}"));
        assertTrue(answer.getBoolean("ok"));

        String page = awaitPage("\"type\":\"audio_queue_end\"");
        assertInOrder(page, "\"type\":\"audio_queue_start\",\"requestId\":\"r1\"",
                "\"type\":\"start\",\"requestId\":\"r1\"", "\"type\":\"done\",\"requestId\":\"r1\"",
                "\"type\":\"audio_queue_end\"");
        assertTrue(page.contains("cb=window.onTts;"));
        assertTrue(bytesWritten.get() > 0);
        // The app-start warm-up and this job leave the engine loaded, so preload reports ready.
        assertTrue(new JSONObject(tts.preload("{\"voiceName\":\"zh_female_1\"}")).getBoolean("ready"));
    }

    @Test
    public void streamSpeaksAppendedTextCutAtSentencesOrAfterIdleInput() throws Exception {
        String streamId = new JSONObject(tts.startStream("{\"requestId\":\"s\"}")).getString("streamId");
        tts.appendStream("{\"text\":\"今天天气很好。我们去公园散步吧。\"}");
        // The first sentence end past 10 chars cuts the first segment at once.
        awaitPage("\"type\":\"start\",\"requestId\":\"s\"");

        // A tail with no break point stays buffered until input has been idle for 500 ms.
        tts.appendStream("{\"text\":\"然后一起回家吃晚饭看电视\",\"streamId\":\"" + streamId + "\"}");
        assertEquals(12, tts.currentStream.buffer.length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(12, tts.currentStream.buffer.length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, tts.currentStream.buffer.length());

        tts.endStream("{\"streamId\":\"" + streamId + "\"}");
        String page = awaitPage("\"type\":\"audio_queue_end\"");
        assertInOrder(page, "\"type\":\"stream_start\"", "\"type\":\"start\"", "\"type\":\"stream_end\"",
                "\"type\":\"done\",\"requestId\":\"s\",\"engine\":\"sherpa-onnx-vits-melo\",\"streamId\":\""
                        + streamId + "\"", "\"type\":\"audio_queue_end\"");
        assertEquals("stream_not_found", new JSONObject(tts.appendStream("{\"text\":\"晚了\"}")).getString("code"));
    }

    @Test
    public void endingALongFinalAppendSpeaksAllOfIt() throws Exception {
        tts.startStream("{\"requestId\":\"l\"}");
        StreamSession session = tts.currentStream;
        tts.appendStream("{\"text\":\"" + "我们去公园散步吧。".repeat(50) + "\",\"isFinal\":true,\"isEnd\":true}");
        // 450 chars: three 135-char cuts at the last sentence end within 140, then the last 45.
        assertEquals(0, session.buffer.length());
        assertEquals(4, session.chunkIndex);
        awaitPage("\"type\":\"stream_end\"");
    }

    @Test
    public void aReplacedStreamEndsItsQueueRunAndUnmutesTheMicrophone() throws Exception {
        tts.startStream("{\"requestId\":\"A\"}");
        tts.appendStream("{\"text\":\"今天天气很好。我们去公园散步吧。\"}");
        tts.startStream("{\"requestId\":\"B\"}");
        tts.appendStream("{\"text\":\"今天天气很好。\",\"isEnd\":true}");
        awaitPage("\"type\":\"audio_queue_end\"");
        assertFalse(activity.speechBridge.muted);
    }

    @Test
    public void stopAndCancelStreamAnswerCanceledEvents() throws Exception {
        // Hold the engine's worker so the jobs are still queued when they are stopped.
        CountDownLatch hold = new CountDownLatch(1);
        tts.engine.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        tts.speak("{\"requestId\":\"a\",\"text\":\"第一句话。\"}");
        assertTrue(new JSONObject(tts.stop()).getBoolean("ok"));
        assertInOrder(awaitPage("\"type\":\"audio_queue_end\""),
                "\"type\":\"canceled\",\"requestId\":\"a\"", "\"type\":\"audio_queue_end\"");

        tts.startStream("{\"requestId\":\"b\"}");
        tts.appendStream("{\"text\":\"今天天气很好。我们去公园散步吧。\"}");
        JSONObject answer = new JSONObject(tts.cancelStream("{}"));
        assertEquals("b", answer.getString("requestId"));
        awaitPage("\"type\":\"stream_cancel\",\"requestId\":\"b\"");
        // Released, the worker finds both jobs already taken off its list and plays nothing.
        hold.countDown();
        tts.engine.executor.submit(() -> { }).get();
        String page = awaitPage("\"type\":\"stream_cancel\"");
        assertFalse(page.contains("\"type\":\"start\""));
        assertFalse(page.contains("\"type\":\"done\""));
        assertEquals(0, bytesWritten.get());
    }

    @Test
    public void badRequestsAnswerTheirErrorCode() throws Exception {
        assertEquals("invalid_payload", new JSONObject(tts.speak("not json")).getString("code"));
        assertEquals("empty_text", new JSONObject(tts.speak("{\"requestId\":\"e\",\"text\":\"\"}")).getString("code"));
        assertInOrder(awaitPage("\"code\":\"empty_text\""), "\"type\":\"error\",\"requestId\":\"e\"");
        // Blank text passes the bridge, but the engine finds nothing to say and reports it.
        assertTrue(new JSONObject(tts.speak("{\"requestId\":\"w\",\"text\":\"   \"}")).getBoolean("ok"));
        assertInOrder(awaitPage("\"code\":\"empty_audio\""), "\"type\":\"error\",\"requestId\":\"w\"");
        assertEquals("stream_not_found", new JSONObject(tts.appendStream("{\"text\":\"x\"}")).getString("code"));

        tts.release();
        assertFalse(new JSONObject(tts.getCapabilities()).getBoolean("available"));
        assertEquals("released", new JSONObject(tts.speak("{\"requestId\":\"z\",\"text\":\"你好\"}")).getString("code"));
        assertEquals("released", new JSONObject(tts.startStream("{}")).getString("code"));
    }

    @Test
    public void speechInputIsMutedOnlyWhilePlaying() throws Exception {
        assertFalse(activity.speechBridge.muted);
        tts.speak("{\"requestId\":\"m\",\"text\":\"请稍等，我正在查询库存。\"}");
        awaitPage("\"type\":\"audio_queue_end\"");
        assertTrue(mutedWhileWriting.get());
        assertFalse(activity.speechBridge.muted);
    }
}
