/*
 * Keeps shows parsed from JSON in an ordered list mirrored by a map keyed by object id; addShow
 * inserts, replaces or skips by comparing ids and JSON text, and clear empties both. Each Show
 * first reads its id, path, kind, title and counts as required fields, so a missing one fails the
 * whole parse. It then fills images and movie or series details on a best-effort basis, where
 * failures leave default values. The source JSON is kept and used for equality and toString.
 */
package app.shows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.state.AppState;
import app.util.Log2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowList
{

    private static final AppState appState = AppState.getInstance();

    public List<Show> shows = new ArrayList<Show>();
    public Map<String, Show> showsById = new HashMap<String, Show>();

    /**
     * Add the given show to the list, replacing one with the same id.
     * Returns its index, or -1 if an identical show is already present.
     */
    public int addShow(Show show)
    {
        for (int i = 0; i < shows.size(); i++)
        {
            // Entries are matched by object id; a same-id entry with identical JSON text returns
            // -1 and changes nothing, otherwise it is replaced in place so its index stays the
            // same.
            if (shows.get(i).objectId.equals(show.objectId))
            {
                if (shows.get(i).json.toString().equals(show.json.toString())) return -1;
                shows.set(i, show);
                showsById.put(show.objectId, show);
                return i;
            }
        }
        shows.add(show);
        showsById.put(show.objectId, show);
        // Located via Show.equals, which compares JSON text.
        return shows.indexOf(show);
    }

    /**
     * Clear this list of all shows.
     */
    public void clear() {
        // Both collections are cleared together so the id map never points at shows missing from
        // the list.
        shows.clear();
        showsById.clear();
    }


    public static class Show
    {
        public String kind = "program";
        public String title = "";
        public String objectId;
        public String path;
        public int unwatchedCount = 0;
        public int airingCount = 0;
        public String description = "";
        public String thumbnailImageId = "";
        public String backgroundImageId = "";
        public String releaseDate = "";
        public long runtime = 0;
        public String filmRating = "";
        public int qualityRating = 0;
        public ArrayList<String> cast = new ArrayList<String>();
        public boolean hasTitle;
        public JSONObject json;

        public Show(JSONObject show) throws JSONException
        {
            try
            {
                objectId = show.getString("object_id");
                path = show.getString("path");
                // The first key found among series, movie, sport and program sets kind; with none
                // of them, kind stays "program" and the title lookup below throws.
                if (show.has("series"))
                {
                    kind = "series";
                    description = show.getJSONObject("series").getString("description");
                }
                else if (show.has("movie"))
                {
                    kind = "movie";
                    // Movies keep their text under "plot" rather than "description"; sport and
                    // program entries get no description.
                    description = show.getJSONObject("movie").getString("plot");
                }
                else if (show.has("sport"))
                {
                    kind = "sport";
                }
                else if (show.has("program"))
                {
                    kind = "program";
                }
                // Text "null" is normalised to empty, e.g. a movie whose plot is "null" ends up
                // with description "".
                if (description.equalsIgnoreCase("null")) {
                    description = "";
                }
                title = show.getJSONObject(kind).getString("title");
                if (title.equalsIgnoreCase("null")) {
                    title = "";
                }
                // show_counts is required, so a show without it fails to parse and the error is
                // logged and rethrown.
                unwatchedCount = show.getJSONObject("show_counts").getInt("unwatched_count");
                airingCount = show.getJSONObject("show_counts").getInt("airing_count");
            }
            catch (JSONException e)
            {
                Log2.log("ota2GO", "Error storing show list: " + e.getMessage() + " --- " + show.toString());
                throw new JSONException(e.getMessage());
            }
            try
            {
                try
                {
                    // Inner catch: if has_title or the thumbnail image id is missing, the
                    // background image is still tried; hasTitle may already be set when image_id
                    // then fails.
                    hasTitle = show.getJSONObject(kind).getJSONObject("thumbnail_image").getBoolean("has_title");
                    thumbnailImageId = show.getJSONObject(kind).getJSONObject("thumbnail_image").getString("image_id");
                } catch (JSONException e) {}
                backgroundImageId = show.getJSONObject(kind).getJSONObject("background_image").getString("image_id");
            } catch (Exception e) {}
            try {
                // Extra details for movies and series
                if (kind.equalsIgnoreCase("movie"))
                {
                    releaseDate = show.getJSONObject(kind).getString("release_year");
                    filmRating = show.getJSONObject(kind).getString("film_rating");
                    // Runtime sits in its own try so a missing original_runtime does not skip the
                    // rating and cast that follow.
                    try {runtime = show.getJSONObject(kind).getLong("original_runtime");} catch (JSONException e) {e.printStackTrace();}
                    qualityRating = 0;
                    String rating = show.getJSONObject(kind).getString("quality_rating");
                    // Only a non-empty rating other than "null" is parsed, e.g. "4" gives 4; a
                    // non-numeric value throws, and the outer catch then skips the cast below.
                    if (rating.length() > 0 && !rating.equalsIgnoreCase("null")) {
                        qualityRating = Integer.parseInt(rating);
                    }
                    JSONArray cast = show.getJSONObject(kind).getJSONArray("cast");
                    for (int i = 0; i < cast.length(); i++)
                    {
                        this.cast.add(cast.getString(i));
                    }
                }
                else if (kind.equalsIgnoreCase("series"))
                {
                    // Series use orig_air_date as releaseDate and episode_runtime as runtime.
                    releaseDate = show.getJSONObject(kind).getString("orig_air_date");
                    runtime = show.getJSONObject(kind).getLong("episode_runtime");
                    JSONArray cast = show.getJSONObject(kind).getJSONArray("cast");
                    for (int i = 0; i < cast.length(); i++)
                    {
                        this.cast.add(cast.getString(i));
                    }
                }
            } catch (Exception e) {e.printStackTrace();}

            // json is assigned after all optional parts, so it is set whenever the constructor
            // returns normally.
            json = show;
        }

        /**
         * Compare two show objects based on their json response.
         */
        public boolean equals(Object otherObject)
        {
            if (this == otherObject) return true;
            if (otherObject == null) return false;
            if (getClass() != otherObject.getClass()) return false;
            Show otherItem = (Show) otherObject;
            return json.toString().equals(otherItem.json.toString());
        }

        public String toString() {
            return json.toString();
        }
    }


}
