/*
 * Checks that ChannelList.Channel reads each field of a channel JSON object and refuses one
 * without a call sign. It also checks that addChannel keeps the ordered list and the id map in
 * step when a channel is added, replaced or repeated. The fixtures use single-quoted JSON, which
 * org.json accepts.
 */
package app.shows;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * The fixture is reused by ShowRecordsTest as the channel inside an airing, and the tests
     * build their variants by plain string replacement.
     */
    static final String CHANNEL = "{'object_id':'c1','path':'/ch/c1','channel':{'call_sign':'KQED','major':'9','minor':'1',"
            + "'network':'PBS','resolution':'hd_1080'}}";

    private static ChannelList.Channel channel(String json) throws JSONException {
        return new ChannelList.Channel(new JSONObject(json));
    }

    @Test
    public void aChannelReadsItsFieldsAndBlanksANullNetwork() throws JSONException {
        ChannelList.Channel channel = channel(CHANNEL);
        assertEquals("c1 /ch/c1 KQED 9 1 PBS hd_1080", String.join(" ", channel.objectId, channel.path,
                channel.callSign, channel.major, channel.minor, channel.network, channel.resolution));

        // A network given as the text null is read as an empty string.
        assertEquals("", channel(CHANNEL.replace("'PBS'", "'null'")).network);
    }

    @Test(expected = JSONException.class)
    public void aChannelWithoutACallSignIsRefused() throws JSONException {
        // Dropping call_sign makes the constructor throw JSONException instead of returning a
        // partial channel.
        channel(CHANNEL.replace("'call_sign':'KQED',", ""));
    }

    @Test
    public void addChannelAppendsReplacesByIdAndSkipsAnIdenticalOne() throws JSONException {
        ChannelList list = new ChannelList();
        // addChannel returns the index where it stored the channel: 0, then 1, then -1 for a
        // channel equal to one already present.
        assertEquals(0, list.addChannel(channel(CHANNEL)));
        assertEquals(1, list.addChannel(channel(CHANNEL.replace("c1", "c2"))));
        assertEquals(-1, list.addChannel(channel(CHANNEL)));

        ChannelList.Channel renamed = channel(CHANNEL.replace("KQED", "KQEH"));
        // Same id with a different call sign replaces the channel in place at index 0, so the size
        // stays 2 and both the list and the map hold the new object.
        assertEquals(0, list.addChannel(renamed));
        assertEquals(2, list.channels.size());
        assertSame(renamed, list.channels.get(0));
        assertSame(renamed, list.channelsById.get("c1"));
    }
}
