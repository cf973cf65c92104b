/*
 * Turns a stream of 16-bit samples into speech segments and posts them to the owner's executor.
 * processAudio cuts samples into 320-sample frames, gates each one by loudness and by the VAD from
 * createVad, and drives a SpeechBuffer that holds pre-roll, opens a segment after enough speech
 * frames and closes it after enough silence. While a segment is open, flushPendingSpeech posts
 * throttled partial copies, and a closed segment goes out through sendChunk. All posting paths
 * share lastTriggerTime, and release and stopOnError end the recorder's work.
 */
package unnamed;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.renronor.vad.webrtc.Vad;
import com.renronor.vad.webrtc.VadWebRTC;
import com.renronor.vad.webrtc.config.FrameSize;
import com.renronor.vad.webrtc.config.Mode;
import com.renronor.vad.webrtc.config.SampleRate;

import java.util.Arrays;
import java.util.Locale;

public final class VoiceActivityRecorder {
    public final RecorderHost owner;
    public final RecordingSettings settings;
    /**
     * 320 is the VAD frame size set in createVad; frameFill persists across calls, so a frame can
     * span two reads.
     */
    public final short[] frameBuffer = new short[320];
    public AudioRecord recorder;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    public VadWebRTC vad;
    public SpeechBuffer speechBuffer;
    public SpeechBuffer previousBuffer;
    public int frameFill;
    public long lastTriggerTime;
    public String statusText = "";
    public String errorText = "";
    public int bufferedLength;
    public int lastSentOffset;
    public int sentCount;
    /**
     * Volatile so that a write from another thread is seen by the loop; stopped ends processAudio
     * at the next sample.
     */
    public volatile boolean finishing;
    public volatile boolean stopped;
    public long lastCheckTime;

    public VoiceActivityRecorder(RecorderHost owner, RecordingSettings settings) {
        this.owner = owner;
        this.settings = settings;
    }

    /**
     * After trimming and lower-casing, "0", "1" and "3" or their mode names pick NORMAL,
     * LOW_BITRATE and VERY_AGGRESSIVE; null, empty, "2" and anything unknown give AGGRESSIVE.
     */
    public final VadWebRTC createVad(RecordingSettings settings) {
        String modeName = settings.vadMode;
        String normalized = modeName == null ? "" : modeName.trim().toLowerCase(Locale.US);
        Mode mode;
        if ("0".equals(normalized) || "normal".equals(normalized)) {
            mode = Mode.NORMAL;
        } else if ("1".equals(normalized) || "low_bitrate".equals(normalized) || "lowbitrate".equals(normalized)) {
            mode = Mode.LOW_BITRATE;
        } else if ("3".equals(normalized) || "very_aggressive".equals(normalized)
                || "veryaggressive".equals(normalized)) {
            mode = Mode.VERY_AGGRESSIVE;
        } else {
            mode = Mode.AGGRESSIVE;
        }
        // Both durations are 0, so start and end hysteresis comes only from the SpeechBuffer
        // counters in processAudio.
        return Vad.builder()
                .setSampleRate(SampleRate.SAMPLE_RATE_16K)
                .setFrameSize(FrameSize.FRAME_SIZE_320)
                .setMode(mode)
                .setSpeechDurationMs(0)
                .setSilenceDurationMs(0)
                .build();
    }

    /**
     * An effect that is unavailable, is created as null or throws is stored as null; a disabled
     * setting leaves its field unchanged.
     */
    public final void attachEffects(AudioRecord record) {
        int sessionId = record.getAudioSessionId();
        if (settings.useEchoCanceler) {
            AcousticEchoCanceler effect;
            if (AcousticEchoCanceler.isAvailable()) {
                try {
                    effect = AcousticEchoCanceler.create(sessionId);
                    if (effect != null) {
                        effect.setEnabled(true);
                    }
                } catch (Throwable t) {
                    effect = null;
                }
            } else {
                effect = null;
            }
            echoCanceler = effect;
        }
        if (settings.useNoiseSuppressor) {
            NoiseSuppressor effect;
            if (NoiseSuppressor.isAvailable()) {
                try {
                    effect = NoiseSuppressor.create(sessionId);
                    if (effect != null) {
                        effect.setEnabled(true);
                    }
                } catch (Throwable t) {
                    effect = null;
                }
            } else {
                effect = null;
            }
            noiseSuppressor = effect;
        }
        if (settings.useGainControl) {
            AutomaticGainControl effect = null;
            if (AutomaticGainControl.isAvailable()) {
                try {
                    AutomaticGainControl created = AutomaticGainControl.create(sessionId);
                    if (created != null) {
                        created.setEnabled(true);
                    }
                    effect = created;
                } catch (Throwable t) {
                }
            }
            gainControl = effect;
        }
    }

