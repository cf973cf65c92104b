/*
 * Per-session state that VoiceActivityRecorder.processAudio drives: a ring of the last silent
 * frames replayed as pre-roll when speech starts, the growing samples of the open segment, and
 * the run counters that open a segment after 3 speech frames (60 ms) and close it after 10 silent
 * frames (200 ms).
 */
package unnamed;

import java.util.Arrays;

public final class SpeechBuffer {
    public final int ringCapacity = 10;
    public final short[][] ring = new short[ringCapacity][];
    public int ringIndex;
    public int ringCount;
    public final int speechFramesToStart = 3;
    public final int silenceFramesToEnd = 10;
    public int speechFrames;
    public int silenceFrames;
    public boolean speaking;
    public short[] speechData = new short[16000];
    public int speechLength;

    public final void appendSpeech(short[] frame) {
        if (speechLength + frame.length > speechData.length) {
            speechData = Arrays.copyOf(speechData, Math.max(speechData.length * 2, speechLength + frame.length));
        }
        System.arraycopy(frame, 0, speechData, speechLength, frame.length);
        speechLength += frame.length;
    }

    // Overwrites the oldest frame once the ring is full.
    public final void pushPreRoll(short[] frame) {
        ring[ringIndex] = frame;
        ringIndex = (ringIndex + 1) % ringCapacity;
        ringCount = Math.min(ringCount + 1, ringCapacity);
    }
}
