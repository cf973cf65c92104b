package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import unnamed.RecorderHost;
import unnamed.RecordingSettings;
import unnamed.VoiceActivityRecorder;

@RunWith(RobolectricTestRunner.class)
public class SpeechJobTest {
    private static final String EVENT = "window.__AI_INVENTORY_SPEECH_EVENT__";
    private ActivityController<MainActivity> controller;

    /** Plays the given samples, then endless silence, counting reads past the end. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final short[] audio;
        int position;
        volatile int readsPastEnd;

        Microphone(short[] audio) {
            this.audio = audio;
        }

        @Override
        public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
            if (position >= audio.length) {
                readsPastEnd++;
                Arrays.fill(out, offset, offset + size, (short) 0);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
            int n = Math.min(size, audio.length - position);
            System.arraycopy(audio, position, out, offset, n);
            position += n;
            return n;
        }
    }

    /** 0.5 s of silence, 1 s of a 440 Hz tone, 0.5 s of silence, at 16 kHz. */
    static short[] toneBetweenSilences(int amplitude) {
        short[] audio = new short[32000];
        for (int i = 0; i < 16000; i++) {
            audio[8000 + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        return audio;
    }

    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Starts listening as the page does, plays the audio, stops; returns the last script posted. */
    private static String listen(MainActivity activity, String options, short[] audio) throws Exception {
        Microphone microphone = new Microphone(audio);
        ShadowAudioRecord.setSource(microphone);
        RecorderHost bridge = activity.speechBridge;
        JSONObject answer = new JSONObject(bridge.start(options));
        assertTrue(answer.getBoolean("ok"));
        assertTrue(answer.getBoolean("listening"));
        long deadline = System.currentTimeMillis() + 10000;
        while (microphone.readsPastEnd < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(2, Math.min(2, microphone.readsPastEnd));
        bridge.resultExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject stopped = new JSONObject(bridge.stop());
        assertTrue(stopped.getBoolean("stopped"));
        // The read loop has left once the single worker runs the next task.
        bridge.workerExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertNull(bridge.activeRecorder);
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void spokenToneReachesPageAsRecognisedText() throws Exception {
        MainActivity activity = start(true);
        String js = listen(activity, "{\"requestId\":\"r1\"}", toneBetweenSilences(8000));
        // The segment is the 1 s tone with 7 pre-roll frames and 1 trailing silent frame.
        assertTrue(js, js.contains(EVENT) && js.contains("\"type\":\"final\"")
                && js.contains("\"requestId\":\"r1\"") && js.contains("\"text\":\"speech 1.16 s"));
        // The tone again 11 frames after the first ends: the second segment's pre-roll is only the
        // closing frame, one silent frame and its 3 opening frames.
        short[] twice = Arrays.copyOf(toneBetweenSilences(8000), 51520);
        System.arraycopy(twice, 8000, twice, 27520, 16000);
        js = listen(activity, "{\"requestId\":\"r2\"}", twice);
        assertTrue(js, js.contains("\"requestId\":\"r2\"") && js.contains("\"text\":\"speech 1.06 s"));
    }

    @Test
    public void chunkUploadPostsOnlyWhatCameSinceTheLastPost() throws Exception {
        MainActivity activity = start(true);
        RecorderHost bridge = activity.speechBridge;
        VoiceActivityRecorder recorder = new VoiceActivityRecorder(bridge,
                RecordingSettings.parse("{\"requestId\":\"c\",\"chunkUpload\":true}"));
        short[] reads = toneBetweenSilences(8000);
        recorder.uploadBuffered(reads, 8000);
        // 800 ms later the reads have grown by the 1 s tone.
        recorder.lastTriggerTime -= 800;
        recorder.uploadBuffered(reads, 24000);
        bridge.resultExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"type\":\"partial\"") && js.contains("\"text\":\"speech 1.00 s"));
    }

    @Test
    public void permissionAnswerFailsOrResumesPendingStart() throws Exception {
        MainActivity activity = start(false);
        RecorderHost bridge = activity.speechBridge;
        ShadowActivity shadow = shadowOf(activity);
        for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            JSONObject answer = new JSONObject(bridge.start("{\"requestId\":\"r2\"}"));
            assertFalse(answer.getBoolean("listening"));
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            assertEquals("android.permission.RECORD_AUDIO", request.requestedPermissions[0]);
            // The answer comes back as Android sends it, through the activity's result dispatch.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, -1, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(bridge.pendingSettings);
        }
        // The denial posted an error event for r2 (no event came after it); the grant began listening.
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains(EVENT) && js.contains("\"type\":\"error\"")
                && js.contains("\"requestId\":\"r2\"") && js.contains("Microphone permission denied."));
        assertNotNull(bridge.activeRecorder);
        bridge.stop();
    }

    @Test
    public void mutedOrTooQuietInputMakesNoSegment() throws Exception {
        MainActivity activity = start(true);
        activity.speechBridge.muted = true;
        String js = listen(activity, "{\"requestId\":\"m\"}", toneBetweenSilences(8000));
        assertFalse(String.valueOf(js), js != null && js.contains(EVENT));
        activity.speechBridge.muted = false;
        // A tone near -41 dBFS is silence to the very aggressive VAD but speech to the normal one.
        short[] quiet = toneBetweenSilences(400);
        js = listen(activity, "{\"requestId\":\"q3\",\"vadMode\":\"very_aggressive\"}", quiet);
        assertFalse(String.valueOf(js), js != null && js.contains(EVENT));
        js = listen(activity, "{\"requestId\":\"q0\",\"vadMode\":\"normal\"}", quiet);
        assertTrue(js, js.contains("\"requestId\":\"q0\"") && js.contains("\"type\":\"final\""));
    }
}
