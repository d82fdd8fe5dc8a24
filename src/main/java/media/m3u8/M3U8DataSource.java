package media.m3u8;

import android.media.MediaDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.util.Log2;
import app.report.Reporter;
import app.state.AppState;

import androidx.collection.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class creates a buffer/cache and processes the reading
// of the local or remote segments of an m3u8 playlist so that they
// can be handled as if they were one continuous local file.  It accomplishes
// this by satisfying the MediaDataSource interface, which provides
// the illusion of a seekable local file.
public class M3U8DataSource extends MediaDataSource

{

    public static boolean readFailed = false;

    private static final AppState appState = AppState.getInstance();
    private final String logTag = "M3U8DataSource";
    private final long shortDurationLimit = 180000000; // microseconds

    private final long longDurationLimit = 1200000000; // microseconds

    private class Cut {

        public float start = -1;
        public float end = -1;

        public Cut(float ts, float te) {

            start = ts;
            end = te;

        }

    }

    private boolean pendingReport = true;
    /**
     * Returns the fraction of the segment starting at ts lasting lengthMs covered by the first cut
     * it touches, or 0. Cut bounds are seconds, ts and length milliseconds. Example: segment
     * 10000..16000 ms against cut 12.0..20.0 s overlaps 4000 ms, ratio 0.667.
     */
    private double overlapRatio(Cut[] cutList, long ts, long lengthMs) {

        if (cutList == null) {

            return 0;

        }

        for(Cut cut : cutList) {

            if ((ts <= cut.end * 1000) && (ts + lengthMs >= cut.start * 1000)) {

                // A zero lengthMs divides by zero in double, giving infinity or NaN instead of a
                // ratio.
                return (double)(Math.min(ts + lengthMs, (long)(cut.end * 1000)) - Math.max(ts, (long)(cut.start * 1000))) / lengthMs;

            }

        }

        return 0;

    }

    private class Segment {

        // URL corresponding to this whole segment, nominally relative to the parent playlist path.
        // However, it might be absolute in the case of some links from offsite URLs.
        public String url;

        // baseUrl is the prefix used when constructing the actual url used within the class.
        public String baseUrl;

        // fullUrl is the full path (local or HTTP) of the source of this segment.
        public String fullUrl;

        // Offset in the stream where this segment begins.
        public long offset;

        // The length of the segment (if known) -- i.e. offset+length is offset
        // where the next segment begins.  This arrangement assumes there's
        // no gaps between segments.
        public long length;

        // Duration of this segment.
        public long durationUs;

        // Offset where this segment ends (offset+length-1).
        public long endOffset;

        // ************************************************
        // The next two are for HTTP byte range controls.
        // ************************************************

        // If these two numbers are >= 0 then an http connection must be
        // initiated, and the file read starts at rangeStart.
        public long rangeStart;
        public long rangeEnd;

        // Whole file (local or remote) version of constructor.
        public Segment(String baseUrlIn, String urlIn, long ofs, long len, long durationIn) {

            url = urlIn;
            baseUrl = baseUrlIn;
            fullUrl = baseUrl + url;
            offset = ofs;
            length = len;
            endOffset = ofs + len - 1;
            durationUs = durationIn;
            rangeStart = -1;
            rangeEnd = -1;

        }

        // Byte-range version of constructor.
        public Segment(String baseUrlIn, String urlIn, long ofs, long len, long durationIn, long rangeStartIn, long rangeEndIn) {

            url = urlIn;
            baseUrl = baseUrlIn;
            fullUrl = baseUrl + url;
            offset = ofs;
            length = len;
            endOffset = ofs + len - 1;
            durationUs = durationIn;
            rangeStart = rangeStartIn;
            rangeEnd = rangeEndIn;

        }

    }

    private ArrayList<String> segmentUrls = new ArrayList<>();
    private ArrayList<Segment> segments = new ArrayList<>();

    private BufferedInputStream bufferedStream = null;
    private int currentIndex = -1;
    private BufferedInputStream currentStream = null;
    private HttpURLConnection currentConnection = null;
    private String currentUrl = "";
    private long position = 0;
    private long streamEnd = 0; // one past end of referenced range within current file

    private String playlistText;

    private String baseUrl;

    long totalSize = -1;

