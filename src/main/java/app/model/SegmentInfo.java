/*
 * Exposes a segment's buffer and source through two getters, each returning an interface type.
 */
package app.model;

public interface SegmentInfo {
    SegmentBuffer getBuffer();

    SegmentSource getSource();
}
