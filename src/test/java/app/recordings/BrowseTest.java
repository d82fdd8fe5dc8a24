/*
 * Runs the app against a recorder from Lan on the home network and checks the recordings grid. The
 * tests cover its cells, count bubble, search and sort, how id lists are batched, and the demo
 * notice. connect clears the static search queries, keeps the recorder in a static field, launches
 * the app and waits for the grid's four shows. The @After method stops that recorder, and
 * AiringsTest shares both through static imports. Assertions read views as newline-joined text
 * through App.texts and poll with App.waitFor.
 */
package app.recordings;

import static com.fenvidex.tablogo.App.texts;
import static com.fenvidex.tablogo.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.shows.ShowList;
import app.state.AppState;

import com.fenvidex.tablogo.App;
import com.fenvidex.tablogo.Lan;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import recorder.Recorder;

/** The recordings grid, its search and sort, the demo notice; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Static so the helpers, the teardown and AiringsTest all reach the same recorder and its
     * library.
     */
    static Recorder recorder;

    /** Starts the app with a recorder on the home network (discovery picks it at once); waits for its four shows. */
    static TopActivity connect() throws Exception {
        // Both queries are static and outlive a test, so a leftover one would filter the grid
        // below four shows.
        RecordingsFragment.searchQuery = AiringsFragment.searchQuery = ""; // what an earlier test typed
        recorder = Lan.recorder(Lan.FIRST, "Den");
        TopActivity activity = App.start(null).get();
        // Thirty seconds cover discovery and the first listing of shows.
        assertTrue(waitFor(() -> grid(activity) != null && grid(activity).getChildCount() == 4, 30000));
        return activity;
    }

    @After
    public void stop() {
        // Null when the test never connected, or when an earlier teardown already stopped it.
        if (recorder != null)
            recorder.stop();
        recorder = null;
    }

    static RecyclerView grid(TopActivity activity) {
        return activity.findViewById(R.id.recordings_recycler_view);
    }

    static void idle(long millis) throws InterruptedException {
        // The condition never holds, so waitFor waits out the whole time; its false result is
        // ignored.
        waitFor(() -> false, millis);
    }

    static String titles() {
        // Titles in catalog order, which the sort actions rearrange.
        return AppState.showList.shows.stream().map(show -> show.title).collect(Collectors.toList()).toString();
    }

    static RecordingsFragment recordings(TopActivity activity) {
        // The first RecordingsFragment the manager holds, or null when none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof RecordingsFragment)
                return (RecordingsFragment) fragment;
        return null;
    }

    /** Each show once, titled, with its /images thumbnail, unwatched and downloaded counts; the channels. */
    @Test
    public void theGridShowsEachShowWithItsThumbnailAndCounts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A file that exists, recorded under a download preference key, marks one airing of show
        // 1001 as downloaded; that is the extra count in Harbor Lights' cell.
        File download = new File(context.getFilesDir(), "episode.ts");
        assertTrue(download.createNewFile());
        context.getSharedPreferences("TAB-Downloads", 0).edit()
                .putString("series-1001-2003-filename", download.getPath()).commit();
        // Cleared so the three channels asserted below come from this connection alone.
        AppState.channelList.channels.clear();

        TopActivity activity = connect();
        RecyclerView grid = grid(activity);
        // Thumbnails load after the grid is filled, so this polls until each of the four cells
        // holds an image 160 pixels wide.
        assertTrue(waitFor(() -> { // the stand-in's 160x90 image, not the 54x78 blank texture
            for (int i = 0; i < 4; i++)
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivThumb)).getDrawable().getIntrinsicWidth() != 160)
                    return false;
            return true;
        }, 10000));
        assertEquals("Harbor Lights\n1\n4\nThe Long Crossing\n1\nCity Cup Soccer\n1\nEvening News\n1\n", texts(grid));
        assertEquals("[Harbor Lights, The Long Crossing, City Cup Soccer, Evening News]", titles());
        assertEquals(3, AppState.channelList.channels.size());
    }

    /** The count bubble: unwatched airings (0), all airings (1) or none (2); never a zero. */
    @Test
    public void theCountBubbleFollowsItsSetting() throws Exception {
        TopActivity activity = connect();
        ShowList.Show harbor = (ShowList.Show) grid(activity).getChildAt(0).getTag();
        // Modes 0 to 3: unwatched count 4, all airings 5, no bubble, then setting 0 again with no
        // unwatched airings, which shows no bubble rather than a zero.
        String[] shown = {"4\n", "5\n", "", ""};
        for (int mode = 0; mode < 4; mode++) {
            AppState.settings.upperBubble = mode % 3;
            harbor.unwatchedCount = mode == 3 ? 0 : 4;
            grid(activity).getAdapter().notifyDataSetChanged();
            idle(100);
            assertEquals("Harbor Lights\n" + shown[mode], texts(grid(activity).getChildAt(0)));
        }
    }

    /** The toolbar search keeps the shows with every word; the menu sorts, ignoring "the " and "a ". */
    @Test
    public void searchFiltersTheGridAndTheMenuSortsTheShows() throws Exception {
        TopActivity activity = connect();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Words match in any order and regardless of case.
        search.setQuery("crossing LONG", false);
        assertTrue(waitFor(() -> texts(grid(activity)).equals("The Long Crossing\n1\n"), 5000));

        // A show arriving while the query is active goes to the catalog only.
        JSONObject late = new JSONObject(recorder.getLibrary().object("/recordings/movies/1002").toString());
        // A copy of movie 1002 under id 1005, titled so that it holds both query words.
        late.put("object_id", 1005).getJSONObject("movie").put("title", "A Longer Crossing");
        recordings(activity).new RecordingResponseListener().onEntry("/recordings/movies/1005", late);
        assertEquals(5, AppState.showList.shows.size());
        // Though it matches the query, the grid keeps only its one show until the query changes.
        assertEquals(1, grid(activity).getAdapter().getItemCount());

        search.setQuery("", false);
        // Clearing the query shows all five shows, the late one included.
        assertTrue(waitFor(() -> grid(activity).getAdapter().getItemCount() == 5, 5000));
        menu.performIdentifierAction(R.id.action_sort_alpha_za, 0);
        // Sorted Z to A on titles without "the " or "a ": "Longer Crossing" comes before "Long
        // Crossing" because "e" sorts after the space that follows "Long".
        assertEquals("[A Longer Crossing, The Long Crossing, Harbor Lights, Evening News, City Cup Soccer]", titles());
        assertTrue(waitFor(() -> texts(grid(activity)).startsWith("A Longer Crossing"), 5000));
        menu.performIdentifierAction(R.id.action_sort_alpha_az, 0);
        assertEquals("[City Cup Soccer, Evening News, Harbor Lights, The Long Crossing, A Longer Crossing]", titles());
    }

    /** lacksQueryWord tells a show lacking a word of the query; case and the title's punctuation do not count. */
    @Test
    public void aShowMustHoldEveryWordOfTheQuery() throws Exception {
        // The title holds an apostrophe, a colon and an exclamation mark.
        ShowList.Show show = new ShowList.Show(new JSONObject("{'object_id':1,'path':'/p','program':{'title':"
                + "\"Bob's Burgers: Live!\"},'show_counts':{'airing_count':1,'unwatched_count':0}}"));
        // "bobs" is found because the title's apostrophe is dropped before matching.
        for (String found : new String[] {"bobs", "LIVE bob", "burgers live"})
            assertFalse(found, RecordingsFragment.lacksQueryWord(show, found));
        // Punctuation in the query is kept, so "bob's" and "burgers:" find no word; "dead" is
        // simply absent.
        for (String missing : new String[] {"bob's", "burgers dead", "burgers:"})
            assertTrue(missing, RecordingsFragment.lacksQueryWord(show, missing));
    }

    /** /batch gets the listed ids 12 first, then 11 at a time: 30 shows, or 30 airings, go as 12, 11 and 7. */
    @Test
    public void idsGoToBatchTwelveThenElevenAtATime() throws Exception {
        TopActivity activity = connect();
        // The airings screen is opened first so both lists can be fetched again later.
        grid(activity).getChildAt(0).performClick();
        idle(300);
        AiringsFragment airings = (AiringsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.topContainer);
        assertTrue(waitFor(() -> airings.airings.size() == 5, 10000));
        // The recorder is stopped and a plain server takes its host and port, so the fetches below
        // reach it.
        recorder.stop();
        List<Integer> batches = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress(recorder.getHost(), Recorder.HTTP_PORT), 0);
        server.createContext("/", exchange -> { // 30 ids for any list, and no objects
            String body = "[\"/p/0\"";
            for (int i = 1; i < 30; i++)
                body += ",\"/p/" + i + "\"";
            if (exchange.getRequestMethod().equals("POST"))
                batches.add(new String(exchange.getRequestBody().readAllBytes()).split(",").length);
            body = exchange.getRequestMethod().equals("POST") ? "{}" : body + "]";
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            recordings(activity).fetchRecordings();
            // Thirty ids make three batches: 12, 11 and 7.
            assertTrue(waitFor(() -> batches.size() == 3, 10000));
            airings.fetchAirings();
            assertTrue(waitFor(() -> batches.size() == 6, 10000));
            // Each group is sorted because its three requests may reach the server in any order.
            Collections.sort(batches.subList(0, 3));
            Collections.sort(batches.subList(3, 6));
            assertEquals("[7, 11, 12, 7, 11, 12]", batches.toString());
        } finally {
            server.stop(0);
        }
    }

    /** The welcome notice on demo downloads, at most once in 48 hours, and none from a screen already left. */
    @Test
    public void theDemoNoticeComesAtMostOnceIn48Hours() throws Exception {
        TopActivity activity = connect();
        // The notice comes on the first start, once the grid has loaded.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to ota2GO!", shadowOf(notice).getTitle());
        assertTrue(shadowOf(notice).getMessage().toString().contains("Downloads are limited to 20 minutes in demo mode."));
        // Showing the notice stores the time it was shown.
        assertTrue(System.currentTimeMillis() - AppState.settings.lastWelcomeTime < 10000);
        notice.dismiss();

        AppState.getInstance().visible = true; // as in a new start of the app
        // Forty-seven hours back is still inside 48, so the new screen must not show the notice
        // again.
        AppState.settings.lastWelcomeTime -= 47 * 3600 * 1000L;
        Fragment screen = RecordingsFragment.newInstance("abc", "123");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.topContainer, screen).commitNow();
        // 2.5 s gives a delayed notice time to appear before the check.
        idle(2500);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        // Two more hours make 49, past the 48-hour limit.
        AppState.settings.lastWelcomeTime -= 2 * 3600 * 1000L;
        screen = RecordingsFragment.newInstance("abc", "123");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.topContainer, screen).commitNow();
        // The screen is left at once, so a notice due from it must not appear.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.topContainer, new Fragment()).commitNow();
        idle(2500);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        screen = RecordingsFragment.newInstance("abc", "123");
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.topContainer, screen).commitNow();
        idle(2500);
        // A screen that stays up past the limit shows a new notice.
        assertNotSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }
}
