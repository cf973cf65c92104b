/*
 * Items waiting in a queue and the items still active, which DialogItemTask acts on.
 */
package unnamed;

import java.util.ArrayList;

public final class TaskQueueHolder {
    public final ArrayList<PendingItem> queue = new ArrayList<>();
    public final ArrayList<PendingItem> active = new ArrayList<>();
}
