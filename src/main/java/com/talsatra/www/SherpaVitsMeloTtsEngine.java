/*
 * Runs a local VITS text-to-speech model on Android by copying its model files from the app's
 * assets into private storage once, lazily building one shared OfflineTts, and playing its float
 * PCM output through a streaming AudioTrack. Work is submitted to a single-thread executor, so
 * executor tasks never run at the same time. All mutable state (the engine, the current request
 * and track, the pending list and the ready/in-flight key sets) is guarded by `lock`. A request is
 * live only while it is `activeRequest`, is not canceled, and the engine is not released; the
 * generate, write and wait loops poll that check so cancelAll can cut audio off mid-segment.
 */
package com.talsatra.www;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.text.TextUtils;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import unnamed.ActiveRequest;
import unnamed.AudioPlayback;
import unnamed.IndexedRunnable;
import unnamed.PlaybackThreadFactory;
import unnamed.SpeakTask;
import unnamed.SpeechRequest;
import unnamed.TtsCallback;
import unnamed.TtsException;

public final class SherpaVitsMeloTtsEngine {
    /**
     * Files copied from the asset folder and, before an earlier copy is reused, checked to exist
     * with a non-zero length; the dict folder is copied and checked separately.
     */
    public static final String[] MODEL_FILES = new String[] {
            "model.int8.onnx",
            "tokens.txt",
            "lexicon.txt",
            "date.fst",
            "number.fst",
            "phone.fst",
            "new_heteronym.fst"
    };

    /**
     * Null until loadEngine installs an engine; once it is set, prefetch treats every key as
     * ready.
     */
    public OfflineTts tts;
    /**
     * Compared by identity in isCurrentRequest, so only this exact request object may write audio
     * or report start and done.
     */
    public ActiveRequest activeRequest;
    /**
     * The track currently playing, kept here so cancelAll can stop it from another thread; it is
     * cleared by cancelAll, or by the playing method only while it still holds that same track.
     */
    public AudioTrack audioTrack;
    /**
     * Once true, prefetch and enqueue stop accepting work and loadEngine discards any engine it
     * has just built.
     */
    public boolean released;
    public final Object lock = new Object();
    /**
     * Requests handed to the executor; cancelAll drains this list so each one gets an onCanceled
     * callback.
     */
    public final ArrayList<ActiveRequest> pendingRequests = new ArrayList<>();
    public final HashSet<String> readyKeys = new HashSet<>();
    /**
     * Keys with a warmup task submitted; prefetch allows only one at a time.
     */
    public final HashSet<String> inFlightKeys = new HashSet<>();
    public final Context appContext;
    public final AssetManager assets;
    public final ThreadPoolExecutor executor;

    public SherpaVitsMeloTtsEngine(Context context) {
        appContext = context.getApplicationContext();
        assets = appContext.getAssets();
        // One core and one maximum thread with an unbounded queue, so submitted tasks run one
        // after another in submission order.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new PlaybackThreadFactory());
    }

    public final void prefetch(SpeechRequest request) {
        // Built from the same fields, in the same order, as the bridge's preload check and
        // rememberReady, so all three agree on a key.
        String key = cacheKey(request.modelPath, request.locale,
                SpeechRequest.voiceKey(request.voiceName, request.speakerId),
                request.speed, request.pitch);

        synchronized (lock) {
            if (released) {
                return;
            }
            // No warmup is submitted when the engine is already loaded or the key is known; the
            // key is still recorded as ready, including a key that is only in flight.
            if (tts != null || readyKeys.contains(key) || inFlightKeys.contains(key)) {
                readyKeys.add(key);
                return;
            }
            // A second key that arrives while a warmup is in flight is dropped, not queued.
            if (!inFlightKeys.isEmpty()) {
                return;
            }
            // Reserved before the lock is released so a concurrent prefetch for the same key
            // returns early instead of submitting a duplicate.
            inFlightKeys.add(key);
        }

        try {
            executor.execute(new WarmupRunnable(this, request, key));
        } catch (RejectedExecutionException exception) {
            synchronized (lock) {
                inFlightKeys.remove(key);
            }
        }
    }

