// A runnable that does one of the engine's background jobs, chosen by its number.
package unnamed;

public final class IndexedRunnable implements Runnable {
    public final int index;
    public final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            case 11:
                // The playback thread of one track.
                ((AudioPlayback) target).play();
                break;
            default:
                break;
        }
    }
}
