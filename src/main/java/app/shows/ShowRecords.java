/*
 * Builds a Recording from a recording's JSON. Id, path, kind-specific text, durations, air time,
 * recorded offsets and size are required, while audio, video state, comskip status, height and
 * snapshot image are each read in their own try and keep defaults when absent. Construction also
 * registers the recording's channel in the shared appState.channelList and then reads that list
 * back to build a channel label, so each parsed recording can change the shared channel
 * collection. The recording window text comes from appState helpers applied to the air time,
 * duration and recorded offsets.
 */
package app.shows;

import java.util.Calendar;

import app.state.AppState;
import app.util.Log2;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRecords
{

    private static final AppState appState = AppState.getInstance();

    public static class Recording
    {

        public String    objectId;
        public String    path;
        public String    kind             = "program";
        public String    title            = "";
        public String    imageId          = "null";
        public String    description      = "";
        public int       seasonNumber     = 0;
        public int       episodeNumber    = 0;
        public String    episodeCode      = "";
        public int       airingDuration;
        public int       videoDuration;
        public int       height           = 0;
        public String    airDateTime;
        public String    channelLabel     = "";
        public String    audioFormat      = "aac";
        public String    comskipState     = "";
        public String    comskipError     = "";
        public String    recordingWindow;
        public String    videoState     = "";
        public long      size;
        public JSONObject json;

        /**
         * JSON parse failures are logged and thrown, so no half-filled Recording reaches callers.
         */
        public Recording(JSONObject recording) throws JSONException
        {
            try
            {
                objectId = recording.getString("object_id");
                path = recording.getString("path");
                // The first of series_path, movie_path, sport_path and program_path sets kind;
                // only series and sport read a title and description, so movie and program
                // recordings keep an empty title.
                if (recording.has("series_path"))
                {
                    kind = "series";
                    title = recording.getJSONObject("episode").getString("title");
                    description = recording.getJSONObject("episode").getString("description");
                    seasonNumber = recording.getJSONObject("episode").getInt("season_number");
                    episodeNumber = recording.getJSONObject("episode").getInt("number");
                    // Two-digit zero padding, e.g. season 3 episode 7 gives "s03e07"; values of
                    // 100 or more print all their digits.
                    episodeCode = String.format("s%02de%02d", seasonNumber, episodeNumber);
                }
                else if (recording.has("movie_path"))
                {
                    kind = "movie";
                }
                else if (recording.has("sport_path"))
                {
                    kind = "sport";
                    title = recording.getJSONObject("event").getString("title");
                    description = recording.getJSONObject("event").getString("description");
                }
                else if (recording.has("program_path"))
                {
                    kind = "program";
                }
                if (description.equalsIgnoreCase("null")) {
                    description = "";
                }
                if (title.equalsIgnoreCase("null")) {
                    title = "";
                }
                airingDuration = recording.getJSONObject("airing_details").getInt("duration");
                videoDuration = recording.getJSONObject("video_details").getInt("duration");
                airDateTime = recording.getJSONObject("airing_details").getString("datetime");
                // Each optional field has its own try so one missing key does not skip the others.
                try {audioFormat = recording.getJSONObject("video_details").getString("audio");} catch (JSONException e) {}
                try {videoState = recording.getJSONObject("video_details").getString("state");} catch (JSONException e) {}
                try {
                    comskipState = recording.getJSONObject("video_details").getJSONObject("comskip").getString("state");
                    // The error text is read only when the comskip state is "error" in any letter
                    // case.
                    if (comskipState.equalsIgnoreCase("error")) {
                        comskipError = recording.getJSONObject("video_details").getJSONObject("comskip").getString("error");
                    }
                } catch (JSONException e) {}
                try {height = recording.getJSONObject("video_details").getInt("height");} catch (JSONException e) {}
                Calendar airDate = appState.parseUtcDate(recording.getJSONObject("airing_details").getString("datetime"));
                Calendar airDateEnd = Calendar.getInstance();
                // The end time is built on a separate Calendar so add() does not move airDate;
                // e.g. a 1800-second airing ends 30 minutes after the start.
                airDateEnd.setTime(airDate.getTime());
                airDateEnd.add(Calendar.SECOND, airingDuration);
                recordingWindow = appState.formatAiringRange(airDate, recording.getJSONObject("video_details").getJSONObject("recorded_offsets").getInt("start"), airDateEnd, recording.getJSONObject("video_details").getJSONObject("recorded_offsets").getInt("end"));
                try {imageId = recording.getJSONObject("snapshot_image").getString("image_id");} catch (JSONException e) {}
                // The channel must be added before the lookup below; if an identical channel was
                // already stored, addChannel returns -1 and the lookup yields that stored
                // instance.
                appState.channelList.addChannel(new ChannelList.Channel(recording.getJSONObject("airing_details").getJSONObject("channel")));
                ChannelList.Channel channel = appState.channelList.channelsById.get(recording.getJSONObject("airing_details").getJSONObject("channel").getString("object_id"));
                if (channel != null)
                {
                    channelLabel = channel.major;
                    // Label example: major "7", minor "1", call sign "CALL" and network "NET" give
                    // "7.1 CALL NET "; with no minor and no network it is "7 CALL".
                    if (channel.minor.length() > 0) {
                        channelLabel += "." + channel.minor;
                    }
                    channelLabel +=  " " + channel.callSign;
                    if (channel.network.length() > 0) {
                        channelLabel += " " + channel.network + " ";
                    }
                }
                size = recording.getJSONObject("video_details").getLong("size");
                // json is assigned last in this block, after every required read has succeeded.
                json = recording;
            }
            catch (JSONException e) {Log2.log("ota2GO", "Error storing show list: " + e.getMessage() + " --- " + recording.toString()); throw new JSONException(e.getMessage());}
            catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Compare two recordings based on their json response.
         */
        public boolean equals(Object otherObject)
        {
            if (this == otherObject) return true;
            if (otherObject == null) return false;
            if (getClass() != otherObject.getClass()) return false;
            Recording otherItem = (Recording) otherObject;
            return json.toString().equals(otherItem.json.toString());
        }


        public String toString() {
            return json.toString();
        }
    }


}
