/*
 * Exposes an offline text-to-speech engine to JavaScript in a WebView. Calls arrive as JSON
 * strings, are parsed into requests and become synthesis jobs on the engine; answers return as
 * JSON strings, and progress goes back as events posted to a page callback on the main looper.
 * speak enqueues one whole-text job. startStream opens a session whose single streaming job is fed
 * text cut from a buffer by appendStream, a delayed flush and endStream. queueLock guards a count
 * of outstanding jobs that drives audio_queue_start and audio_queue_end events and the host's
 * playing flag, while streamLock guards the one current stream and its playback handle. release
 * sets released, after which speak and stream calls fail, and tears down the engine.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.talsatra.www.SherpaVitsMeloTtsEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SherpaTtsBridge {
    private static final String ENGINE_ID = "sherpa-onnx-vits-melo";
    private static final String CH_NAME = "中文自然女声";
    /**
     * Longest segment, in chars, for stream chunks after the first; also the cap for the single
     * segment taken by a final flush.
     */
    private static final int STREAM_HARD_LIMIT = 140;
    /**
     * Each append cancels and reposts the flush task, so it fires only once input has been idle
     * this long.
     */
    private static final int STREAM_IDLE_FLUSH_DELAY_MS = 500;

    /**
     * Flush tasks and event scripts are both posted here, so removeCallbacks must be called on
     * this same handler to cancel a pending flush.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SherpaVitsMeloTtsEngine engine;
    /**
     * Held weakly so the bridge does not keep the WebView reachable.
     */
    public final WeakReference<WebView> webViewRef;
    public final ActivityCallback host;
    public final Object queueLock = new Object();
    public final Object streamLock = new Object();

    /**
     * Jobs counted as queued but not yet finished: raised in markQueued, lowered in
     * onChunkFinished, reset to zero in clearQueue.
     */
    public int pendingCount;
    /**
     * First request of the current run of queued jobs; audio_queue_end is addressed to it when the
     * count returns to zero.
     */
    public SpeechRequest queuedRequest;
    /**
     * Read without a lock by every entry point; volatile makes the write in release visible to
     * calls arriving on other threads.
     */
    public volatile boolean released;
    /**
     * Source of generated stream ids; only incremented under streamLock.
     */
    public int streamCounter = 1;
    public StreamSession currentStream;
    /**
     * Handle to the streaming job of currentStream; kept only while that session is still the
     * current one.
     */
    public PlaybackHandle playback;

    public SherpaTtsBridge(Activity activity, WebView webView, ActivityCallback host) {
        this.webViewRef = new WeakReference<>(webView);
        // The engine gets the application context rather than the activity.
        this.engine = new SherpaVitsMeloTtsEngine(activity.getApplicationContext());
        this.host = host;
    }

    @JavascriptInterface
    public String getVoices() {
        JSONObject result = new JSONObject();
        JSONArray voices = new JSONArray();
        try {
            voices.put(new JSONObject().put("id", "zh_female_1").put("name", CH_NAME).put("locale", "zh-CN").put("gender", "Female").put("offline", true));
            voices.put(new JSONObject().put("id", "zh_female_2").put("name", "中文清晰女声").put("locale", "zh-CN").put("gender", "Female").put("offline", true));
            voices.put(new JSONObject().put("id", "zh_male_1").put("name", "中文男声").put("locale", "zh-CN").put("gender", "Male").put("offline", true));
            voices.put(new JSONObject().put("id", "en_female_1").put("name", "English Female 1").put("locale", "en-US").put("gender", "Female").put("offline", true));
            voices.put(new JSONObject().put("id", "en_female_2").put("name", "English Female 2").put("locale", "en-US").put("gender", "Female").put("offline", true));
            result.put("voices", voices);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String getCapabilities() {
        JSONObject result = new JSONObject();
        try {
            boolean notReleased;
            // The flag is read under engine.lock, the lock release holds when it sets the flag, so
            // the answer matches a finished or unstarted teardown.
            synchronized (engine.lock) {
                notReleased = !engine.released;
            }
            // Available only when the engine is not torn down and its model assets are present.
            result.put("available", notReleased && engine.modelAssetsPresent());
            result.put("engine", ENGINE_ID);
            result.put("offline", true);
            result.put("supportsStop", true);
            result.put("supportsStreaming", true);
            result.put("supportsRealtimeInput", true);
            result.put("supportsPlaybackQueueEvents", true);
            result.put("supportsMixedLanguage", true);
            JSONArray locales = new JSONArray();
            locales.put("zh-CN");
            locales.put("en-US");
            result.put("locales", locales);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String preload(String payloadJson) {
        SpeechRequest request;
        try {
            request = SpeechRequest.parse(payloadJson);
        } catch (JSONException exception) {
            // An unparsable payload reports ok, warmed and ready all false.
            return preloadJson(false, false, false);
        }

        if (!released) {
            // Warm-up starts only while the bridge is live; the engine receives a fresh request
            // built from the parsed fields.
            engine.prefetch(new SpeechRequest(
                    request.locale,
                    request.voiceName,
                    request.speakerId,
                    request.speed,
                    request.pitch,
                    request.modelPath
            ));
        }

        // Ready when the engine is already loaded or this voice configuration is cached.
        boolean ready = false;
        // Built from model path, locale, voice key, speed and pitch, so a cached entry counts only
        // for these exact settings.
        String key = SherpaVitsMeloTtsEngine.cacheKey(
                request.modelPath,
                request.locale,
                SpeechRequest.voiceKey(request.voiceName, request.speakerId),
                request.speed,
                request.pitch
        );
        synchronized (engine.lock) {
            if (engine.tts != null || engine.readyKeys.contains(key)) {
                ready = true;
            }
        }
        // After a successful parse ok and warmed are always true; only ready depends on the engine
        // state seen above.
        return preloadJson(true, true, ready);
    }

    @JavascriptInterface
    public String speak(String payloadJson) {
        SpeechRequest request;
        try {
            request = SpeechRequest.parse(payloadJson);
        } catch (JSONException exception) {
            // With no parsed request there is nothing to address an event to, so only the returned
            // JSON reports the error, with an empty requestId.
            return errorJson("", "invalid_payload", "Invalid TTS payload: " + exception.getMessage());
        }
        if (released) {
            dispatchEvent(request, "error", request.requestId, "released", "Local TTS bridge is released.");
            return errorJson(request.requestId, "released", "Local TTS bridge is released.");
        }
        if (TextUtils.isEmpty(request.text)) {
            dispatchEvent(request, "error", request.requestId, "empty_text", "TTS text is empty.");
            return errorJson(request.requestId, "empty_text", "TTS text is empty.");
        }

        if (request.interrupt) {
            // Interrupting ends any open stream first, which sends stream_cancel with this reason.
            cancelCurrentStream("Interrupted by a new TTS request.");
        }

        SynthesisParams params = new SynthesisParams(
                request.requestId,
                request.text,
                request.locale,
                SpeechRequest.voiceKey(request.voiceName, request.speakerId),
                request.speed,
                request.pitch,
                request.interrupt,
                request.modelPath
        );
        // Counted before the job reaches the engine, so the pending count already includes it.
        markQueued(request);
        TtsCallback callback = new TtsCallback(this, request, 0);
        if (request.interrupt) {
            // Other jobs are dropped before this one is enqueued, so the new job is not cancelled
            // with them.
            engine.cancelAll();
        }
        // false marks a whole-text job; startStream passes true for its streaming job.
        engine.enqueue(new ActiveRequest(params, callback, false), callback);

        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("requestId", request.requestId);
            result.put("engine", ENGINE_ID);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String startStream(String payloadJson) {
        SpeechRequest request;
        try {
            request = SpeechRequest.parse(payloadJson);
        } catch (JSONException exception) {
            return errorJson("", "invalid_payload", "Invalid TTS stream payload: " + exception.getMessage());
        }
        if (released) {
            dispatchEvent(request, "error", request.requestId, "released", "Local TTS bridge is released.");
            return errorJson(request.requestId, "released", "Local TTS bridge is released.");
        }

        if (request.interrupt) {
            // Unlike speak, interrupt here also resets the queue count, sending audio_queue_end
            // for the old run before markQueued starts a new one.
            engine.cancelAll();
            clearQueue();
        }

        StreamSession session;
        String streamId;
        synchronized (streamLock) {
            StreamSession previous = currentStream;
            if (previous != null) {
                // The replaced session's flush is unscheduled and its job is cancelled with input
                // closed, so a job waiting for text is woken by notifyAll.
                previous.cancelled = true;
                if (previous.flushTask != null) {
                    handler.removeCallbacks(previous.flushTask);
                    previous.flushTask = null;
                }
                currentStream = null;
                PlaybackHandle previousPlayback = playback;
                if (previousPlayback != null) {
                    ((ActiveRequest) previousPlayback.job).canceled = true;
                    ActiveRequest previousJob = (ActiveRequest) previousPlayback.job;
                    if (previousJob.streaming) {
                        synchronized (previousJob) {
                            previousJob.inputClosed = true;
                            previousJob.notifyAll();
                        }
                    }
                    playback = null;
                }
            }
            // The caller's streamId is used as given; otherwise one is made from the counter and
            // clock, such as "tts-stream-1-" followed by the millis for the first stream.
            streamId = TextUtils.isEmpty(request.streamId)
                    ? "tts-stream-" + (streamCounter++) + "-" + System.currentTimeMillis()
                    : request.streamId;
            session = new StreamSession(streamId, request);
            currentStream = session;
        }

        // The job starts with empty text; its text arrives later through the playback handle.
        SynthesisParams params = new SynthesisParams(
                session.request.requestId,
                "",
                session.request.locale,
                SpeechRequest.voiceKey(session.request.voiceName, session.request.speakerId),
                session.request.speed,
                session.request.pitch,
                false,
                session.request.modelPath
        );
        // The stream is counted once as a whole, not once per segment.
        markQueued(session.request);
        TtsCallback callback = new TtsCallback(this, session.request, 1);
        ActiveRequest playbackJob = new ActiveRequest(params, callback, true);
        // Enqueued outside streamLock, so another call may replace the stream meanwhile; the check
        // below catches that.
        engine.enqueue(playbackJob, callback);
        PlaybackHandle playback = new PlaybackHandle(28, playbackJob);
        synchronized (streamLock) {
            if (currentStream == session && !session.cancelled) {
                this.playback = playback;
            } else {
                // The stream was replaced meanwhile: stop the job and close its input.
                playbackJob.canceled = true;
                if (playbackJob.streaming) {
                    synchronized (playbackJob) {
                        playbackJob.inputClosed = true;
                        playbackJob.notifyAll();
                    }
                }
            }
        }
        // stream_start is sent even when the session was replaced while its job was being
        // enqueued.
        dispatchEvent(session.request, "stream_start", session.request.requestId, "", "");

        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("requestId", request.requestId);
            result.put("streamId", streamId);
            result.put("engine", ENGINE_ID);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String appendStream(String payloadJson) {
        StreamPayload payload;
        try {
            payload = StreamPayload.parse(payloadJson);
        } catch (JSONException exception) {
            return errorJson("", "invalid_payload", "Invalid TTS stream append payload: " + exception.getMessage());
        }
        if (released) {
            // No error event is sent here, since the payload carries no callback settings.
            return errorJson(payload.requestId, "released", "Local TTS bridge is released.");
        }

        StreamSession session;
        ArrayList<SpeechRequest> segments;
        synchronized (streamLock) {
            // An empty streamId matches whatever stream is current; a different id or a cancelled
            // or ended stream gives stream_not_found.
            session = findStream(payload.streamId);
            if (session == null) {
                return errorJson(payload.requestId, "stream_not_found", "No active TTS stream.");
            }
            if (!TextUtils.isEmpty(payload.text)) {
                session.buffer.append(payload.text);
            }
            session.lastInputAt = System.currentTimeMillis();
            // With isFinal at most one segment is cut here; any rest waits for later appends, the
            // flush task or endStream.
            segments = drainSegments(session, payload.isFinal);
            // Rescheduled after draining, so the idle timer restarts at this append and only sees
            // what is still buffered.
            scheduleFlush(session);
        }

        for (SpeechRequest segment : segments) {
            // emitChunk checks the stream again, so segments of a stream cancelled after the lock
            // was left are dropped.
            emitChunk(segment);
        }

        if (payload.isEnd) {
            // The stream is closed only after this append's segments are fed; the remaining buffer
            // is drained by endStreamInternal.
            endStreamInternal(session.id);
        }

        return streamJson(payload.requestId, session.id);
    }

    @JavascriptInterface
    public String endStream(String payloadJson) {
        StreamPayload payload;
        try {
            payload = StreamPayload.parse(payloadJson);
        } catch (JSONException exception) {
            return errorJson("", "invalid_payload", "Invalid TTS stream end payload: " + exception.getMessage());
        }
        return endStreamInternal(payload.streamId);
    }

    @JavascriptInterface
    public String cancelStream(String payloadJson) {
        StreamPayload payload;
        try {
            payload = StreamPayload.parse(payloadJson);
        } catch (JSONException exception) {
            // Empty ids match any current stream, so a malformed payload still cancels the live
            // stream.
            payload = new StreamPayload("", "", "", false, false);
        }

        StreamSession session;
        synchronized (streamLock) {
            session = findStream(payload.streamId);
            if (session != null) {
                session.cancelled = true;
                currentStream = null;
            }
            // The playback job is cancelled whether or not a session matched the given id.
            PlaybackHandle playbackHandle = playback;
            if (playbackHandle != null) {
                ((ActiveRequest) playbackHandle.job).canceled = true;
                ActiveRequest job = (ActiveRequest) playbackHandle.job;
                if (job.streaming) {
                    synchronized (job) {
                        job.inputClosed = true;
                        job.notifyAll();
                    }
                }
                playback = null;
            }
        }
        // Engine-wide cancellation and the queue reset run in every case, matched or not.
        engine.cancelAll();
        clearQueue();
        if (session != null) {
            dispatchEvent(session.request, "stream_cancel", session.request.requestId, "", "TTS stream was cancelled.");
            return streamJson(session.request.requestId, session.id);
        }
        return streamJson(payload.requestId, payload.streamId);
    }

    @JavascriptInterface
    public String stop() {
        cancelCurrentStream("TTS was stopped.");
        engine.cancelAll();
        clearQueue();
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public void release() {
        // Repeated calls return at once; the flag is set before anything else so concurrent speak
        // and stream calls are refused.
        if (released) {
            return;
        }
        released = true;
        cancelCurrentStream("Local TTS bridge is released.");
        clearQueue();

        ArrayList<ActiveRequest> pendingJobs;
        ActiveRequest currentJob;
        OfflineTts tts;
        // Teardown happens under the engine lock: pending work is copied out and cleared, jobs are
        // flagged cancelled, caches emptied, audio stopped, and the native handle detached so only
        // this call frees it.
        synchronized (engine.lock) {
            // An engine already marked released was torn down before, and the rest of the teardown
            // is skipped.
            if (engine.released) {
                return;
            }
            engine.released = true;
            // Drops executor tasks that have not started yet.
            engine.executor.getQueue().clear();
            pendingJobs = new ArrayList<ActiveRequest>(engine.pendingRequests);
            engine.pendingRequests.clear();
            currentJob = engine.activeRequest;
            engine.activeRequest = null;
            if (currentJob != null) {
                currentJob.canceled = true;
            }
            Iterator<ActiveRequest> iterator = pendingJobs.iterator();
            while (iterator.hasNext()) {
                iterator.next().canceled = true;
            }
            engine.inFlightKeys.clear();
            engine.readyKeys.clear();
            AudioTrack audioTrack = engine.audioTrack;
            engine.audioTrack = null;
            if (audioTrack != null) {
                // Failures of pause, flush or stop are ignored so the remaining teardown still
                // runs.
                try {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                } catch (Throwable ignored) {}
            }
            tts = engine.tts;
            engine.tts = null;
        }
        // Cancel callbacks run after leaving engine.lock, so none of them runs while the lock is
        // held.
        if (currentJob != null) {
            currentJob.callback.onCanceled(currentJob.request.id);
        }
        for (ActiveRequest job : pendingJobs) {
            job.callback.onCanceled(job.request.id);
        }
        if (tts != null) {
            // Free the native engine on the worker thread, or inline if it no longer accepts tasks.
            TaskRunnable releaseTask = new TaskRunnable(10, tts);
            try {
                engine.executor.execute(releaseTask);
            } catch (RejectedExecutionException exception) {
                releaseTask.run();
            }
        }
        // shutdown refuses new tasks but still runs tasks already submitted, such as the release
        // task above.
        engine.executor.shutdown();
    }

    /**
     * Callers hold streamLock. An empty id matches any live stream: with current stream "s1", ""
     * and "s1" return it and "s2" returns null.
     */
    public final StreamSession findStream(String streamId) {
        if (currentStream == null || currentStream.cancelled || currentStream.ended) {
            return null;
        }
        if (!TextUtils.isEmpty(streamId) && !streamId.equals(currentStream.id)) {
            return null;
        }
        return currentStream;
    }

    /**
     * Does nothing without a current stream; the event is sent after streamLock is released.
     */
    public final void cancelCurrentStream(String reason) {
        StreamSession session;
        synchronized (streamLock) {
            session = currentStream;
            if (session == null) {
                return;
            }
            session.cancelled = true;
            if (session.flushTask != null) {
                handler.removeCallbacks(session.flushTask);
                session.flushTask = null;
            }
            currentStream = null;
            PlaybackHandle playbackHandle = playback;
            if (playbackHandle != null) {
                ((ActiveRequest) playbackHandle.job).canceled = true;
                ActiveRequest job = (ActiveRequest) playbackHandle.job;
                if (job.streaming) {
                    synchronized (job) {
                        job.inputClosed = true;
                        job.notifyAll();
                    }
                }
                playback = null;
            }
        }
        dispatchEvent(session.request, "stream_cancel", session.request.requestId, "", reason);
    }

    // Schedules a delayed flush for buffered text that has not reached a break point yet.
    public final void scheduleFlush(StreamSession session) {
        if (session.flushTask != null) {
            handler.removeCallbacks(session.flushTask);
            session.flushTask = null;
        }
        if (session.cancelled || session.ended) {
            return;
        }
        // Buffers under 12 chars get no timer and wait for more input or the end of the stream.
        if (session.buffer.length() < 12) {
            return;
        }
        session.flushTask = new BridgeRunnable(this, 1, session);
        handler.postDelayed(session.flushTask, STREAM_IDLE_FLUSH_DELAY_MS);
    }

    /**
     * Cuts speakable segments off the front of the stream buffer, preferring sentence ends,
     * then whitespace, then a hard cut. With finalFlush at most one segment is returned.
     */
    public static ArrayList<SpeechRequest> drainSegments(StreamSession session, boolean finalFlush) {
        ArrayList<SpeechRequest> results = new ArrayList<>();
        while (session.buffer.length() > 0) {
            int breakIndex = -1;
            // A final flush sends a buffer of at most 140 chars whole; a 60-char buffer becomes
            // one 60-char segment.
            if (finalFlush) {
                if (session.buffer.length() > STREAM_HARD_LIMIT) {
                    // Longer buffers are cut just after the last sentence end between indices 24
                    // and 139; a '。' at index 100 yields the first 101 chars.
                    int scan = Math.min(session.buffer.length(), STREAM_HARD_LIMIT) - 1;
                    for (int i = scan; i >= 24; i--) {
                        if (isSentenceEnd(session.buffer.charAt(i))) {
                            breakIndex = i + 1;
                            break;
                        }
                    }
                    // Without a sentence end, fall back to the last whitespace in that range, then
                    // to a hard cut at 140.
                    if (breakIndex <= 0) {
                        breakIndex = findBoundary(session.buffer, 24, STREAM_HARD_LIMIT);
                        if (breakIndex <= 0) {
                            breakIndex = hardBreak(session.buffer, STREAM_HARD_LIMIT);
                        }
                    }
                } else {
                    breakIndex = session.buffer.length();
                }
            } else {
                // Only the first 140 chars are searched, so no segment passes the hard limit.
                int length = Math.min(session.buffer.length(), STREAM_HARD_LIMIT);
                // The first chunk uses lower thresholds (10 for punctuation, 18 for a boundary, 28
                // for a hard cut) so it is cut sooner than later chunks.
                int boundaryChars = session.chunkIndex == 0 ? 18 : 90;
                int punctuationChars = session.chunkIndex == 0 ? 10 : 24;
                int index = 0;
                while (index < length) {
                    int codePoint = session.buffer.codePointAt(index);
                    index += Character.charCount(codePoint);
                    // index is the UTF-16 offset just past this code point. First chunk
                    // "你好。今天天气很好。": the '。' at offset 2 gives 3, below 10, so it is skipped; the
                    // one at offset 9 gives 10, and the cut is at 10.
                    if (index >= punctuationChars && isSentenceEnd(codePoint)) {
                        breakIndex = index;
                        break;
                    }
                }
                if (breakIndex <= 0) {
                    // With no usable sentence end and enough text, cut after the last sentence end
                    // or whitespace at index 24 or later (45 or later after the first chunk).
                    if (length >= boundaryChars) {
                        breakIndex = findBoundary(session.buffer, Math.max(24, boundaryChars / 2), length);
                    }
                    int hardLimit = session.chunkIndex == 0 ? 28 : STREAM_HARD_LIMIT;
                    // If that also fails, a first chunk of 30 unbroken chars is hard-cut at 28;
                    // later chunks wait until 140.
                    if (breakIndex <= 0 && length >= hardLimit) {
                        breakIndex = hardBreak(session.buffer, hardLimit);
                    }
                }
            }
            // No cut point: the text stays buffered for more input.
            if (breakIndex <= 0) {
                break;
            }

            String text = session.buffer.substring(0, Math.min(breakIndex, session.buffer.length())).trim();
            session.buffer.delete(0, Math.min(breakIndex, session.buffer.length()));
            // Leading whitespace is removed from the rest so the next segment and its index checks
            // start at content.
            while (session.buffer.length() > 0 && Character.isWhitespace(session.buffer.charAt(0))) {
                session.buffer.deleteCharAt(0);
            }
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            String trimmed = text.trim();
            if (TextUtils.isEmpty(trimmed)) {
                continue;
            }
            // Skip segments with nothing to pronounce (no letters, digits or Han characters).
            boolean speakable = false;
            int offset = 0;
            while (offset < trimmed.length()) {
                int codePoint = trimmed.codePointAt(offset);
                offset += Character.charCount(codePoint);
                if (Character.isLetterOrDigit(codePoint)
                        || Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) {
                    speakable = true;
                    break;
                }
            }
            if (!speakable) {
                continue;
            }

            // chunkIndex grows only for spoken segments, so request "r" yields ids "r-0", "r-1"
            // and so on with matching seq, and the first-chunk thresholds hold until one segment
            // is emitted.
            int index = session.chunkIndex++;
            // Each segment inherits the session's voice settings and callback, never interrupts,
            // and carries the stream id and its seq.
            SpeechRequest request = new SpeechRequest(
                    session.request.requestId + "-" + index,
                    text,
                    session.request.locale,
                    session.request.voiceName,
                    session.request.speakerId,
                    session.request.speed,
                    session.request.pitch,
                    false,
                    session.request.sessionTag,
                    session.request.modelPath,
                    session.request.callbackName,
                    session.request.turnId,
                    session.id,
                    index
            );
            results.add(request);
            if (finalFlush) {
                break;
            }
        }
        return results;
    }

    public final String endStreamInternal(String streamId) {
        // Marks the session ended, takes the final segments, and detaches playback and the stream
        // in one locked step, then feeds the job and closes its input outside the lock.
        ArrayList<SpeechRequest> finalSegments = new ArrayList<>();
        StreamSession session;
        PlaybackHandle playbackHandle;
        synchronized (streamLock) {
            session = findStream(streamId);
            if (session == null) {
                return streamJson("", streamId);
            }
            session.ended = true;
            if (session.flushTask != null) {
                handler.removeCallbacks(session.flushTask);
                session.flushTask = null;
            }
            // Each final drain cuts at most one segment, so drain until the buffer is empty.
            while (session.buffer.length() > 0) {
                finalSegments.addAll(drainSegments(session, true));
            }
            playbackHandle = playback;
            playback = null;
            currentStream = null;
        }

        for (SpeechRequest segment : finalSegments) {
            // Without a playback handle the final segments are discarded.
            if (playbackHandle != null) {
                playbackHandle.enqueue(segment.text);
            }
        }
        if (playbackHandle != null) {
            // Signal the streaming job that no more input will arrive.
            ActiveRequest job = (ActiveRequest) playbackHandle.job;
            if (job.streaming) {
                synchronized (job) {
                    job.inputClosed = true;
                    job.notifyAll();
                }
            }
        }
        // session is non-null here because a missing session returned inside the lock.
        dispatchEvent(session.request, "stream_end", session.request.requestId, "", "");
        return streamJson(session.request.requestId, session.id);
    }

    public final void markQueued(SpeechRequest request) {
        // Only the call that moves the count from zero sends audio_queue_start: 0 to 1 sends it, 1
        // to 2 sends nothing; the event goes out after queueLock is released.
        boolean dispatchStart;
        synchronized (queueLock) {
            dispatchStart = pendingCount <= 0;
            pendingCount++;
            if (dispatchStart) {
                queuedRequest = request;
            }
        }
        if (dispatchStart) {
            dispatchEvent(request, "audio_queue_start", request.requestId, "", "");
        }
    }

    public final void clearQueue() {
        // Resets the count and clears the playing flag; audio_queue_end is sent only when a run
        // was open.
        SpeechRequest ended = null;
        synchronized (queueLock) {
            pendingCount = 0;
            ended = queuedRequest;
            queuedRequest = null;
        }
        setPlaying(false);
        if (ended != null) {
            dispatchEvent(ended, "audio_queue_end", ended.requestId, "", "Speech queue was cleared.");
        }
    }

    /**
     * Calls at a count of zero are ignored. Going 2 to 1 keeps playing true; 1 to 0 sends
     * audio_queue_end, addressed to the run's first request but carrying this chunk's requestId.
     */
    public static void onChunkFinished(SherpaTtsBridge bridge, SpeechRequest request, String requestId) {
        boolean dispatchEnd = false;
        boolean playing;
        SpeechRequest endTarget = request;
        synchronized (bridge.queueLock) {
            if (bridge.pendingCount > 0) {
                bridge.pendingCount--;
                if (bridge.pendingCount <= 0) {
                    bridge.pendingCount = 0;
                    endTarget = bridge.queuedRequest != null ? bridge.queuedRequest : request;
                    bridge.queuedRequest = null;
                    dispatchEnd = true;
                }
            }
            playing = bridge.pendingCount > 0;
        }
        bridge.setPlaying(playing);
        if (dispatchEnd) {
            bridge.dispatchEvent(endTarget, "audio_queue_end", requestId, "", "");
        }
    }

    public final void setPlaying(boolean playing) {
        // Mirrors the playing state into the host's recorder flag; skipped when the host or
        // recorder is missing.
        if (host != null && host.context.speechBridge != null) {
            host.context.speechBridge.muted = playing;
        }
    }

    public final void emitChunk(SpeechRequest request) {
        PlaybackHandle playbackHandle;
        synchronized (streamLock) {
            // Drops the segment when its stream is no longer current or has no playback handle.
            if (findStream(request.streamId) == null || playback == null) {
                return;
            }
            playbackHandle = playback;
        }
        playbackHandle.enqueue(request.text);
    }

    /**
     * A null request sends to the default callback with no turn, stream or seq; empty fields and a
     * negative seq are left out of the payload.
     */
    public final void dispatchEvent(SpeechRequest request, String type, String requestId, String errorCode, String message) {
        String callbackName = request == null ? "" : request.callbackName;
        String turnId = request == null ? "" : request.turnId;
        String streamId = request == null ? "" : request.streamId;
        int seq = request == null ? -1 : request.seq;
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("requestId", requestId == null ? "" : requestId);
            payload.put("engine", ENGINE_ID);
            if (!TextUtils.isEmpty(turnId)) {
                payload.put("turnId", turnId);
            }
            if (!TextUtils.isEmpty(streamId)) {
                payload.put("streamId", streamId);
            }
            if (seq >= 0) {
                payload.put("seq", seq);
            }
            if (!TextUtils.isEmpty(message)) {
                payload.put("message", message);
            }
            if (!TextUtils.isEmpty(errorCode)) {
                payload.put("code", errorCode);
            }
        } catch (JSONException ignored) {}

        // Only plain dotted identifiers are accepted as callback names.
        boolean validCallback = !TextUtils.isEmpty(callbackName);
        if (validCallback) {
            String trimmed = callbackName.trim();
            for (int i = 0; i < trimmed.length(); i++) {
                char value = trimmed.charAt(i);
                if ((value < 'a' || value > 'z') && (value < 'A' || value > 'Z')
                        && (value < '0' || value > '9') && value != '_' && value != '$' && value != '.') {
                    validCallback = false;
                    break;
                }
            }
        }
        String safeCallback;
        if (!validCallback) {
            // Empty names and names with other characters fall back to this global.
            safeCallback = "window.__AI_INVENTORY_TTS_EVENT__";
        } else {
            safeCallback = callbackName.trim();
            // Bare names are placed under window, so "app.onTts" becomes "window.app.onTts".
            if (!safeCallback.startsWith("window.")) {
                safeCallback = "window." + safeCallback;
            }
        }
        // The callback is looked up inside try and called only if it is a function; errors on
        // either step are swallowed in the page.
        String script =
                "(function(){"
                        + "var cb=null;"
                        + "try{cb=" + safeCallback + ";}catch(e){}"
                        + "if(typeof cb==='function'){try{cb(" + payload.toString() + ");}catch(e){}}"
                        + "})();";
        // Posted to the main looper rather than run on the calling thread.
        handler.post(new BridgeRunnable(this, 2, script));
    }

    /**
     * Scans backward from min(length, maxIndex) - 1 down to minIndex and returns the offset after
     * the last sentence end or whitespace, or -1 if none: in "hello world" with bounds 0 and 11
     * the space at 5 gives 6.
     */
    public static int findBoundary(StringBuilder buffer, int minIndex, int maxIndex) {
        int end = Math.min(buffer.length(), maxIndex);
        for (int i = end - 1; i >= minIndex; i--) {
            char value = buffer.charAt(i);
            if (isSentenceEnd(value) || Character.isWhitespace(value)) {
                return i + 1;
            }
        }
        return -1;
    }

    // Cuts at the limit without splitting a surrogate pair; always at least one char.
    public static int hardBreak(StringBuilder buffer, int limit) {
        // With limit 28, a high surrogate at 27 followed by a low surrogate at 28 moves the cut to
        // 27.
        int cut = Math.min(buffer.length(), limit);
        if (cut > 0 && cut < buffer.length()
                && Character.isHighSurrogate(buffer.charAt(cut - 1))
                && Character.isLowSurrogate(buffer.charAt(cut))) {
            cut--;
        }
        return Math.max(1, cut);
    }

    public static boolean isSentenceEnd(int value) {
        // Full-width and ASCII sentence ends plus newline; commas do not end a segment.
        return value == '。'
                || value == '！'
                || value == '？'
                || value == '；'
                || value == '.'
                || value == '!'
                || value == '?'
                || value == ';'
                || value == '\n';
    }

    /**
     * Always reports ok; null ids become empty strings.
     */
    public static String streamJson(String requestId, String streamId) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("requestId", requestId == null ? "" : requestId);
            result.put("streamId", streamId == null ? "" : streamId);
            result.put("engine", ENGINE_ID);
        } catch (JSONException ignored) {}
        return result.toString();
    }

    public static String preloadJson(boolean ok, boolean warmed, boolean ready) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok);
            result.put("warmed", warmed);
            result.put("ready", ready);
            // Reports its engine as "native_tts", not ENGINE_ID.
            result.put("engine", "native_tts");
        } catch (JSONException ignored) {}
        return result.toString();
    }

    public static String errorJson(String requestId, String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            // requestId is put as given; every caller here passes a non-null value.
            result.put("requestId", requestId);
            result.put("engine", ENGINE_ID);
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException ignored) {}
        return result.toString();
    }
}
