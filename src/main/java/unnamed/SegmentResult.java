/*
 * One cut of speech from processAudio: the samples and whether the segment closed with them.
 */
package unnamed;

public final class SegmentResult {
    public final short[] samples;
    public final boolean endOfSegment;

    public SegmentResult(short[] samples, boolean endOfSegment) {
        this.samples = samples;
        this.endOfSegment = endOfSegment;
    }
}
