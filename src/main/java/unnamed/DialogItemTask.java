/*
 * Runnable that acts on one PendingItem of a TaskQueueHolder, chosen by mode. Mode 0 dispatches
 * the item's position to its target handle through ChannelHelper only if the item is still queued,
 * so a removed item is skipped; any other mode removes the item from both the queue and the active
 * list.
 */
package unnamed;

public final class DialogItemTask implements Runnable {
    public final int mode;
    public final TaskQueueHolder host;
    public final PendingItem item;

    public DialogItemTask(TaskQueueHolder holder, PendingItem pending, int mode) {
        this.mode = mode;
        this.host = holder;
        this.item = pending;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PendingItem pending = this.item;
                if (this.host.queue.contains(pending)) {
                    ChannelHelper.dispatch(pending.target.handle, pending.position);
                    break;
                }
                break;
            default:
                TaskQueueHolder holder = this.host;
                PendingItem removed = this.item;
                holder.queue.remove(removed);
                holder.active.remove(removed);
                break;
        }
    }
}
