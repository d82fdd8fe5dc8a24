/*
 * Stand-in for the TV recorder device (not part of the app): the recordings library it serves.
 * Used by tests and by the start command through Recorder. Plain JDK + Gson, runs in any JVM.
 */
package recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library read from /recorder/library.json (see its "_about"), plus the segment and the image
 * it names. Every object (channel, show, airing) is kept under its "path"; lists of paths are kept
 * under the URL that lists them:
 * <ul>
 * <li>/recordings/shows, /recordings/airings: all shows, all airings;</li>
 * <li>a collection such as /recordings/channels or /recordings/series/episodes: the objects whose
 * path is directly below it;</li>
 * <li>a show's airing list, e.g. /recordings/series/1001/episodes: the show's path plus the last
 * part of its airings' collection (episodes, airings, events).</li>
 * </ul>
 */
public final class Library {

    public static final String RESOURCE_DIR = "/recorder/";
    /** Keys that name an airing's show; the one present also tells the kind. */
    private static final String[] SHOW_PATH_KEYS = {"series_path", "movie_path", "sport_path", "program_path"};

    public final JsonObject server;
    public final byte[] segment;
    public final int segmentSeconds;
    public final int segmentWidth;
    public final int segmentHeight;
    public final String segmentCodecs;
    public final byte[] image;

    private final Map<String, JsonObject> objects = new LinkedHashMap<>();
    private final Map<String, List<String>> lists = new LinkedHashMap<>();
    private final Set<String> airingPaths = new LinkedHashSet<>();
    private final Map<String, JsonObject> cutlists = new LinkedHashMap<>();
    private final Set<String> imageIds = new LinkedHashSet<>();

