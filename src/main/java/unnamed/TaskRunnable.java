// Background tasks of the TTS bridge, chosen by number: 10 frees a released engine.
package unnamed;

import com.k2fsa.sherpa.onnx.OfflineTts;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10:
                ((OfflineTts) target).release();
                break;
            default:
                break;
        }
    }
}