    public final void enqueue(ActiveRequest request, TtsCallback callback) {
        synchronized (lock) {
            if (released) {
                callback.onError(request.request.id, "released", "Local TTS engine is released.");
                return;
            }
            // Added before submission so cancelAll can see and cancel the request while it is
            // still waiting in the executor queue.
            pendingRequests.add(request);
        }
        try {
            executor.execute(new SpeakTask(this, 8, request));
        } catch (RejectedExecutionException exception) {
            synchronized (lock) {
                pendingRequests.remove(request);
            }
            // Marked canceled so isCurrentRequest rejects it if anything still holds a reference,
            // then the error is reported on the caller's thread.
            request.canceled = true;
            callback.onError(request.request.id, "executor_rejected", "Local TTS queue is unavailable.");
            Log.w("SherpaVitsMeloTtsEngine", "TTS speak rejected: " + exception.getMessage(), exception);
        }
    }

    public final void cancelAll() {
        ArrayList<ActiveRequest> requests;
        ActiveRequest active;
        AudioTrack track;

        synchronized (lock) {
            // The pending list is copied and cleared under the lock; callbacks run only after the
            // lock is released.
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            Iterator iterator = requests.iterator();
            while (iterator.hasNext()) {
                ((ActiveRequest) iterator.next()).canceled = true;
            }
            active = activeRequest;
            if (active != null) {
                active.canceled = true;
                activeRequest = null;
            }
            // Taken under the lock so the playing thread's next isActive check and this teardown
            // agree. pause and flush discard buffered audio immediately rather than letting stop
            // drain it. Errors are ignored because the owning thread may be releasing the same
            // track concurrently.
            track = audioTrack;
            audioTrack = null;
            if (track != null) {
                try {
                    track.pause();
                    track.flush();
                    track.stop();
                } catch (Throwable ignored) {
                }
            }
        }

        // The active request is reported first, then the queued ones in the order they were
        // enqueued.
        if (active != null) {
            active.callback.onCanceled(active.request.id);
        }

        for (ActiveRequest request : requests) {
            request.callback.onCanceled(request.request.id);
        }
    }

