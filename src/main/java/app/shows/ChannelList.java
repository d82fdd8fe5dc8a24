/*
 * Holds channels parsed from JSON in two public collections, an ordered list and a map keyed by
 * object id, which addChannel updates together so they stay in step. addChannel skips a channel
 * whose id and JSON text match a stored one, replaces a stored channel with the same id, and
 * otherwise appends. Each Channel copies the fields it needs out of its JSON object and keeps that
 * object for equality and printing.
 */
package app.shows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.state.AppState;
import app.util.Log2;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList
{

    private static final AppState appState = AppState.getInstance();

    public List<Channel> channels = new ArrayList<Channel>();
    public Map<String, Channel> channelsById = new HashMap<String, Channel>();

    /**
     * Add the given channel to the list, replacing one with the same id.
     * Returns its index, or -1 if an identical channel is already present.
     */
    public int addChannel(Channel channel)
    {
        // Linear scan by object id, so each add costs time in proportion to the list size; the
        // first matching id decides the outcome.
        for (int i = 0; i < channels.size(); i++)
        {
            if (channels.get(i).objectId.equals(channel.objectId))
            {
                // Same id with identical JSON text means nothing changed, so neither collection is
                // touched; a changed entry replaces the old one at the same index, keeping list
                // order stable.
                if (channels.get(i).json.toString().equals(channel.json.toString())) return -1;
                channels.set(i, channel);
                channelsById.put(channel.objectId, channel);
                return i;
            }
        }
        channels.add(channel);
        channelsById.put(channel.objectId, channel);
        // indexOf matches through Channel.equals, which compares JSON text rather than identity.
        return channels.indexOf(channel);
    }


    public static class Channel
    {
        public String callSign;
        public String major;
        public String minor;
        public String resolution;
        public String network;
        public String objectId;
        public String path;

        public JSONObject json;

        public Channel(JSONObject channelData) throws JSONException
        {
            try
            {
                objectId = channelData.getString("object_id");
                path = channelData.getString("path");
                JSONObject chan = channelData.getJSONObject("channel");
                callSign = chan.getString("call_sign");
                major = chan.getString("major");
                minor = chan.getString("minor");
                // A network holding the text "null" becomes empty, so callers can test length()
                // instead of checking for that word.
                network = chan.getString("network").equals("null") ? "" : chan.getString("network");
                resolution = chan.getString("resolution");

                json = channelData;
            }
            catch (JSONException e)
            {
                Log2.log("ota2GO", "Error storing show list: " + e.getMessage() + " --- " + channelData.toString());
                // The rethrown exception carries only the message, after the whole channel JSON
                // has been logged.
                throw new JSONException(e.getMessage());
            }
        }

        /**
         * Compare two channels based on their json response.
         */
        public boolean equals(Object otherObject)
        {
            if (this == otherObject) return true;
            if (otherObject == null) return false;
            if (getClass() != otherObject.getClass()) return false;
            Channel otherItem = (Channel) otherObject;
            return json.toString().equals(otherItem.json.toString());
        }

        public String toString() {
            return json.toString();
        }
    }


}
