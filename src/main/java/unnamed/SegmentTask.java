/*
 * Recognises a speech segment of a recorder on the host's result executor and hands the text to
 * the page: flag 1 is a closed segment ("final"), 0 a partial copy of the open one ("partial").
 */
package unnamed;

public final class SegmentTask implements Runnable {
    public final VoiceActivityRecorder recorder;
    public final short[] samples;
    public final int flag;

    public SegmentTask(VoiceActivityRecorder recorder, short[] samples, int flag) {
        this.recorder = recorder;
        this.samples = samples;
        this.flag = flag;
    }

    @Override
    public final void run() {
        recorder.owner.deliverSegment(recorder, samples, flag == 1);
    }
}
