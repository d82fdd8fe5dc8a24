package space;

/**
 * The free space a transcoded download needs, when the recording's own size is not considered.
 */
public class SpaceEstimator {

    /**
     * Bytes that durationSeconds take at this quality and resolution with stereo audio.
     */
    public static long estimateSize(int quality, int resolution, long durationSeconds) {
        // Two channels make stereo; a sourceSize of 0 means no cap applies.
        return SpaceEstimate.estimate(quality, resolution, 2, durationSeconds, 0);
    }
}
