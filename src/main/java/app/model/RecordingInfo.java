/*
 * Immutable holder for one recording's display metadata: every field is public and final, set once
 * by the constructor, so callers read the fields directly and none can change afterwards.
 */
package app.model;

import content.Artwork;

public class RecordingInfo {

    public final String id;
    public final String title;
    public final String episodeTitle;
    public final String description;
    /**
     * Stored exactly as passed; the constructor checks no argument, so this and every String field
     * may be null.
     */
    public final Artwork artwork;
    public final String airDate;
    public final String network;
    public final String channel;
    /**
     * Length in whole seconds; any int is accepted, including zero or a negative value.
     */
    public final int durationSeconds;

    public RecordingInfo(String id,
                         String title,
                         String episodeTitle,
                         String description,
                         Artwork artwork,
                         String airDate,
                         String network,
                         String channel,
                         int durationSeconds) {
        this.id = id;
        this.title = title;
        this.episodeTitle = episodeTitle;
        this.description = description;
        this.artwork = artwork;
        this.airDate = airDate;
        this.network = network;
        this.channel = channel;
        this.durationSeconds = durationSeconds;
    }
}
