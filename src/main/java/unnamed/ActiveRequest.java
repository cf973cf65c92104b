/*
 * One job on the engine: its parameters, the callback that reports it, and for a streaming job
 * the queue of text segments that the bridge feeds until it closes the input. canceled, started
 * and inputClosed are set from other threads.
 */
package unnamed;

import java.util.ArrayDeque;

public final class ActiveRequest {
    public final SynthesisParams request;
    public final TtsCallback callback;
    public final boolean streaming;
    public final ArrayDeque<String> segments = new ArrayDeque<>();
    public volatile boolean canceled;
    public volatile boolean started;
    public volatile boolean inputClosed;

    public ActiveRequest(SynthesisParams request, TtsCallback callback, boolean streaming) {
        this.request = request;
        this.callback = callback;
        this.streaming = streaming;
    }

    /**
     * Waits for the next fed segment; null once input is closed and drained, or the job is
     * canceled. The wait is polled because cancelAll marks a job canceled without notifying it.
     */
    public final synchronized String nextSegment() {
        while (segments.isEmpty() && !inputClosed && !canceled) {
            try {
                wait(50L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return canceled ? null : segments.poll();
    }
}
