/*
 * Converts raw audio buffers into 16-bit PCM sample arrays and derives a frame count from a sample
 * rate and buffer size. The class keeps no state, and its private constructor leaves INSTANCE as
 * its only instance.
 */
package com.renronor.vad.webrtc.utils;

public final class AudioUtils {

    public static final AudioUtils INSTANCE = new AudioUtils();

    private AudioUtils() {
    }

    public final short[] toShortArray(byte[] audio) {
        int i = 0;
        short[] shortArray = new short[audio.length / 2];
        int length = shortArray.length;
        while (i < length) {
            int index = i * 2;
            // Bytes are read as little-endian pairs: 0x34, 0x12 gives 0x1234. An odd final byte is
            // dropped.
            shortArray[i] = (short)((audio[index] & 255) | (audio[index + 1] << 8));
            i++;
        }
        return shortArray;
    }

    public final int getFramesCount(int sampleRateInHz, int shortsCount, int frameSizeInMillis) {
        return frameSizeInMillis / (shortsCount / (sampleRateInHz / 1000));
    }

    public final short[] toShortArray(float[] audio) {
        int i = 0;
        short[] shortArray = new short[audio.length];
        int length = shortArray.length;
        while (i < length) {
            shortArray[i] = (short)(audio[i] * Short.MAX_VALUE);
            i++;
        }
        return shortArray;
    }
}
