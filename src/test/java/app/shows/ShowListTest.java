/*
 * Checks how ShowList.Show reads series, movie, sport and program JSON. The kind comes from
 * whichever details key is present, and each kind maps the title, description, date, runtime,
 * ratings and cast in its own way. The show counts are required. It also checks that addShow and
 * clear keep the ordered list and the id map in step.
 */
package app.shows;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowListTest {

    /**
     * Every fixture appends these counts, because a show without show_counts is refused.
     */
    private static final String COUNTS = "'show_counts':{'unwatched_count':2,'airing_count':5}";
    private static final String SERIES = "{'object_id':'s1','path':'/s/1','series':{'title':'Nova','description':'Science',"
            + "'orig_air_date':'1974-03-03','episode_runtime':3600,'cast':['Narrator'],"
            + "'thumbnail_image':{'has_title':true,'image_id':'t1'},'background_image':{'image_id':'b1'}}," + COUNTS + "}";
    /**
     * The movie title is the text null, so the parsed title should come out blank.
     */
    private static final String MOVIE = "{'object_id':'m1','path':'/m/1','movie':{'title':'null','plot':'Heist','release_year':'1995',"
            + "'film_rating':'R','original_runtime':10200,'quality_rating':'4','cast':['A','B']}," + COUNTS + "}";

    private static ShowList.Show show(String json) throws JSONException {
        return new ShowList.Show(new JSONObject(json));
    }

    @Test
    public void aSeriesReadsItsCountsImagesAndDetails() throws JSONException {
        ShowList.Show show = show(SERIES);

        // A series takes its description from description, its date from orig_air_date, and its
        // images from the two image objects.
        assertEquals("series s1 /s/1 Nova Science t1 b1 1974-03-03", String.join(" ", show.kind, show.objectId, show.path,
                show.title, show.description, show.thumbnailImageId, show.backgroundImageId, show.releaseDate));
        assertTrue(show.hasTitle);
        assertEquals(2, show.unwatchedCount);
        assertEquals(5, show.airingCount);
        assertEquals(3600, show.runtime);
        assertEquals(Arrays.asList("Narrator"), show.cast);
    }

    @Test
    public void aMovieTakesItsPlotRatingsAndCastAndBlanksANullTitle() throws JSONException {
        ShowList.Show show = show(MOVIE);
        // The two spaces come from the blank title; a movie's description comes from plot and its
        // date from release_year.
        assertEquals("movie  Heist 1995 R", String.join(" ", show.kind, show.title, show.description, show.releaseDate, show.filmRating));
        assertEquals(10200, show.runtime);
        // The quality rating arrives as the string 4 and is stored as the int 4.
        assertEquals(4, show.qualityRating);
        assertEquals(Arrays.asList("A", "B"), show.cast);

        // Details after a missing one are skipped.
        ShowList.Show unrated = show(MOVIE.replace("'film_rating':'R',", ""));
        // Without film_rating, the quality rating keeps its 0 default and the cast stays empty,
        // even though both are present in the JSON.
        assertEquals(0, unrated.qualityRating);
        assertTrue(unrated.cast.isEmpty());
    }

    @Test
    public void sportAndProgramShowsHaveNoDescription() throws JSONException {
        // Both fixtures carry a description, yet sport and program shows come out with an empty
        // one.
        ShowList.Show sport = show("{'object_id':'p1','path':'/p','sport':{'title':'Final','description':'x'}," + COUNTS + "}");
        ShowList.Show program = show("{'object_id':'p2','path':'/p','program':{'title':'News','description':'x'}," + COUNTS + "}");
        assertEquals("sport Final ", sport.kind + " " + sport.title + " " + sport.description);
        assertEquals("program News ", program.kind + " " + program.title + " " + program.description);
    }

    @Test(expected = JSONException.class)
    public void aShowWithoutCountsIsRefused() throws JSONException {
        // Replacing the counts with an unrelated key makes the constructor throw.
        show(SERIES.replace(COUNTS, "'x':0"));
    }

    @Test
    public void addShowAppendsReplacesByIdAndSkipsAnIdenticalOne() throws JSONException {
        ShowList list = new ShowList();
        // addShow follows the same index rule as addChannel: the append index, or -1 for an equal
        // show already present.
        assertEquals(0, list.addShow(show(SERIES)));
        assertEquals(1, list.addShow(show(MOVIE)));
        assertEquals(-1, list.addShow(show(SERIES)));

        ShowList.Show renamed = show(SERIES.replace("Nova", "Nova Now"));
        assertEquals(0, list.addShow(renamed));
        assertSame(renamed, list.shows.get(0));
        assertSame(renamed, list.showsById.get("s1"));

        // clear empties both the list and the id map, so no stale id can resolve afterwards.
        list.clear();
        assertTrue(list.shows.isEmpty());
        assertFalse(list.showsById.containsKey("s1"));
    }
}
