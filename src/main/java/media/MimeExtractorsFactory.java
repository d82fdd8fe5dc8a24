package media;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

/**
 * Extractors for a downloaded MPEG-TS file: TsExtractor reads the stream, and seeks go through the
 * seek map saved with the download, one "ms,offset" line per segment (the segment's start time in
 * milliseconds and its byte offset in the file), as M3U8DataSource.describeSegments writes it.
 */
public class MimeExtractorsFactory implements ExtractorsFactory {

    private final String seekMap;

    public MimeExtractorsFactory(String seekMap) {
        this.seekMap = seekMap;
    }

    @Override
    public Extractor[] createExtractors() {
        // trim drops a trailing newline, so there is no empty last line. Every line must be two
        // integers, "ms,offset", or parseLong throws; an empty map throws too. Example:
        // "0,0\n6000,1128000" gives 0 and 6,000,000 µs at offsets 0 and 1,128,000.
        String[] lines = seekMap.trim().split("\n");
        long[] timesUs = new long[lines.length];
        long[] offsets = new long[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] fields = lines[i].trim().split(",");
            // Milliseconds to the microseconds the player uses.
            timesUs[i] = Long.parseLong(fields[0]) * 1000;
            offsets[i] = Long.parseLong(fields[1]);
        }
        return new Extractor[] {new SegmentTsExtractor(timesUs, offsets)};
    }

    /**
     * Reads through TsExtractor, but gives the player the segment seek map in place of its own.
     */
    private static class SegmentTsExtractor implements Extractor {

        private final TsExtractor tsExtractor = new TsExtractor();
        private final long[] timesUs;
        private final long[] offsets;

        SegmentTsExtractor(long[] timesUs, long[] offsets) {
            this.timesUs = timesUs;
            this.offsets = offsets;
        }

        @Override
        public boolean sniff(ExtractorInput input) throws IOException {
            return tsExtractor.sniff(input);
        }

        @Override
        public void init(ExtractorOutput output) {
            tsExtractor.init(new ExtractorOutput() {
                @Override
                public TrackOutput track(int id, int type) {
                    return output.track(id, type);
                }

                @Override
                public void endTracks() {
                    output.endTracks();
                }

                // Of TsExtractor's own map only the duration it read from the file is kept.
                @Override
                public void seekMap(SeekMap tsSeekMap) {
                    // The duration TsExtractor worked out is kept; its seek points are replaced by
                    // the segment ones.
                    output.seekMap(new SegmentSeekMap(tsSeekMap.getDurationUs()));
                }
            });
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            return tsExtractor.read(input, seekPosition);
        }

        /**
         * The position is a segment's offset from the seek map. TsExtractor is told time 0, so its
         * own binary search does not move the position and its timestamps stay counted from the
         * start of the file.
         */
        @Override
        public void seek(long position, long timeUs) {
            tsExtractor.seek(position, 0);
        }

        @Override
        public void release() {
            tsExtractor.release();
        }

        /**
         * Maps a time to the start and offset of the segment that holds it.
         */
        private class SegmentSeekMap implements SeekMap {

            private final long durationUs;

            SegmentSeekMap(long durationUs) {
                this.durationUs = durationUs;
            }

            @Override
            public boolean isSeekable() {
                // Always seekable, because seeks come from the saved table and not from the file.
                return true;
            }

            @Override
            public long getDurationUs() {
                return durationUs;
            }

            @Override
            public SeekPoints getSeekPoints(long timeUs) {
                // The times must be ascending. This picks the last segment starting at or before
                // timeUs, or the first segment when timeUs is before it. Example: times 0 and
                // 6,000,000 with a seek to 7,500,000 give index 1. Playback then resumes from 6 s
                // at that segment's offset.
                int i = Util.binarySearchFloor(timesUs, timeUs, true, true);
                return new SeekPoints(new SeekPoint(timesUs[i], offsets[i]));
            }
        }
    }
}
