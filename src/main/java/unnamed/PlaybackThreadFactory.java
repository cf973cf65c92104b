// Makes the engine's single worker thread; a daemon so it does not keep the process alive.
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class PlaybackThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "local-vits-melo-tts");
        thread.setDaemon(true);
        return thread;
    }
}