    public static Library load() throws IOException {
        return new Library(JsonParser.parseString(
                new String(resource("library.json"), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    private Library(JsonObject data) throws IOException {
        server = data.getAsJsonObject("server");
        JsonObject seg = data.getAsJsonObject("segment");
        segment = resource(seg.get("resource").getAsString());
        segmentSeconds = seg.get("seconds").getAsInt();
        segmentWidth = seg.get("width").getAsInt();
        segmentHeight = seg.get("height").getAsInt();
        segmentCodecs = seg.get("codecs").getAsString();
        image = resource(data.getAsJsonObject("image").get("resource").getAsString());

        List<String> shows = new ArrayList<>();
        List<String> airings = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("channels")) add(e.getAsJsonObject(), null);
        for (JsonElement e : data.getAsJsonArray("shows")) add(e.getAsJsonObject(), shows);
        for (JsonElement e : data.getAsJsonArray("airings")) add(e.getAsJsonObject(), airings);
        lists.put("/recordings/shows", shows);
        lists.put("/recordings/airings", airings);

        for (String path : airings) {
            JsonObject airing = objects.get(path);
            String showPath = showPathOf(airing);
            if (showPath == null || !shows.contains(showPath)) {
                throw new IllegalStateException("airing " + path + " names no known show");
            }
            String collection = parentOf(path);
            listFor(showPath + collection.substring(collection.lastIndexOf('/'))).add(path);

            JsonObject details = airing.getAsJsonObject("airing_details");
            JsonElement channel = details.get("channel");
            if (channel.isJsonPrimitive()) {
                JsonObject channelObject = objects.get(channel.getAsString());
                if (channelObject == null) throw new IllegalStateException("airing " + path + ": no channel " + channel);
                details.add("channel", channelObject);
            }
            JsonObject video = airing.getAsJsonObject("video_details");
            if (!video.has("size")) video.addProperty("size", (long) segmentCount(path) * segment.length);
        }
        for (String showPath : shows) {
            int count = 0, unwatched = 0;
            for (String path : airings) {
                JsonObject airing = objects.get(path);
                if (!showPath.equals(showPathOf(airing))) continue;
                count++;
                JsonObject user = airing.getAsJsonObject("user_info");
                if (user == null || !user.has("watched") || !user.get("watched").getAsBoolean()) unwatched++;
            }
            JsonObject counts = new JsonObject();
            counts.addProperty("airing_count", count);
            counts.addProperty("unwatched_count", unwatched);
            objects.get(showPath).add("show_counts", counts);
        }
        airingPaths.addAll(airings);

        JsonObject cuts = data.getAsJsonObject("cutlists");
        if (cuts != null) {
            for (Map.Entry<String, JsonElement> e : cuts.entrySet()) {
                if (!airingPaths.contains(e.getKey())) throw new IllegalStateException("cut list for unknown " + e.getKey());
                cutlists.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        collectImageIds(data);
    }

    /** The object (channel, show or airing) at this path, or null. */
    public JsonObject object(String path) {
        return objects.get(path);
    }

    /** The list of paths served at this URL path, or null. */
    public List<String> list(String path) {
        return lists.get(path);
    }

    public boolean isAiring(String path) {
        return airingPaths.contains(path);
    }

    public boolean hasImage(String id) {
        return imageIds.contains(id);
    }

    /** The airing's cut list, but only while its comskip state is "ready"; else null. */
    public JsonObject readyCutlist(String airingPath) {
        JsonObject comskip = objects.get(airingPath).getAsJsonObject("video_details").getAsJsonObject("comskip");
        boolean ready = comskip != null && comskip.has("state") && "ready".equals(comskip.get("state").getAsString());
        return ready ? cutlists.get(airingPath) : null;
    }

    /** How many segments the airing is served as: its video duration over the segment length, rounded up. */
    public int segmentCount(String airingPath) {
        int seconds = objects.get(airingPath).getAsJsonObject("video_details").get("duration").getAsInt();
        return (seconds + segmentSeconds - 1) / segmentSeconds;
    }

    /**
     * Segment n (0-based) of one continuous stream: segment.ts with its PCR, PTS and DTS moved on by
     * n segments (90 kHz clock, wrapping at 33 bits) and each PID's continuity counters running on
     * from segment n - 1.
     */
    public byte[] segment(int n) {
        byte[] data = segment.clone();
        long shift = 90000L * segmentSeconds * n;
        Map<Integer, Integer> payloads = new LinkedHashMap<>(); // packets carrying payload, per PID
        for (int i = 0; i + 188 <= data.length; i += 188) {
            if ((data[i + 3] & 0x10) != 0) payloads.merge(pid(data, i), 1, Integer::sum);
        }
        for (int i = 0; i + 188 <= data.length; i += 188) {
            int flags = data[i + 3] & 0xff;
            int counters = n * payloads.getOrDefault(pid(data, i), 0);
            data[i + 3] = (byte) ((flags & 0xf0) | ((flags + counters) & 0x0f));
            int payload = i + 4;
            if ((flags & 0x20) != 0) { // adaptation field, maybe with a PCR
                if ((data[i + 4] & 0xff) > 0 && (data[i + 5] & 0x10) != 0) {
                    long pcr = ((data[i + 6] & 0xffL) << 25) | ((data[i + 7] & 0xff) << 17) | ((data[i + 8] & 0xff) << 9)
                            | ((data[i + 9] & 0xff) << 1) | ((data[i + 10] & 0xff) >> 7);
                    pcr = (pcr + shift) & 0x1ffffffffL;
                    data[i + 6] = (byte) (pcr >> 25);
                    data[i + 7] = (byte) (pcr >> 17);
                    data[i + 8] = (byte) (pcr >> 9);
                    data[i + 9] = (byte) (pcr >> 1);
                    data[i + 10] = (byte) ((pcr << 7) | (data[i + 10] & 0x7f));
                }
                payload = i + 5 + (data[i + 4] & 0xff);
            }
            boolean pesStart = (flags & 0x10) != 0 && (data[i + 1] & 0x40) != 0 && payload + 19 <= i + 188
                    && data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1;
            if (pesStart && (data[payload + 7] & 0x80) != 0) moveTimestamp(data, payload + 9, shift); // PTS
            if (pesStart && (data[payload + 7] & 0xc0) == 0xc0) moveTimestamp(data, payload + 14, shift); // DTS
        }
        return data;
    }

    /** The PID of the transport packet at i. */
    private static int pid(byte[] data, int i) {
        return ((data[i + 1] & 0x1f) << 8) | (data[i + 2] & 0xff);
    }

    /** Moves the 33-bit PES timestamp written in the 5 bytes at at, keeping its prefix and marker bits. */
    private static void moveTimestamp(byte[] data, int at, long shift) {
        long ts = ((data[at] & 0x0eL) << 29) | ((data[at + 1] & 0xff) << 22) | ((data[at + 2] & 0xfe) << 14)
                | ((data[at + 3] & 0xff) << 7) | ((data[at + 4] & 0xff) >> 1);
        ts = (ts + shift) & 0x1ffffffffL;
        data[at] = (byte) ((data[at] & 0xf1) | ((ts >> 29) & 0x0e));
        data[at + 1] = (byte) (ts >> 22);
        data[at + 2] = (byte) (((ts >> 14) & 0xfe) | 1);
        data[at + 3] = (byte) (ts >> 7);
        data[at + 4] = (byte) (((ts << 1) & 0xfe) | 1);
    }

    private void add(JsonObject object, List<String> into) {
        String path = object.get("path").getAsString();
        if (objects.put(path, object) != null) throw new IllegalStateException("duplicate path " + path);
        listFor(parentOf(path)).add(path);
        if (into != null) into.add(path);
    }

    private List<String> listFor(String path) {
        return lists.computeIfAbsent(path, p -> new ArrayList<>());
    }

    private static String showPathOf(JsonObject airing) {
        for (String key : SHOW_PATH_KEYS) {
            if (airing.has(key)) return airing.get(key).getAsString();
        }
        return null;
    }

    private static String parentOf(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    private void collectImageIds(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (m.getKey().equals("image_id") && m.getValue().isJsonPrimitive()) imageIds.add(m.getValue().getAsString());
                else collectImageIds(m.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) collectImageIds(item);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Library.class.getResourceAsStream(RESOURCE_DIR + name)) {
            if (in == null) throw new IOException("missing resource " + RESOURCE_DIR + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
