/*
 * Empty interface with no members; SegmentInfo.getSource returns it as a segment's source.
 */
package app.model;

public interface SegmentSource {
}
