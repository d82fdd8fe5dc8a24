/*
 * Checks how ShowRecords.Recording reads an airing's episode, video details, channel and snapshot.
 * The kind comes from which path key is present. Parsing also registers the airing's channel in
 * AppState.channelList, so each test starts with a fresh list. A missing size aborts the whole
 * recording.
 */
package app.shows;

import static org.junit.Assert.*;

import app.state.AppState;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowRecordsTest {

    /**
     * The series_path key marks a series; the description is the text null, the channel reuses
     * ChannelListTest's fixture, and the recorded offsets are -60 and 120 seconds.
     */
    private static final String SERIES = "{'object_id':'r1','path':'/r/1','series_path':'/s/1','episode':{'title':'Pilot',"
            + "'description':'null','season_number':3,'number':7},'airing_details':{'duration':1800,'datetime':'2024-01-05T20:00Z',"
            + "'channel':" + ChannelListTest.CHANNEL + "},'video_details':{'duration':1900,'size':123456,'audio':'ac3','state':'finished',"
            + "'height':1080,'comskip':{'state':'error','error':'no index'},'recorded_offsets':{'start':-60,'end':120}},"
            + "'snapshot_image':{'image_id':'i1'}}";

    private static ShowRecords.Recording recording(String json) throws JSONException {
        return new ShowRecords.Recording(new JSONObject(json));
    }

    @Before
    public void setUp() {
        // The recording adds its channel to this shared list, so a fresh one keeps tests from
        // seeing each other's channels.
        AppState.channelList = new ChannelList();
    }

    @Test
    public void aSeriesAiringReadsItsEpisodeVideoAndChannel() throws JSONException {
        ShowRecords.Recording recording = recording(SERIES);

        // The episode code is season 3 and number 7 zero-padded to s03e07, the null description
        // reads as blank, and the label leads with major.minor.
        assertEquals("series Pilot  s03e07 ac3 finished error no index i1 9.1 KQED PBS ", String.join(" ", recording.kind,
                recording.title, recording.description, recording.episodeCode, recording.audioFormat, recording.videoState,
                recording.comskipState, recording.comskipError, recording.imageId, recording.channelLabel));
        // The three ints are summed into one check: 1800 + 1900 + 1080 = 4780.
        assertEquals(1800 + 1900 + 1080, recording.airingDuration + recording.videoDuration + recording.height);
        assertEquals(123456, recording.size);
        // The window runs from the airing start plus the -60 start offset to the start plus the
        // 1800-second airing duration plus the 120 end offset.
        assertEquals(AppState.formatAiringRange(AppState.parseUtcDate("2024-01-05T20:00Z"), -60,
                AppState.parseUtcDate("2024-01-05T20:30Z"), 120), recording.recordingWindow);
        assertNotNull(recording.json); // set only when parsing reached the end
        assertEquals("KQED", AppState.channelList.channelsById.get("c1").callSign);
    }

    @Test
    public void optionalVideoDetailsKeepTheirDefaults() throws JSONException {
        // The variant drops audio, state and height, sets comskip to ready with no error, removes
        // the snapshot, and empties the minor number and the network.
        ShowRecords.Recording recording = recording(SERIES.replace("'audio':'ac3','state':'finished','height':1080,", "")
                .replace("'error','error':'no index'", "'ready'").replace(",'snapshot_image':{'image_id':'i1'}", "")
                .replace("'minor':'1','network':'PBS'", "'minor':'','network':'null'"));

        // The defaults are aac audio, empty video state and comskip error, and a null image id,
        // and the label shows just the major number and call sign.
        assertEquals("aac  ready  null 9 KQED", String.join(" ", recording.audioFormat, recording.videoState,
                recording.comskipState, recording.comskipError, recording.imageId, recording.channelLabel));
        assertEquals(0, recording.height);
    }

    @Test
    public void sportTakesItsTitleFromTheEventAndMoviesHaveNone() throws JSONException {
        // Only the path key changes, to sport or movie; a sport recording takes its title from
        // event and gets no episode code.
        ShowRecords.Recording sport = recording(SERIES.replace("'series_path'", "'sport_path'").replace("'episode'", "'event'"));
        ShowRecords.Recording movie = recording(SERIES.replace("'series_path'", "'movie_path'"));

        assertEquals("sport Pilot ", sport.kind + " " + sport.title + " " + sport.episodeCode);
        // A movie gets an empty title even though the episode object is still present.
        assertEquals("movie ", movie.kind + " " + movie.title);
    }

    @Test(expected = JSONException.class)
    public void aRecordingWithoutItsSizeIsRefused() throws JSONException {
        // Without size the constructor throws JSONException.
        recording(SERIES.replace("'size':123456,", ""));
    }
}
