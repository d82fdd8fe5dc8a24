package content;

/**
 * The artwork of a recording.
 */
public interface Artwork {
}