    /**
     * The check and the clear share owner.lock, so only one caller finds itself active; no error
     * is reported while finishing or while the host is stopping.
     */
    public final void stopOnError(String msg) {
        boolean active;
        synchronized (owner.lock) {
            active = owner.activeRecorder == this;
            if (active) {
                owner.activeRecorder = null;
            }
        }
        if (active && !finishing && !owner.isStopping()) {
            owner.notifyError(settings, msg);
        }
    }

    /**
     * Returns at once until vad and speechBuffer exist, and again after release nulls them.
     */
    public final void processAudio(short[] samples, int count) {
        // Read once, so a release on another thread cannot null them mid-loop.
        VadWebRTC localVad = vad;
        SpeechBuffer buffer = speechBuffer;
        if (localVad == null || buffer == null) {
            return;
        }
        for (int i = 0; i < count && !stopped; i++) {
            frameBuffer[frameFill++] = samples[i];
            if (frameFill < 320) {
                continue;
            }
            frameFill = 0;
            // Copied because frameBuffer is overwritten by the next frame while this one may be
            // kept.
            short[] frame = Arrays.copyOf(frameBuffer, frameBuffer.length);
            boolean speech;
            // A muted host counts every frame as silence, so an open segment still closes.
            if (owner.muted) {
                speech = false;
            } else {
                // Frames whose RMS level in dBFS is under the threshold skip the VAD
                int thresholdDb = settings.silenceThresholdDb;
                boolean belowThreshold = false;
                // A threshold of -100 or lower disables the gate. A frame of constant 16384 gives
                // RMS 0.5, about -6 dB; an all-zero frame clamps to 1e-9, which is -180 dB.
                if (frame.length != 0 && thresholdDb > -100) {
                    double sum = 0.0;
                    for (short sample : frame) {
                        double normalized = sample / 32768.0;
                        sum += normalized * normalized;
                    }
                    double levelDb = Math.log10(Math.max(Math.sqrt(sum / frame.length), 1e-09)) * 20.0;
                    belowThreshold = levelDb < thresholdDb;
                }
                if (belowThreshold) {
                    speech = false;
                } else {
                    try {
                        speech = localVad.isSpeech(frame);
                    } catch (Throwable t) {
                        stopOnError("VAD failed: " + t.getMessage());
                        stopped = true;
                        break;
                    }
                }
            }
            SegmentResult result = null;
            if (!speech) {
                buffer.speechFrames = 0;
                if (buffer.speaking) {
                    buffer.appendSpeech(frame);
                    int silence = buffer.silenceFrames;
                    buffer.silenceFrames = silence + 1;
                    if (buffer.silenceFrames >= buffer.silenceFramesToEnd) {
                        // Drop the trailing silence before closing the segment
                        int trailing = Math.min(buffer.speechLength, Math.max(0, silence) * 320);
                        // Uses the silence count from before this frame: with silenceFramesToEnd
                        // 10 it trims 9 × 320 = 2880 samples, so one silent frame stays at the
                        // end.
                        int keep = Math.max(0, buffer.speechLength - trailing);
                        result = new SegmentResult(Arrays.copyOf(buffer.speechData, keep), true);
                        buffer.speaking = false;
                        buffer.speechFrames = 0;
                        buffer.silenceFrames = 0;
                        buffer.speechLength = 0;
                        buffer.pushPreRoll(frame);
                    }
                } else {
                    buffer.pushPreRoll(frame);
                }
            } else if (!buffer.speaking) {
                // Needs speechFramesToStart speech frames in a row; any silent frame resets the
                // run.
                buffer.speechFrames++;
                buffer.pushPreRoll(frame);
                if (buffer.speechFrames >= buffer.speechFramesToStart) {
                    buffer.speaking = true;
                    buffer.silenceFrames = 0;
                    // Replay the buffered pre-roll frames, oldest first
                    int capacity = buffer.ringCapacity;
                    // Adding capacity keeps the index non-negative: capacity 10, ringIndex 3 and
                    // ringCount 5 give start 8, replaying slots 8, 9, 0, 1, 2.
                    int start = (buffer.ringIndex - buffer.ringCount + capacity) % capacity;
                    for (int j = 0; j < buffer.ringCount; j++) {
                        buffer.appendSpeech(buffer.ring[(start + j) % capacity]);
                    }
                    // Emptied, so the next segment's pre-roll holds no frames from before this one.
                    buffer.ringCount = 0;
                }
            } else {
                buffer.silenceFrames = 0;
                buffer.appendSpeech(frame);
                result = new SegmentResult(Arrays.copyOf(buffer.speechData, buffer.speechLength), false);
            }
            // Only a closed segment goes to sendChunk; after every other frame flushPendingSpeech
            // decides whether a partial post is due.
            if (result != null && result.endOfSegment) {
                short[] segment = result.samples;
                sendChunk(segment, segment.length);
            } else {
                flushPendingSpeech();
            }
        }
    }

