/*
 * Creates a Handler on the given Looper whose messages are asynchronous, so sync barriers do not
 * hold them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Factory for creating asynchronous Handlers. */
public abstract class HandlerFactory {
    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }
}
