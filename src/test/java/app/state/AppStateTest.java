/*
 * Checks AppState's stored settings, the MediaLibrary view of the downloads store, and the UTC
 * date helpers. The library helper writes the given key and value pairs to the downloads store and
 * then builds a MediaLibrary over it. That constructor reads the store and prunes entries whose
 * files are gone. The default time zone is forced to UTC for each test and restored afterwards, so
 * date parsing and formatting give fixed results.
 */
package app.state;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import app.shows.ShowList;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private SharedPreferences downloads;
    /**
     * The zone is captured when the test object is built, before setUp replaces it, so tearDown
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        downloads = context.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE);
        AppState.contentResolver = context.getContentResolver();
        // UTC makes parseUtcDate and formatAiringRange independent of the machine running the
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * commit writes synchronously, so the store is complete before the MediaLibrary constructor
     * reads and prunes it.
     */
    private AppState.MediaLibrary library(String... keysAndValues) {
        SharedPreferences.Editor editor = downloads.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
        return new AppState.MediaLibrary(downloads, context);
    }

    /**
     * Real files are needed because the library checks that a file exists and reads its size from
     * disk.
     */
    private String file(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    private static String show(String kind, String id, String title) {
        return "{'object_id':'" + id + "','path':'/p','" + kind + "':{'title':'" + title + "','description':'','plot':''},"
                + "'show_counts':{'unwatched_count':0,'airing_count':0}}";
    }

    /**
     * The airing fixture only varies the object id, the episode number and the start time, which
     * are all the ordering test needs.
     */
    private static String airing(int id, int episode, String datetime) {
        return "{'object_id':'" + id + "','path':'/a','series_path':'/s','episode':{'title':'','description':'',"
                + "'season_number':1,'number':" + episode + "},'airing_details':{'duration':1800,'datetime':'" + datetime
                + "','channel':{'object_id':'c','path':'/c','channel':{'call_sign':'K','major':'9','minor':'1','network':'',"
                + "'resolution':'hd'}}},'video_details':{'duration':1800,'size':1,'recorded_offsets':{'start':0,'end':0}}}";
    }

    @Test
    public void settingsLoadTheirOwnDefaultsFromAnEmptyStore() {
        // An empty store gives each setting its own default, including comSkipWatching true,
        // caption size 40 and background 100.
        AppState.Settings settings = new AppState.Settings(context.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE));

        assertFalse(settings.demoMode);
        assertEquals(0, settings.upperBubble);
        assertEquals(40, settings.ccSize);
        assertEquals(100, settings.ccBackground);
        assertEquals("", settings.path);
        assertTrue(settings.comSkipWatching);
    }

    @Test
    public void settingsSurviveSaveAndLoadExceptComskipOnDownload() throws IllegalAccessException {
        SharedPreferences prefs = context.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE);
        AppState.Settings saved = new AppState.Settings(prefs);
        // Each public field is pushed off its default by reflection: booleans flipped, numbers
        // increased by 7, and strings given an extra x.
        for (Field field : AppState.Settings.class.getFields()) { // every value off its default
            Object value = field.get(saved);
            field.set(saved, value instanceof Boolean ? !(Boolean) value : value instanceof Integer ? (Integer) value + 7
                    : value instanceof Long ? (Long) value + 7 : value + "x");
        }
        saved.save();

        AppState.Settings loaded = new AppState.Settings(prefs);
        for (Field field : AppState.Settings.class.getFields()) {
            // comSkipDownload is not persisted, so a reload returns it to false while the saved
            // object still holds true.
            if (!field.getName().matches("comSkipDownload|legacyFlag")) { // legacyFlag lasts a session
                assertEquals(field.getName(), field.get(saved), field.get(loaded));
            }
        }
        assertTrue(saved.comSkipDownload);
        assertFalse(loaded.comSkipDownload);
    }

    @Test
    public void anAiringsEntriesAreReadFromItsKeysWithDefaultsWhenAbsent() throws IOException {
        String m = "movie", path = file("a.mp4", "12345");
        // Keys follow kind-id-uid-suffix, and u2 has only a filename, so it shows the defaults for
        // every other suffix.
        AppState.MediaLibrary library = library("movie-7-u1-filename", path, "movie-7-u2-filename", file("b.mp4", ""),
                "movie-7-u1-jsonextra", "{'comsremoved':true,'cutlist':{'nc':0},'height':720}", "movie-7-u1-seekmap", "0,0");

        assertTrue(library.hasFile(m, "7", "u1"));
        assertTrue(library.isPlayable(m, "7", "u1"));
        assertEquals(path, library.getFilename(m, "7", "u1"));
        // The size is the length on disk, 5 bytes for the five characters written.
        assertEquals(5, library.getFileSize(m, "7", "u1"));
        assertTrue(library.isComSkipped(m, "7", "u1"));
        // The cutlist object comes back serialized as a JSON string.
        assertEquals("{\"nc\":0}", library.getCutList(m, "7", "u1"));
        assertEquals(720, library.getHeight(m, "7", "u1"));
        assertEquals("0,0", library.getSeekMap(m, "7", "u1"));
        // Two filename keys exist under movie 7, for u1 and u2, so the count is 2.
        assertEquals(2, library.countFiles(m, "7"));

        // An unknown uid has no file, is not playable, and has size 0.
        assertFalse(library.hasFile(m, "7", "u3"));
        assertFalse(library.isPlayable(m, "7", "u3"));
        assertEquals(0, library.getFileSize(m, "7", "u3"));
        assertFalse(library.isComSkipped(m, "7", "u2"));
        assertNull(library.getCutList(m, "7", "u2"));
        // A missing height reads as -1, a missing cutlist as null, and a missing seek map as an
        // empty string.
        assertEquals(-1, library.getHeight(m, "7", "u2"));
        assertEquals("", library.getSeekMap(m, "7", "u2"));
    }

    @Test
    public void entriesOfMissingFilesArePrunedInMemoryAndOnDisk() throws IOException {
        String path = file("kept.mp4", "1");
        // Item 1 points at an existing file, item 2 at a file never created, and item 3 at a
        // content URI with no provider behind it.
        AppState.MediaLibrary library = library("movie-1-u-filename", path, "movie-1-u-seekmap", "0,0", "movie-1-recordeditem", "{}",
                "movie-2-u-filename", new File(tmp.getRoot(), "gone.mp4").getPath(), "movie-2-u-seekmap", "0,0",
                "movie-3-u-filename", "content://nowhere.test/3", "movie-3-u-jsonextra", "{}");

        // All keys of items 2 and 3 are dropped, their sibling keys included, while item 1 keeps
        // all three of its keys.
        assertEquals(new HashSet<>(Arrays.asList("movie-1-u-filename", "movie-1-u-seekmap", "movie-1-recordeditem")),
                library.entries.keySet());
        // The pruning also reaches the store on disk, not just the in-memory map.
        assertEquals(library.entries.keySet(), downloads.getAll().keySet());

        // deleteFile removes the file and its per-uid keys but keeps the show-level recordeditem
        // key.
        library.deleteFile("movie", "1", "u");
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("movie-1-recordeditem"), new ArrayList<>(downloads.getAll().keySet()));
    }

    @Test
    public void airingsComeInEpisodeThenTimeOrderForSeriesAndTimeOrderOtherwise() throws JSONException {
        String first = airing(1, 2, "2024-01-01T19:00Z");
        String second = airing(2, 1, "2024-01-02T19:00Z");
        String third = airing(3, 1, "2024-01-01T20:00Z");
        // The series-8 entry belongs to another show, so getAiringItems for show 7 must leave it
        // out.
        AppState.MediaLibrary library = library("series-7-u1-airingitem", first, "series-7-u2-airingitem", second,
                "series-7-u3-airingitem", third, "series-8-u4-airingitem", first,
                "movie-9-u1-airingitem", first, "movie-9-u2-airingitem", second, "movie-9-u3-airingitem", third);

        ShowList.Show series = new ShowList.Show(new JSONObject(show("series", "7", "S")));
        ShowList.Show movie = new ShowList.Show(new JSONObject(show("movie", "9", "M")));
        // For a series, episode 1 comes before 2, and within episode 1 the earlier airing 3
        // precedes 2, giving 3, 2, 1; the movie uses time alone, giving 1, 3, 2.
        assertEquals(Arrays.asList("3", "2", "1"), library.getAiringItems(series).stream().map(r -> r.objectId).collect(toList()));
        assertEquals(Arrays.asList("1", "3", "2"), library.getAiringItems(movie).stream().map(r -> r.objectId).collect(toList()));
    }

    @Test
    public void recordedShowsAreOnePerIdSortedByTitleWithoutALeadingArticle() {
        // The per-uid copy of show 3 must not add a second Cheers.
        AppState.MediaLibrary library = library("series-1-recordeditem", show("series", "1", "The Office"),
                "movie-2-recordeditem", show("movie", "2", "A Team"), "series-3-recordeditem", show("series", "3", "Cheers"),
                "series-3-u-recordeditem", show("series", "3", "Cheers"));

        // Leading articles are ignored when sorting, so Office and Team order the list after
        // Cheers.
        assertEquals(Arrays.asList("Cheers", "The Office", "A Team"), library.getRecordedItems().stream().map(s -> s.title).collect(toList()));
    }

    @Test
    public void utcDatesParseToTheMinuteAndAnythingElseGivesNow() {
        // A minute-precision UTC string parses to that instant in epoch milliseconds.
        assertEquals(1704486600000L, AppState.parseUtcDate("2024-01-05T20:30Z").getTimeInMillis());
        long now = Calendar.getInstance().getTimeInMillis();
        // A string with seconds does not match the expected format, so the result falls back to
        // the current time.
        assertTrue(Math.abs(AppState.parseUtcDate("2024-01-05T20:30:15Z").getTimeInMillis() - now) < 5000);
    }

    @Test
    public void anAiringRangeOnlyMovesItsStartLaterAndItsEndEarlier() {
        // The 60-second start offset moves the start a minute later and the -60 end offset moves
        // the end a minute earlier.
        assertEquals("Fri, 5 Jan 2024:  8:31-8:59 PM", AppState.formatAiringRange(AppState.parseUtcDate("2024-01-05T20:30Z"), 60,
                AppState.parseUtcDate("2024-01-05T21:00Z"), -60));
        // A negative start offset and a positive end offset would widen the range, so the times
        // stay at 8:30 and 9:00.
        assertEquals("Fri, 5 Jan 2024:  8:30-9:00 PM", AppState.formatAiringRange(AppState.parseUtcDate("2024-01-05T20:30Z"), -60,
                AppState.parseUtcDate("2024-01-05T21:00Z"), 60));
    }
}
