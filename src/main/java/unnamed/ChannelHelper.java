/*
 * Sends a value to a handler as the what of an empty message.
 */
package unnamed;

import android.os.Handler;

public final class ChannelHelper {
    public static void dispatch(Handler handle, int what) {
        handle.sendEmptyMessage(what);
    }
}
