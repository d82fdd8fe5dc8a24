/*
 * Immutable segment record behind the SegmentInfo interface: a start time in microseconds, its
 * details, buffer and source, plus its position index out of count, all set once by the
 * constructor and readable as fields or through getters.
 */
package app.model;

public class Segment implements SegmentInfo {
    public final long timeUs;
    public final SegmentDetails info;
    public final SegmentBuffer buffer;
    public final SegmentSource source;
    public final int index;
    public final int count;

    public Segment(long timeUs, SegmentDetails info, SegmentBuffer buffer, SegmentSource source, int index, int count) {
        this.timeUs = timeUs;
        this.info = info;
        this.buffer = buffer;
        this.source = source;
        this.index = index;
        this.count = count;
    }

    public SegmentDetails getInfo() {
        return this.info;
    }

    @Override
    public SegmentBuffer getBuffer() {
        return this.buffer;
    }

    public long getTimeUs() {
        return this.timeUs;
    }

    @Override
    public SegmentSource getSource() {
        return this.source;
    }

    /**
     * Strict comparison, so a segment starting exactly at timeUs is not before it and returns
     * false.
     */
    public boolean isBefore(long timeUs) {
        return this.timeUs < timeUs;
    }
}