    public final void streamSegments(ActiveRequest request, OfflineTts engine, int speakerId, float speed) {
        // Falls back to 24000 Hz when the engine reports a rate of zero or less.
        int sampleRate = engine.sampleRate() > 0 ? engine.sampleRate() : 24000;
        AudioTrack track = createAudioTrack(sampleRate);
        AudioPlayback playback = new AudioPlayback(this, request, track, sampleRate);
        boolean trackStarted = false;
        Throwable failure = null;

        synchronized (lock) {
            // If the request was canceled or replaced while the track was being built, the track
            // is released and the method returns without any callback.
            if (!isCurrentRequest(request)) {
                releaseTrack(track);
                return;
            }
            audioTrack = track;
        }

        try {
            applyPitch(track, request.request.pitch);
            track.play();
            // The playback thread is a daemon so it does not keep the process alive.
            playback.thread = new Thread(new IndexedRunnable(11, playback), "local-vits-melo-tts-playback");
            playback.thread.setDaemon(true);
            playback.thread.start();
            // Set only after play() and thread start succeed, so the finally block stops the track
            // only if it was started.
            trackStarted = true;

            while (isActive(request)) {
                // Segments are pulled from the request until it returns null or the request stops
                // being live; whitespace-only segments are skipped.
                String segment = request.nextSegment();
                if (segment == null) {
                    break;
                }
                if (TextUtils.isEmpty(segment.trim())) {
                    continue;
                }

                engine.generateWithCallback(segment, speakerId, speed,
                        new StreamingCallback(this, request, playback));
                // After each segment, a failure recorded by the playback thread is rethrown so
                // generation stops early instead of producing audio nobody can hear.
                TtsException playbackException;
                synchronized (playback) {
                    playbackException = playback.exception;
                }
                if (playbackException != null) {
                    throw playbackException;
                }
            }

            // Marks the end of input and wakes the playback thread, then join waits for it to
            // finish draining what was produced.
            synchronized (playback) {
                playback.finished = true;
                playback.notifyAll();
            }
            playback.join();

            TtsException playbackException;
            synchronized (playback) {
                playbackException = playback.exception;
            }
            if (playbackException != null) {
                throw playbackException;
            }

            int total;
            synchronized (playback) {
                total = playback.writtenSamples;
            }
            // A live request that produced no samples fails with empty_audio. A canceled request
            // gets neither done nor an error from here, because cancelAll already reported it.
            if (total <= 0 && isActive(request)) {
                throw new TtsException("empty_audio", "Local TTS generated empty audio.");
            }
            if (isActive(request)) {
                request.callback.onDone(request.request.id);
            }
        } catch (Throwable exception) {
            // Any failure is kept and rethrown only after the playback thread, the field and the
            // track have been cleaned up.
            failure = exception;
        } finally {
            playback.stopAndJoinSafely();
            synchronized (lock) {
                // The field is cleared only if it still holds this track; cancelAll may have
                // cleared it already.
                if (audioTrack == track) {
                    audioTrack = null;
                }
            }
            if (trackStarted) {
                try {
                    track.stop();
                } catch (Throwable ignored) {
                }
            }
            releaseTrack(track);
        }

        if (failure != null) {
            // Rethrows the original throwable unchanged; a checked TtsException is not wrapped.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Same flow as streamSegments, except the segments come from splitText over the whole request
     * text, and liveness is checked before and after each segment.
     */
    public final void playChunked(ActiveRequest request, OfflineTts engine, int speakerId, float speed) {
        int sampleRate = engine.sampleRate() > 0 ? engine.sampleRate() : 24000;
        AudioTrack track = createAudioTrack(sampleRate);
        AudioPlayback playback = new AudioPlayback(this, request, track, sampleRate);
        boolean trackStarted = false;
        Throwable failure = null;

        synchronized (lock) {
            if (!isCurrentRequest(request)) {
                releaseTrack(track);
                return;
            }
            audioTrack = track;
        }

        try {
            applyPitch(track, request.request.pitch);
            track.play();
            playback.thread = new Thread(new IndexedRunnable(11, playback), "local-vits-melo-tts-playback");
            playback.thread.setDaemon(true);
            playback.thread.start();
            trackStarted = true;

            ArrayList<String> segments = splitText(request.request.text);
            for (String segment : segments) {
                if (!isActive(request)) {
                    break;
                }
                engine.generateWithCallback(segment, speakerId, speed,
                        new StreamingCallback(this, request, playback));
                TtsException playbackException;
                synchronized (playback) {
                    playbackException = playback.exception;
                }
                if (playbackException != null) {
                    throw playbackException;
                }
                if (!isActive(request)) {
                    break;
                }
            }

            synchronized (playback) {
                playback.finished = true;
                playback.notifyAll();
            }
            playback.join();

            TtsException playbackException;
            synchronized (playback) {
                playbackException = playback.exception;
            }
            if (playbackException != null) {
                throw playbackException;
            }

            int total;
            synchronized (playback) {
                total = playback.writtenSamples;
            }
            if (total <= 0 && isActive(request)) {
                throw new TtsException("empty_audio", "Local TTS generated empty audio.");
            }
            if (isActive(request)) {
                request.callback.onDone(request.request.id);
            }
        } catch (Throwable exception) {
            failure = exception;
        } finally {
            playback.stopAndJoinSafely();
            synchronized (lock) {
                if (audioTrack == track) {
                    audioTrack = null;
                }
            }
            if (trackStarted) {
                try {
                    track.stop();
                } catch (Throwable ignored) {
                }
            }
            releaseTrack(track);
        }

        if (failure != null) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Writes in slices of at most 1024 samples using AudioTrack's blocking write, so a
     * cancel takes effect within one slice. For example, 2500 samples go out as 1024, 1024 and
     * 452. Returns the count actually written, which is smaller than the array when the request
     * stops being live partway through.
     */
    public static int writeSamples(SherpaVitsMeloTtsEngine engine, ActiveRequest request, AudioTrack track, float[] samples) throws TtsException {
        int offset = 0;
        while (offset < samples.length && engine.isActive(request)) {
            int written = track.write(samples, offset, Math.min(1024, samples.length - offset), AudioTrack.WRITE_BLOCKING);
            if (written < 0) {
                throw new TtsException("audio_write_failed", "AudioTrack write failed: " + written);
            }
            // A zero-length write is retried after 10 ms; on interrupt the flag is restored and
            // the loop keeps going until the data is written or the request stops being live.
            if (written == 0) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            offset += written;
            boolean shouldStart;
            // The started flag is tested and set under the lock so onStart fires at most once per
            // request, on the first successful write, and only while the request is still current;
            // the callback itself runs outside the lock.
            synchronized (engine.lock) {
                shouldStart = engine.isCurrentRequest(request) && !request.started;
                if (shouldStart) {
                    request.started = true;
                }
            }
            if (shouldStart) {
                request.callback.onStart(request.request.id);
            }
        }
        return offset;
    }

    /**
     * Polls the playback head until totalWritten frames have played or the request stops being
     * live; for a mono track, frames equal samples.
     */
    public static void waitForPlayback(SherpaVitsMeloTtsEngine engine, ActiveRequest request, AudioTrack track, int totalWritten) {
        while (engine.isActive(request) && track.getPlaybackHeadPosition() < totalWritten) {
            long remainingFrames = Math.max(0L, (long) totalWritten - (long) track.getPlaybackHeadPosition());
            int sampleRate = Math.max(1, track.getSampleRate());
            // Sleeps for the remaining play time, clamped to 20–80 ms. At 24000 Hz, 1200 frames
            // left gives 50 ms, 240 frames gives 10 rounded up to 20, and 48000 frames gives 80.
            long sleepMs = Math.min(80L, Math.max(20L, remainingFrames * 1000L / sampleRate));
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait at once and keeps the interrupt flag set.
                return;
            }
        }
    }

    public static AudioTrack createAudioTrack(int sampleRate) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        // When the platform reports no minimum, sampleRate * 4 / 2 bytes is used, e.g. 48000 for
        // 24000 Hz.
        int bufferSize = minBufferSize <= 0 ? sampleRate * 4 / 2 : minBufferSize;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .build();
            // The buffer is the largest of the computed size, 4096 and sampleRate bytes; with a
            // 3840-byte minimum at 24000 Hz that gives 24000 bytes.
            AudioTrack track = new AudioTrack(attributes, format,
                    Math.max(bufferSize, Math.max(4096, sampleRate * 1000 / 1000)),
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                // A track that failed to initialize is released here because it is never returned
                // to a caller who could release it.
                releaseTrack(track);
                throw new TtsException("audio_track_failed", "AudioTrack could not be initialized.");
            }
            return track;
        } catch (TtsException exception) {
            throw sneakyThrow(exception);
        } catch (Throwable exception) {
            throw sneakyThrow(new TtsException("audio_track_failed", "AudioTrack could not be initialized."));
        }
    }

