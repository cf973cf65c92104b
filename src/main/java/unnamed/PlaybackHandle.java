// The bridge's hold on a stream's job on the engine: feeds it text segments.
package unnamed;

public final class PlaybackHandle {
    public final int kind;
    public final Object job;

    public PlaybackHandle(int kind, Object job) {
        this.kind = kind;
        this.job = job;
    }

    public final void enqueue(String text) {
        switch (kind) {
            case 28: {
                // Wakes the job's worker waiting in nextSegment.
                ActiveRequest request = (ActiveRequest) job;
                synchronized (request) {
                    request.segments.add(text);
                    request.notifyAll();
                }
                break;
            }
            default:
                break;
        }
    }
}
