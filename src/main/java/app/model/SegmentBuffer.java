/*
 * Empty interface with no members; SegmentInfo.getBuffer returns it as a segment's buffer.
 */
package app.model;

public interface SegmentBuffer {
}
