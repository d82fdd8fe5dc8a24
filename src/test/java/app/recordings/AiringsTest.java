/*
 * Drives a show's airings screen in the running app, against the recorder that BrowseTest.connect
 * starts, and reuses BrowseTest's grid, idle and teardown helpers. Each test opens a show with
 * open, which clicks a grid cell and waits for a header row plus the expected number of airings.
 * The rows are then read as newline-joined text. The default time zone is set to UTC so airing
 * times print the same everywhere. The tall screen qualifier lets every row be laid out as a child
 * view, which the child counts depend on.
 */
package app.recordings;

import static app.recordings.BrowseTest.connect;
import static app.recordings.BrowseTest.grid;
import static app.recordings.BrowseTest.idle;
import static com.fenvidex.tablogo.App.texts;
import static com.fenvidex.tablogo.App.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.data.OtaCache;
import app.state.AppState;

import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A show's airings; and its rules: header per kind, season labels and filter codes, resolution, durations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class AiringsTest {

    @Before
    public void utc() {
        // Airing times are formatted in the default zone, so the expected clock times only hold in
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void stop() {
        // BrowseTest keeps the recorder in a static field, so its @After method stops the one
        // these tests connected.
        new BrowseTest().stop();
    }

    static RecyclerView rows(TopActivity activity) {
        return activity.findViewById(R.id.airings_recycler_view);
    }

    static View row(TopActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so callers only ask
        // for rows already on screen.
        return rows(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the show at this place of the grid and waits for the header and its airings. */
    static AiringsFragment open(TopActivity activity, int place, int airings) throws Exception {
        grid(activity).getChildAt(place).performClick();
        // The extra child is the header, at adapter position 0; airings start at position 1.
        assertTrue(waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == airings + 1, 10000));
        // The airings screen replaces the grid in topContainer, so that is where its fragment is
        // found.
        return (AiringsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.topContainer);
    }

    static JSONObject object(String path) throws Exception {
        // The round trip through text gives a separate object, so tests can change it without
        // touching the recorder's library.
        return new JSONObject(BrowseTest.recorder.getLibrary().object(path).toString());
    }

    /** A series' header, rows, progress, season filter and expanding row; leaving restores title and search. */
    @Test
    public void aShowListsItsAiringsBySeason() throws Exception {
        // 120000 ms stored for the airing that runs 1:00 to 1:04, that is 240 s, shows as a bar at
        // 120 of 240.
        RuntimeEnvironment.getApplication().getSharedPreferences("TAB-WatchProgress", 0).edit()
                .putLong("rec-1001-air-2002", 120000).commit();
        TopActivity activity = connect();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The query "harbor" leaves one show in the grid, so place 0 is Harbor Lights.
        menu.findItem(R.id.action_search).expandActionView();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("harbor", false);
        assertTrue(waitFor(() -> grid(activity).getChildCount() == 1, 5000));

        open(activity, 0, 5);
        RecyclerView rows = rows(activity);
        assertEquals("Harbor Lights", activity.getSupportActionBar().getTitle());
        // The search item is hidden while the airings screen is up and comes back on leaving.
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        assertEquals("Harbor Lights\nPremiered 2021-09-14  Episodes 5m each\nA small-town harbor master keeps the lights on"
                + " and the secrets in.\nAna Ruiz, Tom Beck, Mae Okafor\nSeason: All\n", texts(rows.getChildAt(0)));
        View lowTide = row(activity, 2);
        assertEquals("s01e02\nLow Tide\nMon, 15 Jan 2024:  1:00-1:04 AM\nFHD 1080\nStereo\nComskip\n", texts(lowTide));
        ProgressBar watched = lowTide.findViewById(R.id.pbWatchPointInHeader);
        assertEquals("true 120/240", watched.isShown() + " " + watched.getProgress() + "/" + watched.getMax());
        // The first airing has no stored progress, so its bar stays hidden.
        assertFalse(row(activity, 1).findViewById(R.id.pbWatchPointInHeader).isShown());

        // Services started so far are counted, so the one the click starts is found at index
        // asked.
        int asked = shadowOf(activity).getAllStartedServices().size();
        lowTide.findViewById(R.id.llAiringHeader).performClick();
        assertEquals("UPDATE", shadowOf(activity).getAllStartedServices().get(asked).getAction());
        idle(300);
        // Expanding the row appends the description and the size on the recorder.
        assertTrue(texts(row(activity, 2)).endsWith("Comskip\nA body of evidence washes up with the low tide."
                + "\nSize on Tablo: 0.00 GB\n"));

        Spinner seasons = activity.findViewById(R.id.spinSeasons);
        assertTrue(seasons.isShown());
        // Three entries: All plus one for each of the two seasons.
        assertEquals(3, seasons.getCount());
        seasons.setSelection(1);
        // Index 1 is the highest season, 02, which keeps two airings; with the header that makes
        // three children.
        assertTrue(waitFor(() -> rows.getChildCount() == 3, 5000));
        assertTrue(texts(row(activity, 1)).startsWith("s02e01\nNew Season\n"));
        assertTrue(texts(row(activity, 2)).startsWith("s02e02\nStorm Front\n"));

        // Going back restores the title, the search item, its query and the one-show grid.
        activity.onBackPressed();
        idle(500);
        assertEquals("Recordings", activity.getSupportActionBar().getTitle());
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertEquals("harbor", ((SearchView) menu.findItem(R.id.action_search).getActionView()).getQuery().toString());
        assertEquals(1, grid(activity).getChildCount());
    }

    /** Airings of a listed season, then one of a new season: all are listed under "Season: All" at once, and a pick filters. */
    @Test
    public void aNewSeasonLateInTheBatchIsListedWithTheRest() throws Exception {
        TopActivity activity = connect();
        new OtaCache(); // the airings an earlier test cached
        // Episode 2005 is moved to season 3 in the recorder's library before the show opens, so a
        // new season turns up among the fetched airings.
        BrowseTest.recorder.getLibrary().object("/recordings/series/episodes/2005")
                .getAsJsonObject("episode").addProperty("season_number", 3);
        open(activity, 0, 5);
        idle(500);
        // All five airings are listed at once under the header, the new season's included.
        assertEquals(6, rows(activity).getChildCount());
        Spinner seasons = activity.findViewById(R.id.spinSeasons);
        assertEquals("Season: All", seasons.getSelectedItem());
        // Season 03, now the highest, is index 1 and holds just the moved episode.
        seasons.setSelection(1);
        assertTrue(waitFor(() -> rows(activity).getChildCount() == 2, 5000));
        assertTrue(texts(row(activity, 1)).startsWith("s03e02\nStorm Front\n"));
    }

    /** The header by kind: movie (year, rating, runtime, stars), sport and program (title); rows without a title. */
    @Test
    public void theHeaderShowsTheDetailsOfItsKind() throws Exception {
        TopActivity activity = connect();
        // Place 1 is the movie, with a single airing.
        open(activity, 1, 1);
        View header = rows(activity).getChildAt(0);
        assertEquals("The Long Crossing\n1998  PG13  Runtime 25m\nTwo strangers share a ferry that never seems to reach the"
                + " other shore.\nLena Hart, Owen Vale\n", texts(header));
        RatingBar stars = header.findViewById(R.id.rbQuality);
        assertEquals("true 3.5", stars.isShown() + " " + stars.getRating());
        // The movie's airing row starts with its channel; it has no title line.
        assertEquals("11.1 KSTV FOX \nSat, 13 Jan 2024:  3:00-3:25 AM\nHD 720\nStereo\n", texts(row(activity, 1)));
        activity.onBackPressed();
        idle(500);

        open(activity, 2, 1);
        // The whole list is read here: the sport header and its single airing.
        assertEquals("City Cup Soccer\nRivertown FC vs. Lakeside United\nSat, 2 Mar 2024:  7:30-7:40 PM\n"
                + "((5.1))\nFHD 1080\n5.1\n", texts(rows(activity)));
        activity.onBackPressed();
        idle(500);

        // The program header must still render while AppState.menu is null.
        AppState.menu = null; // as before the options menu is made
        open(activity, 3, 1);
        assertEquals("Evening News\n26.3 WPBN\nMon, 4 Mar 2024:  11:00-11:02 PM\nSD 480\nStereo\n", texts(rows(activity)));
    }

    /** Season labels (All, ??, then NN from the highest), their filter codes, failed airings left out, resolution labels. */
    @Test
    public void seasonsFilterTheRowsAndHeightsNameTheResolution() throws Exception {
        TopActivity activity = connect();
        AiringsFragment fragment = open(activity, 0, 5);
        // A copy of episode 2003 under the new id 2009, marked failed.
        JSONObject failed = object("/recordings/series/episodes/2003").put("object_id", 2009);
        failed.getJSONObject("video_details").put("state", "failed");
        // Fed to the same callback that fetched airings go through; the failed copy is not added.
        fragment.new AiringAddedCallback().onEntry("", failed);
        // A movie airing carries no season, so it adds the "??" label.
        fragment.new AiringAddedCallback().onEntry("", object("/recordings/movies/airings/2101"));
        Spinner seasons = activity.findViewById(R.id.spinSeasons);
        String labels = "";
        for (int i = 0; i < seasons.getAdapter().getCount(); i++)
            labels += seasons.getAdapter().getItem(i) + ";";
        assertEquals("Season: All;Season: ??;Season: 02;Season: 01;", labels);

        AiringsFragment.AiringsAdapter adapter = (AiringsFragment.AiringsAdapter) rows(activity).getAdapter();
        // Pairs of filter code and rows kept: "??" keeps the movie airing alone, "all" and "" keep
        // all six (five episodes plus the movie), "02" keeps two and "01" keeps three.
        String[] codes = {"??", "all", "02", "", "01"};
        int[] kept = {1, 6, 2, 6, 3};
        for (int i = 0; i < codes.length; i++) {
            adapter.getFilter().filter(codes[i]);
            int count = kept[i];
            // The code is passed as the assertion message, so a failure names the filter that
            // miscounted.
            assertTrue(codes[i], waitFor(() -> adapter.visibleItems.size() == count, 5000));
        }

        // Each height is paired with its label: 4320 and up is 8K, 2160 and up 4K, 1080 and up
        // FHD, 720 and up HD, other positive heights SD, and 0 shows no badge.
        int[] heights = {4320, 4319, 2160, 2159, 1080, 1079, 720, 719, 0};
        String[] named = {"8K UHD 4320", "4K UHD 4319", "4K UHD 2160", "FHD 2159", "FHD 1080", "HD 1079", "HD 720", "SD 719", ""};
        for (int i = 0; i < heights.length; i++) {
            // The first visible airing is drawn at adapter position 1, just below the header.
            adapter.visibleItems.get(0).airing.height = heights[i];
            adapter.notifyItemChanged(1);
            idle(100);
            TextView badge = row(activity, 1).findViewById(R.id.tvBadgeResolution);
            // A hidden badge is read as an empty string, which is how height 0 is checked.
            assertEquals(named[i], badge.isShown() ? badge.getText().toString() : "");
        }
    }

    /** formatDuration: whole hours and minutes, seconds dropped. */
    @Test
    public void formatDurationGivesHoursAndMinutes() {
        AiringsFragment fragment = new AiringsFragment();
        String formatted = "";
        for (long secs : new long[] {5400, 3600, 3659, 1500, 59})
            formatted += fragment.formatDuration(secs) + ";";
        // 5400 s gives 1h 30m; 3600 and 3659 both give 1h, the 59 s dropped and no zero minutes
        // shown; 1500 gives 25m; 59 gives an empty string.
        assertEquals("1h 30m;1h;1h;25m;;", formatted);
    }
}
