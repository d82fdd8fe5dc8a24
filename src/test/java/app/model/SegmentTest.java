/*
 * Checks that Segment.isBefore is true only for a time strictly greater than the 5000 it was built
 * with, and that RecordingInfo keeps its title, null episode title and duration.
 */
package app.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class SegmentTest {

    @Test
    public void aSegmentIsBeforeOnlyLaterTimesAndRecordingInfoKeepsItsValues() {
        Segment segment = new Segment(5000, null, null, null, 0, 1);
        assertTrue(segment.isBefore(5001));
        assertFalse(segment.isBefore(5000));
        assertFalse(segment.isBefore(4999));

        RecordingInfo info = new RecordingInfo("7", "News", null, "", null, "2024-01-05", "PBS", "9.1", 1800);
        assertEquals("News", info.title);
        assertNull(info.episodeTitle);
        assertEquals(1800, info.durationSeconds);
    }
}
