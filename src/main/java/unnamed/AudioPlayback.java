/*
 * Feeds one AudioTrack from a queue of sample chunks on its own thread: the generating thread adds
 * chunks and sets finished, the playback thread writes them, waits for them to play, and records
 * a write failure in exception. All fields except the final ones are guarded by this object.
 */
package unnamed;

import android.media.AudioTrack;

import com.talsatra.www.SherpaVitsMeloTtsEngine;

import java.util.ArrayDeque;

public final class AudioPlayback {
    public final SherpaVitsMeloTtsEngine engine;
    public final ActiveRequest task;
    public final AudioTrack track;
    public final int sampleRate;
    public final ArrayDeque<float[]> queue = new ArrayDeque<>();
    public Thread thread;
    /** No more chunks will be added; the thread plays what is queued and ends. */
    public boolean finished;
    /** Stop now: queued chunks are dropped. */
    public boolean closed;
    public TtsException exception;
    public int writtenSamples;

    public AudioPlayback(SherpaVitsMeloTtsEngine engine, ActiveRequest task, AudioTrack track, int sampleRate) {
        this.engine = engine;
        this.task = task;
        this.track = track;
        this.sampleRate = sampleRate;
    }

    // The playback thread's loop.
    public final void play() {
        try {
            while (true) {
                float[] chunk;
                synchronized (this) {
                    while (queue.isEmpty() && !finished && !closed) {
                        wait();
                    }
                    if (closed || queue.isEmpty()) {
                        break;
                    }
                    chunk = queue.poll();
                }
                int written = SherpaVitsMeloTtsEngine.writeSamples(engine, task, track, chunk);
                synchronized (this) {
                    writtenSamples += written;
                }
            }
            int total;
            synchronized (this) {
                total = closed ? 0 : writtenSamples;
            }
            SherpaVitsMeloTtsEngine.waitForPlayback(engine, task, track, total);
        } catch (TtsException failure) {
            synchronized (this) {
                exception = failure;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public final void join() throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }

    // Drops what is queued, wakes the thread and waits for it; never throws.
    public final void stopAndJoinSafely() {
        synchronized (this) {
            closed = true;
            queue.clear();
            notifyAll();
        }
        try {
            join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
