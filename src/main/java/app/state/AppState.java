/*
 * Holds process-wide application state. An eagerly created singleton carries per-instance fields
 * such as the server list and request queue, while static fields hold the settings, the
 * downloaded-media library, a long-value preference store, a heap-sized bitmap cache, a sound pool
 * and the channel and show catalogs. Settings copies named SharedPreferences keys into public
 * fields on load and writes them back in one commit on save. MediaLibrary mirrors a whole
 * SharedPreferences file in an in-memory map whose keys are built as type-id-uri-suffix: its
 * lookups read that map, and its prune and delete methods drop entries whose media file is gone
 * and then rewrite the store from the map. Static helpers check content URIs, parse UTC timestamps
 * and format airing ranges.
 */
package app.state;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Menu;

import com.android.volley.RequestQueue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.fenvidex.tablogo.entity.Server;

import app.data.OtaCache;
import app.shows.ChannelList;
import app.shows.ShowList;
import app.shows.ShowRecords;
import app.util.Log2;
import androidx.collection.LruCache;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-instance fields live on the single object returned by getInstance, while static fields are
 * reached through the class itself.
 */
public class AppState {

    /**
     * Created during class initialization, so the constructor, and with it initBitmapCache, has
     * run before any static member of AppState is first used.
     */
    private static final AppState instance = new AppState();

    public int successSoundId = -1;
    public int failSoundId = -1;
    public ArrayList<Server> servers = new ArrayList<>();

    /**
     * Nothing in this class assigns these three, so they stay null until they are set from
     * elsewhere; each wraps a SharedPreferences object handed to its constructor.
     */
    public static Settings settings = null;
    public static MediaLibrary library = null;
    public static LongPrefs longPrefs = null;
    public static Menu menu;

    /**
     * Assigned by initBitmapCache; because the field is static, another call to initBitmapCache
     * replaces the cache and drops every bitmap it held.
     */
    public static LruCache<String, Bitmap> bitmapCache;

    public static Gson gson = new Gson();
    public static OtaCache store = new OtaCache();

    public static FirebaseAnalytics analytics = null;

    /**
     * Built once at class load and limited to two streams, so at most two sounds play at the same
     * time.
     */
    public static SoundPool soundPool = new SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            .build();

    public int serverIndex = 0;
    public boolean enabled = true;
    public boolean visible = true;
    public RequestQueue requestQueue = null;

    public static ContentResolver contentResolver = null;

    public static boolean offline = true;
    public static boolean cancelRequested = false;

    // content catalogs
    public static ChannelList channelList = new ChannelList();
    public static ShowList showList = new ShowList();

    /**
     * Private, so the static instance above is the only one.
     */
    private AppState() {
        initBitmapCache();
    }

    public static AppState getInstance() {
        return(instance);
    }

    public static boolean isContentUri(String filenameOrUri) {
        return(filenameOrUri.length()>10 && filenameOrUri.substring(0, 10).equals("content://"));
    }

    /**
     * Parses minute-precision UTC timestamps of the shape yyyy-MM-ddTHH:mmZ. The Calendar starts
     * at the current moment in the default zone. If parsing fails because of a wrong shape, added
     * seconds or null input, the exception is swallowed and that current moment is returned, so
     * callers cannot tell a bad string from now.
     */
    public static Calendar parseUtcDate(String utc) {
        Calendar dateTime = Calendar.getInstance();
        try {
            // Created on every call rather than shared, since SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateTime.setTime(parseFormat.parse(utc));
        }
        catch (Exception ignored) {
        }
        return(dateTime);
    }

    /**
     * Both Calendars are changed in place: a positive secsStart moves the start later and a
     * negative secsEnd moves the end earlier, while other values leave them untouched. For
     * example, a start at 8:00 with secsStart 120 and an end at 9:00 with secsEnd -60 prints the
     * start date, 8:02, a dash, then 8:59 with its AM/PM marker. The end date is never printed.
     * Any exception yields the empty string.
     */
    public static String formatAiringRange(Calendar dateStart, int secsStart, Calendar dateEnd, int secsEnd) {
        String dateTimeRange = "";
        try {
            if(secsStart > 0) {
                dateStart.add(Calendar.SECOND, secsStart);
            }
            if(secsEnd < 0) {
                dateEnd.add(Calendar.SECOND, secsEnd);
            }

            // The start shows a 12-hour time without AM/PM, and the end time carries the marker;
            // both are rendered in the device's default zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy:  h:mm");
            dateFormat.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            timeFormat.setTimeZone(TimeZone.getDefault());

            dateTimeRange = dateFormat.format(dateStart.getTime()) + "-" + timeFormat.format(dateEnd.getTime());
        }
        catch (Exception ignored) {
        }
        return(dateTimeRange);
    }

