/*
 * Recognises a raw chunk that uploadBuffered cut from the reads and hands the text to the page; flag
 * as in SegmentTask, and uploadBuffered always passes 0, so chunks arrive as "partial".
 */
package unnamed;

public final class ChunkUploadTask implements Runnable {
    public final RecorderHost owner;
    public final VoiceActivityRecorder recorder;
    public final short[] chunk;
    public final int flag;

    public ChunkUploadTask(RecorderHost owner, VoiceActivityRecorder recorder, short[] chunk, int flag) {
        this.owner = owner;
        this.recorder = recorder;
        this.chunk = chunk;
        this.flag = flag;
    }

    @Override
    public final void run() {
        owner.deliverSegment(recorder, chunk, flag == 1);
    }
}
