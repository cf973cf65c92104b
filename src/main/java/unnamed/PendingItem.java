/*
 * A queued item: the position it carries and the target whose handler receives it.
 */
package unnamed;

import android.os.Handler;

public final class PendingItem {
    public int position;
    public Target target;

    public static final class Target {
        public Handler handle;
    }
}