    /**
     * Sizes the cache at one eighth of the maximum heap, counted in kilobytes: a 256 MB heap gives
     * 262144 KB and a limit of 32768 KB. sizeOf reports each bitmap in whole KB, so a 1920x1080
     * ARGB_8888 bitmap of 8,294,400 bytes counts as 8100, and a bitmap under 1 KB counts as 0.
     * Least-recently-used entries are evicted once the total passes the limit.
     */
    public void initBitmapCache() {
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory/8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Fields are public and edited directly; changes reach storage only through save. The
     * constructor's call to load replaces the initializers at once, and its defaults differ from
     * them in places: demoMode falls back to false, upperBubble to 0, ccSize to 40, ccBackground
     * to 100 and ccStyleIndex to 0.
     */
    public static class Settings {
        private SharedPreferences prefs = null;

        public String path = null;

        public boolean demoMode = true;
        public boolean wakelock = true;

        public int methodIndex = 1;
        public int resolutionIndex = -1;
        public int qualityIndex = -1;
        public int upperBubble = -1;
        public int ccSize = -1;
        public int ccBackground = -1;
        public int ccStyleIndex = -1;

        public boolean showCc = false;
        public boolean soundOnDownload = false;
        public boolean soundOnFailure = false;
        public boolean comSkipDownload = false;
        public boolean comSkipWatching = true;
        public boolean externalPlayerForSurround = false;
        public boolean externalPlayerForStereo = false;

        public String lastConnectedTablo = "";

        public boolean upgraded = false;

        public boolean legacyFlag = false;
        public boolean backDoorUpgraded = false;
        public long lastWelcomeTime = 0;

        public Settings(SharedPreferences prefs) {
            this.prefs = prefs;
            load();
        }

        /**
         * Each field reads its own key, whose prefix (b, i, s or l) matches the getter used. A key
         * stored under a different type makes that getter throw ClassCastException, which is not
         * caught here.
         */
        public void load() {
            demoMode = prefs.getBoolean("bDemoMode", false);
            wakelock = prefs.getBoolean("bWakelock", true);
            methodIndex = prefs.getInt("iMethodIndex", 1);
            resolutionIndex = prefs.getInt("iResolutionIndex", -1);
            qualityIndex = prefs.getInt("iQualityIndex", -1);
            path = prefs.getString("sPath", "");
            upperBubble = prefs.getInt("iUpperBubble", 0);
            ccSize = prefs.getInt("iCCSize", 40);
            ccBackground = prefs.getInt("iCCBackground", 100);
            ccStyleIndex = prefs.getInt("iCCStyleIndex", 0);
            showCc = prefs.getBoolean("bShowCC", false);
            soundOnDownload = prefs.getBoolean("bSoundOnDownload", false);
            soundOnFailure = prefs.getBoolean("bSoundOnFailure", false);
            comSkipDownload = prefs.getBoolean("bComSkipDownload", false);
            comSkipWatching = prefs.getBoolean("bComSkipWatching", true);
            externalPlayerForSurround = prefs.getBoolean("bExternalPlayerForSurround", false);
            externalPlayerForStereo = prefs.getBoolean("bExternalPlayerForStereo", false);
            lastConnectedTablo = prefs.getString("sLastConnectedTablo", "");
            upgraded = prefs.getBoolean("bUpgraded", false);

            backDoorUpgraded = prefs.getBoolean("bBackDoorUpgraded", false);
            lastWelcomeTime = prefs.getLong("lLastWelcomeTime", 0);

            // commercial skip on download is always off after loading
            comSkipDownload = false;
        }
        /**
         * Writes the persisted fields in a single editor and commits synchronously, so the write
         * has finished when the method returns. comSkipDownload is written as currently set, but
         * the next load forces it back to false. Any exception is logged to Crashlytics and
         * printed instead of being thrown.
         */
        public void save() {
            try {
                prefs.edit()
                        .putBoolean("bDemoMode", demoMode)
                        .putBoolean("bWakelock", wakelock)
                        .putInt("iMethodIndex", methodIndex)
                        .putInt("iResolutionIndex", resolutionIndex)
                        .putInt("iQualityIndex", qualityIndex)
                        .putString("sPath", path)
                        .putInt("iUpperBubble", upperBubble)
                        .putInt("iCCSize", ccSize)
                        .putInt("iCCBackground", ccBackground)
                        .putInt("iCCStyleIndex", ccStyleIndex)
                        .putBoolean("bShowCC", showCc)
                        .putBoolean("bSoundOnDownload", soundOnDownload)
                        .putBoolean("bSoundOnFailure", soundOnFailure)
                        .putBoolean("bComSkipDownload", comSkipDownload)
                        .putBoolean("bComSkipWatching", comSkipWatching)
                        .putBoolean("bExternalPlayerForSurround", externalPlayerForSurround)
                        .putBoolean("bExternalPlayerForStereo", externalPlayerForStereo)
                        .putString("sLastConnectedTablo", lastConnectedTablo)
                        .putBoolean("bUpgraded", upgraded)
                        .putBoolean("bBackDoorUpgraded", backDoorUpgraded)
                        .putLong("lLastWelcomeTime", lastWelcomeTime)

                        .commit();
            }
            catch (Exception e) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("Issue saving preferences");
                crashlytics.recordException(e);
                e.printStackTrace();
            }
        }
    }