    /**
     * Posts samples from lastSentOffset up to length only when at least 6400 are waiting (400 ms at 16
     * kHz) and 800 ms have passed since the last post.
     */
    public final void uploadBuffered(short[] samples, int length) {
        if (!settings.isChunkUploadEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        int pending = length - lastSentOffset;
        if (pending < 6400) {
            return;
        }
        if (now - lastTriggerTime < 800L) {
            return;
        }
        short[] pendingAudio = new short[pending];
        System.arraycopy(samples, lastSentOffset, pendingAudio, 0, pending);
        bufferedLength = length;
        lastSentOffset = length;
        lastTriggerTime = now;
        if (!owner.isStopping() && settings.isChunkUploadEnabled() && pending > 0) {
            short[] chunk = new short[pending];
            System.arraycopy(pendingAudio, 0, chunk, 0, pending);
            owner.resultExecutor.execute(new ChunkUploadTask(owner, this, chunk, 0));
        }
    }

    /**
     * Each post copies the open segment from its start, so partial posts grow until the segment
     * closes. Fewer than 6400 samples, or under 800 ms since the last post, skips the post, and
     * lastTriggerTime moves only when a post happens.
     */
    public final void flushPendingSpeech() {
        SpeechBuffer localBuffer = speechBuffer;
        if (localBuffer == null || !localBuffer.speaking) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTriggerTime < 800L) {
            return;
        }
        short[] pending = Arrays.copyOf(localBuffer.speechData, localBuffer.speechLength);
        if (pending.length < 6400) {
            return;
        }
        lastTriggerTime = now;
        owner.resultExecutor.execute(new SegmentTask(this, pending, 0));
    }

    /**
     * Fields are nulled before they are freed, so processAudio and flushPendingSpeech return
     * early; previousBuffer keeps the last SpeechBuffer. Close, stop and release failures are
     * ignored so that teardown finishes, and stop runs only while recording.
     */
    public final void release() {
        AudioRecord localRecorder = recorder;
        recorder = null;
        RecorderHost.releaseEffect(owner, echoCanceler);
        echoCanceler = null;
        RecorderHost.releaseEffect(owner, noiseSuppressor);
        noiseSuppressor = null;
        RecorderHost.releaseEffect(owner, gainControl);
        gainControl = null;
        VadWebRTC localVad = vad;
        vad = null;
        if (speechBuffer != null) {
            previousBuffer = speechBuffer;
        }
        speechBuffer = null;
        if (localVad != null) {
            try {
                localVad.close();
            } catch (Throwable ignored) {
            }
        }
        if (localRecorder == null) {
            return;
        }
        try {
            if (localRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                localRecorder.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            localRecorder.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the first length samples with flag 1, where flushPendingSpeech uses 0; a length of 0
     * or less posts nothing, and the timestamp holds off the next partial post for 800 ms.
     */
    public final void sendChunk(short[] samples, int length) {
        if (length <= 0) {
            return;
        }
        short[] pendingAudio = Arrays.copyOf(samples, length);
        sentCount++;
        lastTriggerTime = System.currentTimeMillis();
        owner.resultExecutor.execute(new SegmentTask(this, pendingAudio, 1));
    }
}