    /**
     * Swallows every error so it can run from finally blocks on a track in any state, including
     * one already released.
     */
    public static void releaseTrack(AudioTrack track) {
        try {
            track.release();
        } catch (Throwable ignored) {
        }
    }

    public final void copyAssetDir(String assetDir, File targetDir) throws IOException {
        // An asset path with no listed children is copied as a single file; a path with children
        // is created as a folder and copied recursively.
        String[] children = assets.list(assetDir);
        if (children == null || children.length == 0) {
            copyAsset(assetDir, targetDir);
            return;
        }

        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Failed to create directory: " + targetDir.getAbsolutePath());
        }
        for (String child : children) {
            copyAssetDir(assetDir + "/" + child, new File(targetDir, child));
        }
    }

    public final void copyAsset(String assetPath, File targetFile) throws IOException {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
        }

        // Copy into a temporary file first so a partial copy never replaces the target.
        File temporaryFile = new File(targetFile.getAbsolutePath() + ".tmp");
        // Streams in 1 MiB blocks into the temporary file, overwriting any leftover from an
        // earlier attempt. If the copy throws, the temporary file stays behind and the target is
        // left as it was.
        try (InputStream input = assets.open(assetPath);
             OutputStream output = new FileOutputStream(temporaryFile, false)) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }

        // The old file is deleted before the rename, so for a short moment the target does not
        // exist.
        if (targetFile.exists() && !targetFile.delete()) {
            throw new IOException("Failed to replace file: " + targetFile.getAbsolutePath());
        }
        if (!temporaryFile.renameTo(targetFile)) {
            throw new IOException("Failed to move file into place: " + targetFile.getAbsolutePath());
        }
    }

    public final OfflineTts loadEngine() {
        // Fast path: returns the engine that is already installed without building anything.
        synchronized (lock) {
            if (tts != null) {
                return tts;
            }
        }

        OfflineTts createdTts;
        // The model is built outside the lock because it copies assets and loads the model, which
        // would otherwise block cancelAll and the other lock holders.
        try {
            OfflineTtsConfig config = new OfflineTtsConfig();
            File modelDir = prepareModelDir();
            OfflineTtsVitsModelConfig vits = config.model.vits;
            vits.model = new File(modelDir, "model.int8.onnx").getAbsolutePath();
            vits.tokens = new File(modelDir, "tokens.txt").getAbsolutePath();
            vits.lexicon = new File(modelDir, "lexicon.txt").getAbsolutePath();
            vits.dictDir = new File(modelDir, "dict").getAbsolutePath();
            vits.lengthScale = 1.0f;
            // Half the processor count, clamped to 1–4: 8 cores give 4, 6 give 3, 16 give 4, and 1
            // core gives 0, raised to 1.
            config.model.numThreads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            config.model.debug = false;
            config.model.provider = "cpu";
            config.ruleFsts = new File(modelDir, "phone.fst").getAbsolutePath() + ","
                    + new File(modelDir, "date.fst").getAbsolutePath() + ","
                    + new File(modelDir, "number.fst").getAbsolutePath() + ","
                    + new File(modelDir, "new_heteronym.fst").getAbsolutePath();
            config.maxNumSentences = 1;
            config.silenceScale = 0.2f;
            // The config holds absolute paths into the copied model folder, and no AssetManager is
            // passed.
            createdTts = new OfflineTts(null, config);
        } catch (Throwable exception) {
            String message = exception.getMessage();
            // Any failure while preparing files or building the engine becomes model_load_failed,
            // carrying the exception message when it has one.
            throw sneakyThrow(new TtsException("model_load_failed",
                    TextUtils.isEmpty(message) ? "Offline TTS model failed to load." : message));
        }

        synchronized (lock) {
            // If the engine was released during loading, the new engine is freed and the caller
            // gets a released error instead.
            if (released) {
                try {
                    createdTts.release();
                } catch (Throwable ignored) {
                }
                throw sneakyThrow(new TtsException("released", "Local TTS engine is released."));
            }
            // If another caller installed an engine first, this duplicate is freed and the
            // installed engine is returned, so only one engine ever stays in the field.
            if (tts == null) {
                tts = createdTts;
            } else {
                try {
                    createdTts.release();
                } catch (Throwable ignored) {
                }
            }
            return tts;
        }
    }

    public final File prepareModelDir() throws IOException {
        File baseDir = new File(appContext.getFilesDir(), "sherpa-models");
        File modelDir = new File(baseDir, "vits-melo-tts-zh-en");
        File markerFile = new File(modelDir, ".vits-melo-ready-v1");

        // Reuse an earlier copy only when the marker and every required file are present.
        if (markerFile.isFile()) {
            boolean ready = true;
            for (String fileName : MODEL_FILES) {
                File file = new File(modelDir, fileName);
                if (!file.isFile() || file.length() <= 0L) {
                    ready = false;
                    break;
                }
            }

            File dictDir = new File(modelDir, "dict");
            ready = ready
                    && dictDir.isDirectory()
                    && new File(dictDir, "jieba.dict.utf8").isFile()
                    && new File(dictDir, "hmm_model.utf8").isFile()
                    && new File(dictDir, "idf.utf8").isFile();

            if (ready) {
                return modelDir;
            }
        }

        if (!modelDir.exists() && !modelDir.mkdirs()) {
            throw new IOException("Failed to create local TTS model directory.");
        }

        // A full copy overwrites every file, even ones that were already valid.
        for (String fileName : MODEL_FILES) {
            copyAsset("vits-melo-tts-zh-en/" + fileName, new File(modelDir, fileName));
        }
        copyAssetDir("vits-melo-tts-zh-en/dict", new File(modelDir, "dict"));

        // The marker is written last, so a copy that fails partway leaves no marker and the next
        // call copies everything again.
        if (!markerFile.exists() && !markerFile.createNewFile()) {
            throw new IOException("Failed to mark local TTS model directory ready.");
        }
        return modelDir;
    }

    public final boolean modelAssetsPresent() {
        // Checks only the seven asset files directly, not the dict folder that prepareModelDir
        // also copies.
        return assetExists("vits-melo-tts-zh-en/model.int8.onnx")
                && assetExists("vits-melo-tts-zh-en/tokens.txt")
                && assetExists("vits-melo-tts-zh-en/lexicon.txt")
                && assetExists("vits-melo-tts-zh-en/phone.fst")
                && assetExists("vits-melo-tts-zh-en/date.fst")
                && assetExists("vits-melo-tts-zh-en/number.fst")
                && assetExists("vits-melo-tts-zh-en/new_heteronym.fst");
    }

    public final boolean assetExists(String path) {
        try {
            // Existence is tested by opening the asset; any IOException counts as missing.
            InputStream input = assets.open(path);
            if (input != null) {
                input.close();
            }
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public final boolean isActive(ActiveRequest request) {
        synchronized (lock) {
            return isCurrentRequest(request);
        }
    }

    /**
     * Callers must hold lock; isActive is the locking wrapper used from outside synchronized
     * blocks.
     */
    public final boolean isCurrentRequest(ActiveRequest request) {
        return !released && activeRequest == request && !request.canceled;
    }

    public static ArrayList<String> splitText(String text) {
        // Null or blank text gives an empty list. Lengths are counted in UTF-16 chars, but the
        // walk goes by code point so a surrogate pair is never split.
        String trimmed = text == null ? "" : text.trim();
        ArrayList<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(trimmed)) {
            return result;
        }

        final int targetChars = 80;
        final int minChars = 24;
        StringBuilder pending = new StringBuilder();
        int index = 0;
        while (index < trimmed.length()) {
            int codePoint = trimmed.codePointAt(index);
            index += Character.charCount(codePoint);
            pending.appendCodePoint(codePoint);

            boolean sentenceEnd = isSentenceEnd(codePoint);
            // A sentence end closes a segment only once 24 or more chars are pending, so a short
            // sentence joins the text that follows it.
            if (sentenceEnd && pending.length() >= minChars) {
                flushSegment(result, pending, pending.length());
                continue;
            }

            if (pending.length() >= targetChars) {
                // Split after the last comma, colon, sentence end or whitespace past the minimum length.
                int splitAt = -1;
                // The backward scan stops at index minChars, so a break found here always yields
                // splitAt of 25 or more.
                for (int pendingIndex = pending.length() - 1; pendingIndex >= minChars; pendingIndex--) {
                    char candidate = pending.charAt(pendingIndex);
                    if (candidate == 65292 || candidate == 12289 || candidate == 65306 || isSentenceEnd(candidate)
                            || candidate == 65292 || candidate == ',' || candidate == 12289 || candidate == 65306
                            || candidate == ':' || Character.isWhitespace(candidate)) {
                        splitAt = pendingIndex + 1;
                        break;
                    }
                }
                // No break char was found, so the segment is cut at its current length. For
                // example, 100 chars with no spaces or punctuation give an 80-char segment, and
                // the last 20 are flushed at the end.
                if (splitAt < minChars) {
                    splitAt = pending.length();
                }
                flushSegment(result, pending, splitAt);
            }
        }

        // Leftover text is emitted even when it is shorter than minChars.
        flushSegment(result, pending, pending.length());
        return result;
    }

    /**
     * Also called with a char from splitText's backward scan, widened to int; matches a fixed set
     * of code points.
     */
    public static boolean isSentenceEnd(int codePoint) {
        return codePoint == 12290
                || codePoint == 65281
                || codePoint == 65311
                || codePoint == 65307
                || codePoint == 12290
                || codePoint == 65281
                || codePoint == 65311
                || codePoint == 65307
                || codePoint == 46
                || codePoint == 33
                || codePoint == 63
                || codePoint == 59
                || codePoint == 10;
    }

    public static void flushSegment(ArrayList<String> result, StringBuilder pending, int splitAt) {
        if (splitAt <= 0 || pending.length() == 0) {
            return;
        }
        // splitAt is capped at the pending length, and a segment that is empty after trimming is
        // dropped.
        String segment = pending.substring(0, Math.min(splitAt, pending.length())).trim();
        if (!TextUtils.isEmpty(segment)) {
            result.add(segment);
        }
        pending.delete(0, Math.min(splitAt, pending.length()));
        // Leading whitespace left over from the split is removed so the next segment starts at a
        // visible char.
        while (pending.length() > 0 && Character.isWhitespace(pending.charAt(0))) {
            pending.deleteCharAt(0);
        }
    }

    public static int parseSpeakerId(String voiceName) {
        String lower = voiceName == null ? "" : voiceName.trim().toLowerCase(Locale.US);
        if (TextUtils.isEmpty(lower)) {
            return 0;
        }
        try {
            // A numeric voice is used as the speaker id directly, with negatives raised to 0 and
            // no upper bound; " -2" gives 0 and "3" gives 3.
            return Math.max(0, Integer.parseInt(lower));
        } catch (NumberFormatException ignored) {
        }

        switch (lower) {
            case "zh_female_2":
                return 1;
            case "zh_male_1":
                return 2;
            case "en_female_1":
                return 3;
            case "en_female_2":
                return 4;
            // Unknown names, and zh_female_1, map to speaker 0.
            case "zh_female_1":
            default:
                return 0;
        }
    }

    public static String cacheKey(
            String cacheKey,
            String locale,
            String voice,
            float speakingRate,
            float pitch
    ) {
        // An explicit key wins after trimming; otherwise the key is built from the normalized
        // fields. For example, locale "en-US", voice " ZH_Male_1", rate 3.0 and pitch NaN give
        // "local-tts:en-us:zh_male_1:2.0:1.0".
        if (!TextUtils.isEmpty(cacheKey)) {
            return cacheKey.trim();
        }

        return "local-tts:"
                + (locale == null ? "" : locale.trim().toLowerCase(Locale.US))
                + ":"
                + (voice == null ? "" : voice.trim().toLowerCase(Locale.US))
                + ":"
                + clamp(speakingRate, 0.5f, 2.0f)
                + ":"
                + clamp(pitch, 0.5f, 2.0f);
    }

    public final void rememberReady(
            String cacheKey,
            String locale,
            String voice,
            float speakingRate,
            float pitch
    ) {
        // Builds the key the same way as prefetch, so a key marked ready here makes matching
        // prefetch calls return without a warmup.
        String key = cacheKey(cacheKey, locale, voice, speakingRate, pitch);
        synchronized (lock) {
            if (!released) {
                readyKeys.add(key);
            }
        }
    }

    public static float clamp(float value, float min, float max) {
        // Non-finite input returns 1.0, not a bound, so positive infinity gives 1.0 rather than
        // 2.0.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1.0f;
        }
        return Math.max(min, Math.min(max, value));
    }

    public static void applyPitch(AudioTrack track, float pitch) {
        float clampedPitch = clamp(pitch, 0.5f, 2.0f);
        // A pitch within 0.01 of 1.0 leaves the track's playback params untouched.
        if (Math.abs(clampedPitch - 1.0f) < 0.01f) {
            return;
        }
        try {
            // Failures are ignored, so a device that rejects the pitch still plays at normal
            // pitch.
            track.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(clampedPitch));
        } catch (Throwable ignored) {
        }
    }

    // Rethrows any throwable without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, propagates
        // unchanged; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(x)".
        throw (T) throwable;
    }

    static final class StreamingCallback implements Function1<float[], Integer> {
        final private SherpaVitsMeloTtsEngine owner;
        final private ActiveRequest task;
        final private AudioPlayback playback;

        public StreamingCallback(SherpaVitsMeloTtsEngine owner, ActiveRequest task, AudioPlayback playback) {
            this.owner = owner;
            this.task = task;
            this.playback = playback;
        }

        @Override
        public Integer invoke(float[] samples) {
            int accepted = 0;
            if (!owner.isActive(task)) return 0;
            if (samples == null || samples.length == 0) return 1;
            AudioPlayback playback = this.playback;
            if (samples.length != 0 && playback.engine.isActive(playback.task)) {
                // Remove the DC offset, attenuate and clamp before queueing the chunk.
                float[] filtered;
                if (samples.length == 0) {
                    filtered = new float[0];
                } else {
                    double sum = 0.0;
                    int count = 0;
                    for (float sample : samples) {
                        if (!Float.isNaN(sample) && !Float.isInfinite(sample)) {
                            sum += (double) sample;
                            count++;
                        }
                    }
                    float offset = SherpaVitsMeloTtsEngine.clamp(count > 0 ? (float) (sum / count) : 0.0F, -0.1F, 0.1F);
                    filtered = new float[samples.length];
                    for (int i = 0; i < samples.length; i++) {
                        float sample = samples[i];
                        if (Float.isNaN(sample) || Float.isInfinite(sample)) {
                            sample = 0.0F;
                        }
                        filtered[i] = SherpaVitsMeloTtsEngine.clamp((sample - offset) * 0.92F, -0.98F, 0.98F);
                    }
                }
                synchronized (playback) {
                    if (!playback.closed && playback.exception == null) {
                        playback.queue.add(filtered);
                        playback.notifyAll();
                        accepted = 1;
                    }
                }
            } else {
                accepted = playback.engine.isActive(playback.task) ? 1 : 0;
            }
            return accepted;
        }
    }

    static final class NoopStreamingCallback implements Function1<float[], Integer> {
        static final NoopStreamingCallback INSTANCE = new NoopStreamingCallback();

        @Override
        public Integer invoke(float[] samples) {
            return 1;
        }

        private NoopStreamingCallback() {
        }
    }
}