    long maxSegmentSize = 0;
    long maxSupportedSegmentSize = 30*1024*1024;

    long duration = -1;

    private Reporter reporter = null;

    long markedOffset = -1;

    private Cut[] cuts = null;

    public M3U8DataSource(String baseUrl, String playlistText,
                          String cutsFileJson) throws IOException {

        readFailed = false;
        this.baseUrl = baseUrl;
        this.playlistText = playlistText;
        maxSegmentSize = 0;

        // Must store offsets of all segments in this playlist
        // so we know how to respond to read requests.
        long cursor = 0;

        segments.clear();
        segmentUrls.clear();

        StringReader sr = new StringReader(playlistText);
        BufferedReader br = new BufferedReader(sr);

        if (cutsFileJson != null && cutsFileJson != "") {

            try {

                JSONObject doc = new JSONObject(cutsFileJson);

                // Number of cuts; the array takes the length of the cuts listed.
                String ncStr = doc.getInt("nc") + "";
                int nc = Integer.parseInt(ncStr);

                JSONArray cutsArray = doc.getJSONArray("cuts");
                cuts = new Cut[cutsArray.length()];

                for (int i=0; i < cutsArray.length(); ++i) {

                    JSONObject cut = cutsArray.getJSONObject(i);

                    double tsf = cut.getDouble("ts");
                    double tef = cut.getDouble("te");

                    Cut newCut = new Cut((float)tsf, (float)tef);
                    cuts[i] = newCut;

                }

            } catch (JSONException jsonException) {

                jsonException.printStackTrace();
                cuts = null;

            }

        }

        long timeStamp = 0;

        // Total duration of the segments left out because of cuts.
        long cutTime = 0;

        long byteOffset = -1;
        long byteLength = -1;
        long segmentTime = 0;

        String line;

        try {

            while ((line = br.readLine()) != null) {

                if (AppState.settings.demoMode) {

                    if (timeStamp >= shortDurationLimit) {

                        break;

                    }

                } else if (!AppState.settings.upgraded) {

                    if (timeStamp >= longDurationLimit) {

                        break;

                    }

                }

                if (AppState.cancelRequested) {

                    throw new IOException("Operation Canceled");

                }

                if (line.length() > 0) {

                    // #EXTINF is the tag that comes right before the file
                    // each string corresponds to.  Need to remember how
                    // long each segment lasts, so we can modify playback
                    // as necessary to hit the cuts.
                    if (line.trim().toUpperCase().startsWith("#EXTINF:")) {

                        try {
                            // Parses the text between "#EXTINF:" (8 chars) and the last comma as
                            // seconds; 6.006 becomes 6006000 microseconds. Without a comma the
                            // substring throws and duration falls back to 0.
                            double seconds = Double.parseDouble(line.trim().substring(8, line.trim().lastIndexOf(',')));
                            long durationLong = (long) (seconds * 1000000.0);
                            segmentTime = durationLong;
                        } catch (Exception e) {
                            e.printStackTrace();
                            segmentTime = 0;
                        }

                    } else if (line.trim().toUpperCase().startsWith("#EXT-X-BYTERANGE:")) {

                        try {

                            int lastAt = line.trim().lastIndexOf('@');
                            // Length sits between the 17-char tag and the last '@', offset after
                            // it; a range without '@' fails parsing and resets both to -1.
                            byteLength = Long.parseLong(line.trim().substring(17, lastAt));
                            byteOffset = Long.parseLong(line.trim().substring(lastAt + 1));

                        } catch (Exception e) {

                            e.printStackTrace();
                            byteLength = -1;
                            byteOffset = -1;

                        }

                    } else if (!line.trim().startsWith("#")) {

                        try {

                            String resource = line.trim();

                            if (cutsFileJson != null) {

                                // Cut times are compared on the original timeline, so time already
                                // dropped by earlier cuts is added back before converting
                                // microseconds to milliseconds.
                                double overlap = overlapRatio(cuts, (timeStamp + cutTime) / 1000, segmentTime / 1000);
                                // Segments at least a quarter covered by a cut are skipped
                                // entirely; their time is counted in cutTime and they get no
                                // offset range.
                                boolean shouldInclude = (overlap < 0.25);
                                if (!shouldInclude) {

                                    cutTime += segmentTime;
                                    segmentTime = 0;
                                    byteOffset = -1;
                                    byteLength = -1;
                                    continue;

                                }

                            }

                            segmentUrls.add(resource);

                            timeStamp += segmentTime;

                            // Each segment takes the next run of virtual offsets starting at
                            // cursor, so segments are contiguous with no gaps and ordered as
                            // listed.
                            if (byteOffset >= 0 && byteLength >= 0) {

                            // If a byte range was requested (requiring an HTTP request) we must
                            // request the corresponding range to use to handle this.
                                segments.add(new Segment(!resource.contains("//") ? baseUrl : "", resource, cursor, byteLength, segmentTime, byteOffset, byteOffset + byteLength - 1));
                                cursor += byteLength;

                                if (byteLength > maxSegmentSize) {

                                    maxSegmentSize = byteLength;

                                }

                            } else {

                                // No byte range requested, so is this a local file or remote?
                                if (baseUrl.toLowerCase().startsWith("http") || resource.toLowerCase().startsWith("http")) {

                                    // Remote file.  Only its length is acquired here;
                                    // the data itself is read later.
                                    int attempts = 0;
                                    // Up to 10 tries 6 s apart; if all fail the segment is
                                    // silently left out and later offsets shift down.
                                    while (attempts < 10) {

                                        try {
                                            long remoteFileLength;
                                            URL remoteUrl = new URL(!resource.contains("//") ? baseUrl + resource : resource);
                                            URLConnection remoteConnection = remoteUrl.openConnection();
                                            remoteFileLength = remoteConnection.getContentLength();
                                            // A reply without Content-Length is measured by
                                            // reading its body through.
                                            if (remoteFileLength < 0) {
                                                InputStream body = remoteConnection.getInputStream();
                                                byte[] skip = new byte[65536];
                                                remoteFileLength = 0;
                                                for (int n; (n = body.read(skip)) > 0; ) remoteFileLength += n;
                                                body.close();
                                            }
                                            ((HttpURLConnection) remoteConnection).disconnect();

                                            segments.add(new Segment(!resource.contains("//") ? baseUrl : "", resource, cursor, remoteFileLength, segmentTime));
                                            cursor += remoteFileLength;

                                            if (remoteFileLength > maxSegmentSize) {

                                                maxSegmentSize = remoteFileLength;

                                            }

                                            break;

                                        } catch (IOException ioException) {
                                            // Wait before trying again.
                                            try {
                                                Thread.sleep(6000);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        ++attempts;

                                    }

                                } else {

                                    // Local file.

                                    String fullPath = baseUrl + resource;

                                    // Rejects resources such as "../" paths that resolve outside
                                    // the playlist folder.
                                    if (!isWithinBaseFolder(baseUrl, fullPath)) {

                                        throw new IOException("Segment outside playlist folder: " + resource);

                                    }

                                    // File length.
                                    File localFile = new File(fullPath);
                                    long localFileLength = localFile.length();
                                    segments.add(new Segment(baseUrl, resource, cursor, localFileLength, segmentTime));
                                    cursor += localFileLength;

                                    if (localFileLength > maxSegmentSize) {

                                        maxSegmentSize = localFileLength;

                                    }

                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Always reset these lengths (unless they're set otherwise again).
                        segmentTime = 0;
                        byteOffset = -1;
                        byteLength = -1;

                    }

                }

            }

        } catch(IOException ioException) {

            ioException.printStackTrace();

            throw ioException;

        }

        // An empty playlist, or one where every segment was cut or unreachable, is rejected here.
        if (segments.size() <= 0) {

            String errStr = "No segments found listed in m3u8 file " + playlistText;
            throw new IOException(errStr);

        }

        totalSize = cursor;
        duration = timeStamp;

        if (maxSegmentSize > maxSupportedSegmentSize) {

            String errStr = "Max segment is length " + maxSegmentSize + "but max supported per segment is " + maxSupportedSegmentSize;
            throw new IOException(errStr);

        }

        // Room for at least four of the largest segments, never under 20 MiB; the 30 MiB segment
        // limit keeps the int cast from overflowing.
        cacheSize = Math.max((int)maxSegmentSize * 4, 20971520);
        cache = new LruCache<Segment, ByteBuffer>(cacheSize) {

            @Override
            // This will result in the number of bytes in each entry being counted towards the capacity of the cache.
            protected int sizeOf(Segment key, ByteBuffer value) {

                return value.capacity();

            }

        };

    }

    // Local segment paths are built by prefixing baseUrl, so they must resolve
    // to a location inside the folder that baseUrl refers to.
    private static boolean isWithinBaseFolder(String base, String fullPath) throws IOException {

        File baseDir;
        if (base.isEmpty()) {
            baseDir = new File(".");
        } else if (base.endsWith("/") || base.endsWith(File.separator)) {
            baseDir = new File(base);
        } else {
            baseDir = new File(base).getParentFile();
            if (baseDir == null) {
                baseDir = new File(".");
            }
        }

        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(fullPath).getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        // Adding a trailing separator stops a sibling such as "media2" matching base "media".
        return targetPath.startsWith(basePrefix);

    }

    public String firstSegmentUrl() {

        if (segments.size() < 1) {

            return null;

        }

        return segments.get(0).fullUrl;

    }

    /**
     * One line per segment: start time in milliseconds, then virtual byte offset.
     */
    public String describeSegments() {

        if (segments.size() < 1) {

            return "";

        }

        String txt = "";
        long startMs = 0;

        for (Segment segment : segments) {

            if (!txt.isEmpty()) {

                txt += "\n";

            }

            txt += startMs + "," + segment.offset;
            startMs += (segment.durationUs / 1000);

        }

        return txt;

    }

    // Closes the current stream and connection, if any.
    @Override
    public void close() throws IOException {

        currentUrl = "";
        position = 0;
        streamEnd = 0;

        if (currentStream != null) {

            currentStream.close();
            currentStream = null;

        }

        if (currentConnection != null) {

            currentConnection.disconnect();
            currentConnection = null;

        }

    }

    public void requestReport() {

        pendingReport = true;

    }

    /**
     * Reuses the open stream only when it is on the same source and already at startAt with data
     * left; otherwise closes and reopens.
     */
    private BufferedInputStream openStream(Segment s, long startAt) throws IOException {

        if (currentStream != null && currentUrl.equals(s.fullUrl) && position == startAt && streamEnd > position) {

            return currentStream;

        }

        close();

        boolean remote = s.fullUrl.toLowerCase().startsWith("http");

        int attempts = 0;

        if (remote) {

            while (attempts < 10) {

                try {

                    // Will only be non-negative for both variables if the current segment is a byte range segment.
                    if (s.rangeStart >= 0 && s.rangeEnd >= 0) {

                        URL reqUrl = new URL(s.fullUrl);

                        currentConnection = (HttpURLConnection) reqUrl.openConnection();
                        currentConnection.setConnectTimeout(10000);
                        currentConnection.setReadTimeout(10000);
                        // Open-ended range from rangeStart; streamEnd follows the server's
                        // Content-Length, not rangeEnd.
                        currentConnection.setRequestProperty("Range", "bytes=" + Long.toString(s.rangeStart) + "-");

                        BufferedInputStream newStream = new BufferedInputStream(currentConnection.getInputStream());

                        currentUrl = s.fullUrl;
                        position = s.rangeStart;
                        streamEnd = position + currentConnection.getContentLength();

                        return newStream;

                    } else {

                        // Remote file, read as a whole.

                        URL reqUrl = new URL(s.fullUrl);
                        currentConnection = (HttpURLConnection) reqUrl.openConnection();
                        BufferedInputStream newStream = new BufferedInputStream(currentConnection.getInputStream());

                        currentUrl = s.fullUrl;
                        position = 0;
                        streamEnd = currentConnection.getContentLength();

                        return newStream;

                    }

                } catch (Exception e) {

                    if (currentConnection != null) currentConnection.disconnect();
                    // Wait before trying again.
                    try {
                        Thread.sleep(6000);
                    } catch (Exception ignored) {

                    }

                }

                Log2.log(logTag, "Retrying open, iteration " + (attempts + 1));
                ++attempts;

            }

        } else {

            while (attempts < 10) {

                BufferedInputStream newBuffer;

                try {

                    // Local files don't set streamEnd, so it stays 0 after close and a local
                    // stream is never reused.
                    newBuffer = new BufferedInputStream(new FileInputStream(s.fullUrl), 1000000);
                    position = 0;
                    currentUrl = s.fullUrl;
                    return newBuffer;

                } catch (Exception e) {

                    // Wait before trying again.
                    try {
                        Thread.sleep(6000);
                    } catch (Exception ignored) {
                    }

                }

                Log2.log(logTag, "Retrying open, iteration " + (attempts + 1));
                ++attempts;

            }

        }

        // Reached after ten failed tries, roughly a minute of waiting.
        Log2.log(logTag, "Unable to open stream");
        throw new IOException("Unable to open stream: " + s.fullUrl);

    }

    @Override
    public long getSize() {

        return totalSize;

    }

    // Cache of segment data keyed by segment; the least recently used
    // entries are evicted once the total byte size exceeds the capacity.
    LruCache<Segment, ByteBuffer> cache;
    int cacheSize = -1;

    /**
     * Returns bytes from one segment only; reads crossing a boundary are shortened to its end.
     * Out-of-range positions give -1.
     */
    @Override
    public int readAt(long pos, byte[] bufferOut, int offset, int size) throws IOException {

        if (AppState.cancelRequested) {

            return -1;

        }

        if (pos < 0 || pos >= totalSize) {

            return -1;

        }

        long scans = 0;

        Segment segment = null;
        for (Segment thisSegment : segments) {

            // Both segment bounds are inclusive.
            if (thisSegment.offset <= pos && thisSegment.endOffset >= pos) {

                segment = thisSegment;

                break;

            }

            scans++;

        }

        if (segment == null) {

            throw new IOException("Unexpectedly couldn't find segment covering position " + pos);

        }

        // A whole segment is fetched and cached at once, then served from memory on later reads.
        ByteBuffer bufDat = cache.get(segment);

        if (bufDat == null) {

            bufDat = ByteBuffer.allocate((int)segment.length);

            int attempts = 0;

            // The number of bytes just read in the last loop iteration.  Something greater
            // than 0 just means not done with the whole file.  We will use -1 to mean EOF.
            int lastFetchSize = 0;

            // The number of bytes total read in the loop.  It is only reset
            // when a failed attempt is retried.  After every successful read, this is
            // incremented by lastFetchSize.
            int totalRead = 0;

            // Stops on complete fill or EOF; a short stream leaves the rest of the buffer zero.
            while (lastFetchSize >= 0 && totalRead < (int) segment.length) {

                attempts++;

                try {

                    if (segment.rangeStart >= 0 && segment.rangeEnd >= 0) {

                        currentStream = openStream(segment, segment.rangeStart);

                    } else {

                        currentStream = openStream(segment, 0);

                    }

                    while (totalRead < (int) segment.length && lastFetchSize != -1) {

                        lastFetchSize = currentStream.read(bufDat.array(), totalRead, (int) segment.length - totalRead);

                        if (lastFetchSize != -1) {

                            totalRead += lastFetchSize;

                            position = position + lastFetchSize;

                        }

                    }


                } catch (IOException ioException) {

                    Log2.log(logTag, "IO Exception " + attempts + " during read of remote file");

                    // Eleven failed attempts, each followed by a 6 s wait, before giving up and
                    // flagging readFailed.
                    if (attempts > 10) {

                        readFailed = true;
                        close();
                        throw new IOException("Error reading remote file" + ioException.getMessage());

                    } else {

                        Log2.log(logTag, "Retrying read, iteration " + attempts);

                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                        }

                        try {
                            close();
                        } catch (IOException ignored) {

                            // Nothing to do here.

                        }

                    }

                    // Reset variables in between attempts - will be needed for all attempts following a failure.
                    lastFetchSize = 0;
                    totalRead = 0;

                }

            }

            cache.put(segment, bufDat);

        }

        // Bytes left in this segment from pos; 100-byte segment at offset 500 read at 560 leaves
        // 40.
        int clipLength = (int)((segment.offset + segment.length) - pos);

        size = Math.min(size, clipLength);

        if (pendingReport && scans == 0) {

            reporter = new Reporter();

        }

        System.arraycopy(bufDat.array(), (int)(pos - segment.offset), bufferOut, offset, size);

        return size;

    }

    public long getDuration() {

        return duration;

    }

}