    // persistent map of downloaded items and their metadata
    public static class MediaLibrary {
        /**
         * Keys have the form objectType-objectId-uri-suffix, and the suffixes read here are
         * filename, jsonextra, seekmap, airingitem and recordeditem. The jsonextra, airingitem and
         * recordeditem values hold JSON text. This map is the working copy: edits made to it
         * persist only when save rewrites the store.
         */
        public HashMap<String, String> entries = null;
        private Context context = null;
        private SharedPreferences prefs = null;

        public MediaLibrary(SharedPreferences prefs, Context context) {
            this.prefs = prefs;
            this.context = context;
            // The cast assumes every stored value is a String.
            entries = (HashMap<String, String>)prefs.getAll();
            // Pruning during construction drops entries whose file is gone and also rewrites the
            // store.
            pruneMissing(context);
        }

        /**
         * Reads the comsremoved flag from the item's jsonextra JSON. It returns false when there
         * is no jsonextra entry, the JSON is malformed or the flag is missing, because getBoolean
         * throws JSONException for a missing key.
         */
        public boolean isComSkipped(String objectType, String objectId, String uri) {
            try {
                if(entries.containsKey(objectType + "-" + objectId + "-" + uri + "-jsonextra")) {
                    JSONObject jsonExtra = new JSONObject(entries.get(objectType + "-" + objectId + "-" + uri + "-jsonextra"));
                    return(jsonExtra.getBoolean("comsremoved"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return(false);
        }

        /**
         * Counts keys that contain type-id- and end in filename, one per stored uri. For example,
         * series-7- with keys series-7-a-filename and series-7-b-filename gives 2.
         */
        public int countFiles(String objectType, String objectId) {
            int count = 0;
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                if(key.contains(objectType + "-" + objectId + "-") && key.endsWith("filename")) {
                    count++;
                }
            }
            return(count);
        }

        // given show or movie, return its stored airings in ascending order
        public ArrayList<ShowRecords.Recording> getAiringItems(ShowList.Show show) {
            // Collected into a set first, so records that Recording treats as equal appear only
            // once.
            HashSet<ShowRecords.Recording> airings = new HashSet<>();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                // show.kind must be spelled exactly like the objectType used when the keys were
                // written. Entries with malformed JSON are printed and skipped.
                if(key.startsWith(show.kind + "-" + show.objectId + "-") && key.endsWith("airingitem")) {
                    try {
                        JSONObject jsonAiring = new JSONObject(entry.getValue());
                        airings.add(new ShowRecords.Recording(jsonAiring));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ArrayList<ShowRecords.Recording> sortedRecordings = new ArrayList<>();
            sortedRecordings.addAll(airings);
            // Any kind other than series, compared case-insensitively, takes the chronological
            // branch.
            if(show.kind.equalsIgnoreCase("series")) {
                // sort series episodes by episode code, then datetime
                Collections.sort(sortedRecordings, new Comparator<ShowRecords.Recording>() {
                    @Override
                    public int compare(ShowRecords.Recording left, ShowRecords.Recording right) {
                        // Airings with equal episodeCode fall back to air time, so repeats of one
                        // episode stay in broadcast order.
                        if(left.episodeCode.equals(right.episodeCode)) {
                            return left.airDateTime.compareTo(right.airDateTime);
                        }
                        else {
                            return left.episodeCode.compareTo(right.episodeCode);
                        }
                    }
                });
            }
            else {
                // sort movies chronologically
                Collections.sort(sortedRecordings, new Comparator<ShowRecords.Recording>() {
                    @Override
                    public int compare(ShowRecords.Recording left, ShowRecords.Recording right) {
                        return left.airDateTime.compareTo(right.airDateTime);
                    }
                });
            }
            return(sortedRecordings);
        }

        /**
         * Returns the cutlist object from jsonextra as a JSON string. It returns null when there
         * is no jsonextra entry, the JSON is malformed or it has no cutlist object.
         */
        public String getCutList(String objectType, String objectId, String uri) {
            try {
                if(entries.containsKey(objectType + "-" + objectId + "-" + uri + "-jsonextra")) {
                    JSONObject jsonExtra = new JSONObject(entries.get(objectType + "-" + objectId + "-" + uri + "-jsonextra"));
                    return(jsonExtra.getJSONObject("cutlist").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return(null);
        }

        /**
         * Null when the uri has no filename entry; isPlayable, deleteFile and getFileSize use that
         * null to stop early.
         */
        public String getFilename(String objectType, String objectId, String uri) {
            return(entries.get(objectType + "-" + objectId + "-" + uri + "-filename"));
        }

        /**
         * -1 stands for unknown: there is no jsonextra entry, the JSON is malformed or it has no
         * numeric height.
         */
        public int getHeight(String objectType, String objectId, String uri) {
            try {
                if(entries.containsKey(objectType + "-" + objectId + "-" + uri + "-jsonextra")) {
                    JSONObject jsonExtra = new JSONObject(entries.get(objectType + "-" + objectId + "-" + uri + "-jsonextra"));
                    return(jsonExtra.getInt("height"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return(-1);
        }

        public ArrayList<ShowList.Show> getRecordedItems() {
            // deduplicate based on the key part between the first and second dash
            HashMap<String, ShowList.Show> shows = new HashMap<>();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                if(key.endsWith("recordeditem")) {
                    try {
                        JSONObject jsonItem = new JSONObject(entry.getValue());
                        ShowList.Show show = new ShowList.Show(jsonItem);
                        // The substring runs from the first dash up to, but not including, the
                        // second, so it keeps the leading dash: series-123-u-recordeditem gives
                        // -123. Items sharing an id across types or uris collapse into one, and
                        // the last one iterated wins, which HashMap order makes arbitrary.
                        String objectIdPart = key.substring(key.indexOf('-'), key.indexOf('-',key.indexOf('-')+1));
                        shows.put(objectIdPart, show);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // sort by title
            ArrayList<ShowList.Show> sortedShows = new ArrayList<>(shows.values());
            Collections.sort(sortedShows, new Comparator<ShowList.Show>() {
                @Override
                public int compare(ShowList.Show left, ShowList.Show right) {
                    // Titles are compared lowercased with one leading "the " or "a " removed, so
                    // The Lake sorts as lake and A River as river. The anchor drops only an
                    // article at the very start, and the comparison is by char code.
                    return left.title.toLowerCase().replaceAll("^the |^a ", "").compareTo(right.title.toLowerCase().replaceAll("^the |^a ", ""));
                }
            });
            return(sortedShows);
        }

        /**
         * Unlike getCutList, a missing seekmap yields the empty string rather than null.
         */
        public String getSeekMap(String objectType, String objectId, String uri) {
            if(entries.containsKey(objectType + "-" + objectId + "-" + uri + "-seekmap")) {
                return(entries.get(objectType + "-" + objectId + "-" + uri + "-seekmap"));
            }
            else {
                return("");
            }
        }

        /**
         * Checks only that a filename entry exists; isPlayable also checks the file itself.
         */
        public boolean hasFile(String objectType, String objectId, String uri) {
            return(entries.containsKey(objectType + "-" + objectId + "-" + uri + "-filename"));
        }

        // check if given file is accessible
        public boolean isPlayable(String objectType, String objectId, String uri) {
            // A content URI counts as playable if the resolver can open a stream on it, which is
            // closed straight away. Any failure, including a null resolver, gives false. A plain
            // path must exist and be readable.
            String filename = getFilename(objectType, objectId, uri);
            if(filename == null) {
                return(false);
            }
            if(AppState.isContentUri(filename)) {
                try {
                    AppState.contentResolver.openInputStream(Uri.parse(filename)).close();
                    return(true);
                }
                catch (Exception e) {
                  return(false);
                }
            }
            else {
                File file = new File(filename);
                return(file.exists() & file.canRead());
            }
        }

        // reload contents from disk
        public void reload() {
            // Re-reads the whole store, which discards unsaved edits to entries, then prunes,
            // which saves again.
            entries = (HashMap<String, String>)prefs.getAll();
            pruneMissing(context);
        }

        // prune any dangling entries from library
        public void pruneMissing(Context context) {
            // Works in three passes so the map is never changed while it is being iterated. First
            // it collects the id prefix (the key up to its last dash) of each filename entry whose
            // file is gone, then every key sharing such a prefix, then it removes those keys. For
            // example, a missing file under series-7-u-filename also removes series-7-u-jsonextra
            // and series-7-u-seekmap. A content URI counts as gone when the resolver reports no
            // type or throws. The store is rewritten even when nothing was removed.
            HashSet<String> removedIds = new HashSet<>();
            HashSet<String> removedKeys = new HashSet<>();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                if (key.endsWith("filename") && entry.getValue() != null) {
                    if(AppState.isContentUri(entry.getValue())) {
                        try {
                            String contentType = AppState.contentResolver.getType(Uri.parse(entry.getValue()));
                            if(contentType == null) {
                                removedIds.add(key.substring(0, key.lastIndexOf('-')));
                            }
                        }
                        catch (Exception e) {
                            removedIds.add(key.substring(0, key.lastIndexOf('-')));
                        }
                    }
                    else {
                        File file = new File(entry.getValue());
                        if (!file.exists() || !file.canRead()) {
                            // file missing or unreadable: remove all keys of this id
                            removedIds.add(key.substring(0, key.lastIndexOf('-')));
                        }
                    }
                }
            }

            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                // Cutting at the last dash keeps a uri that contains dashes whole inside the
                // prefix: series-7-a-b-seekmap gives series-7-a-b.
                if(removedIds.contains(key.substring(0, key.lastIndexOf('-')))) {
                    removedKeys.add(key);
                }
            }

            for(String key : removedKeys) {
                Log2.log("SingDat", "Removing " + key);
                entries.remove(key);
            }

            this.save();
        }

        /**
         * Keeps the image ids referenced by recordeditem entries (background and thumbnail) and by
         * airingitem entries (image). A png in the private TabImages directory whose name before
         * .png is not among them is deleted once it is more than 24 hours (86,400,000 ms) old.
         * Entries that fail to parse add no ids, so their images become eligible for deletion too.
         */
        public void deleteUnusedImages(Context context) {
            HashSet<String> activeImageIds = new HashSet<>();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                String key = entry.getKey();
                if(key.endsWith("recordeditem")) {
                    try {
                        ShowList.Show recordedItem = new ShowList.Show(new JSONObject(entry.getValue()));
                        activeImageIds.add(recordedItem.backgroundImageId);
                        activeImageIds.add(recordedItem.thumbnailImageId);
                    } catch (JSONException e) {
                    }
                }
                else if(key.endsWith("airingitem")) {
                    try {
                        ShowRecords.Recording recording = new ShowRecords.Recording(new JSONObject(entry.getValue()));
                        activeImageIds.add(recording.imageId);
                    } catch (JSONException e) {
                    }
                }
            }

            File[] files = new File(context.getDir("TabImages", Context.MODE_PRIVATE).getPath()).listFiles();
            for (File file : files) {
                String filename = file.getName();
                if (filename.toLowerCase().endsWith(".png") && !activeImageIds.contains(filename.substring(0, filename.indexOf(".png")))) {
                    if(file.lastModified() < System.currentTimeMillis() - 24*60*60*1000) {
                        Log2.log("SingDat", "Deleting unused image file " + filename);
                        file.delete();
                    }
                }
            }
        }

        /**
         * Deletes files in the app cache directory whose path ends in mmm, case-insensitively,
         * once they are older than 12 hours (43,200,000 ms). Any exception ends the sweep
         * silently.
         */
        public void deleteTempM3u(Context context) {
            try {
                File[] files = context.getCacheDir().listFiles();
                for(File file : files) {
                    String filename = file.getAbsolutePath();
                    if(filename.toLowerCase().endsWith("mmm")) {
                        if(file.lastModified() < System.currentTimeMillis() - 12*60*60*1000) {
                            Log2.log("SingDat", "Deleting unused temp m3u file " + filename);
                            file.delete();
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }

        /**
         * Every path stored under a filename key counts as in use. Other .mp4 files in the app's
         * external files directories are deleted once they are older than 30 minutes (1,800,000
         * ms). The match is by exact absolute path string, so an entry stored as a content URI
         * never matches a file here. An exception in any directory ends the whole sweep.
         */
        public void deleteUnusedMp4(Context context) {
            HashSet<String> recordPaths = new HashSet<>();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                if(entry.getKey().endsWith("filename")) {
                    recordPaths.add(entry.getValue());
                }
            }

            File[] dirs = context.getExternalFilesDirs("");
            try {
                for(int i=0; i<dirs.length; i++) {
                    File[] files = dirs[i].listFiles();
                    for (File file : files) {
                        String filename = file.getAbsolutePath();
                        if (filename.toLowerCase().endsWith(".mp4") && !recordPaths.contains(filename)) {
                            if (file.lastModified() < System.currentTimeMillis() - 1000 * 60 * 30) {
                                Log2.log("SingDat", "Deleting unused mp4 file " + filename);
                                file.delete();
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }

        // attempt to delete local file associated with uri before removing it from library
        public void deleteFile(String objectType, String objectId, String uri) {
            // The file is removed first so that the following pruneMissing sees it gone and drops
            // every key of that uri. If deletion failed and the file is still there, its entries
            // stay. save then runs once more after pruneMissing's own save.
            String filename = getFilename(objectType,objectId,uri);
            if(filename == null) {
                return;
            }
            if(AppState.isContentUri(filename)) {
                try {
                    // Content URIs are deleted through DocumentFile, and failures are ignored.
                    DocumentFile.fromSingleUri(context, Uri.parse(filename)).delete();
                }
                catch (Exception e) {
                }
            }
            else {
                File file = new File(filename);
                if(file.exists()) {
                    // we fail silently if the file can't be deleted
                    file.delete();
                }
            }

            // prune/save library as last step
            pruneMissing(context);
            save();
        }

        /**
         * Rewrites the store from scratch: the clear is committed synchronously, then every entry
         * is written in a second edit that is applied asynchronously. Keys no longer in entries
         * therefore disappear from storage.
         */
        public void save() {
            prefs.edit().clear().commit();
            SharedPreferences.Editor editor = prefs.edit();
            for(Map.Entry<String, String> entry : entries.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }

        // length of file in bytes
        public long getFileSize(String objectType, String objectId, String uri) {
            // For a content URI this returns the provider's SIZE column; for a readable local
            // file, its length. It returns 0 when there is no entry, the file is missing or any
            // lookup fails.
            String filename = getFilename(objectType,objectId,uri);
            if(filename==null) {
                return(0);
            }
            try {
                if(AppState.isContentUri(filename)) {
                    // The cursor is closed on return; if it is empty or lacks a SIZE column, the
                    // exception is swallowed and 0 is returned.
                    try (Cursor returnCursor = AppState.contentResolver.query(Uri.parse(filename), null, null, null, null)) {
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        return(returnCursor.getLong(sizeIndex));
                    }
                }
                else {
                    File file = new File(filename);
                    if(file.exists() & file.canRead()) {
                        return(file.length());
                    }
                }
            }
            catch(Exception e) {
            }
            return(0);
        }

    }

    /**
     * Stores long values under arbitrary keys, and a missing key reads as 0. remove and putLong
     * apply asynchronously, but a getLong that follows already sees the change in memory.
     */
    public static class LongPrefs {
        private SharedPreferences prefs = null;

        public LongPrefs(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public void remove(String key) {
            prefs.edit().remove(key).apply();
        }

        public long getLong(String key) {
            return(prefs.getLong(key, 0));
        }

        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }

    }

}
