package space;

/**
 * Sizes of transcoded downloads, from one table of H.264 video bitrates by the settings' quality
 * (Low, Good, Great, Best) and resolution (360p, 540p, 720p, 1080p), plus the audio.
 */
public class SpaceEstimate {

    // Video bits per second, [resolutionIndex][qualityIndex].
    private static final long[][] VIDEO_BITRATES = {
            {500000, 700000, 900000, 1200000},
            {900000, 1300000, 1700000, 2200000},
            {1500000, 2200000, 3000000, 4000000},
            {3000000, 4500000, 6000000, 8000000},
    };

    // Audio bits per second for each channel (AAC).
    private static final long AUDIO_BITRATE_PER_CHANNEL = 96000;

    /**
     * Resolution picks the row and quality the column, each 0 to 3; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static long videoBitrate(int quality, int resolution) {
        return VIDEO_BITRATES[resolution][quality];
    }

    /**
     * Bytes that durationSeconds take at this quality and resolution with audioChannels of audio.
     * A known sourceSize (above 0) caps it: a transcode never grows the recording. One hour at
     * Great 720p with stereo audio is (3,000,000 + 192,000) / 8 * 3600 = 1,436,400,000 bytes.
     */
    public static long estimate(int quality, int resolution, int audioChannels, long durationSeconds, long sourceSize) {
        // Bits become bytes per second before the multiply, so any remainder of the division by 8
        // is dropped each second.
        long bytes = (videoBitrate(quality, resolution) + AUDIO_BITRATE_PER_CHANNEL * audioChannels) / 8 * durationSeconds;
        if (sourceSize > 0 && bytes > sourceSize) {
            return sourceSize;
        }
        return bytes;
    }
}
