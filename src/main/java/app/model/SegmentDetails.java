/*
 * Declares an empty interface type, with no methods or constants.
 */
package app.model;

public interface SegmentDetails {
}
