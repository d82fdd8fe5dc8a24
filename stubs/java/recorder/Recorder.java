/*
 * Stand-in for the TV recorder device (not part of the app), for tests and the start command.
 * Answers the app's UDP discovery and serves its HTTP API, the recordings library of
 * /recorder/library.json, HLS playlists and MPEG-TS segments, and thumbnail images.
 * Plain JDK + Gson: runs in any JVM, e.g. java -cp gson.jar:classes:resources recorder.Recorder 127.0.0.1
 */
package recorder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One stand-in recorder bound to one address. Two can run side by side on two addresses with
 * different names; both answer a discovery broadcast.
 *
 * <p>Discovery: a datagram starting "BnGr" sent to port 8881 is answered with "bNgR", sent from
 * this recorder's own address to the sender's address, port 8882. Broadcasts are heard on a socket
 * bound to 0.0.0.0:8881 with SO_REUSEADDR (Linux hands a broadcast to every such socket), and
 * answered only when the sender is on this address's subnet; datagrams sent to this address itself
 * are heard on a second socket bound to address:8881.
 *
 * <p>HTTP on port 8885 (every URL handed out is built from the request's Host header, or else from
 * the address the request came in on):
 * <ul>
 * <li>GET /server/info: server_id, name, local_address, then the data file's "server" fields;</li>
 * <li>GET any object path (channel, show, airing): its JSON; GET a list path (/recordings/shows,
 * /recordings/channels, /recordings/airings, /recordings/series/ID/episodes,
 * /recordings/movies/ID/airings, /recordings/sports/ID/events, /recordings/programs/ID/airings):
 * a JSON array of paths;</li>
 * <li>POST /batch with a JSON array of paths: a JSON object of the known ones, keyed by path;</li>
 * <li>POST AIRING/watch: token, expires, keepalive, playlist_url, video_details, and cutlist
 * ({"nc":N,"cuts":[{"ts":s,"te":s}...]}) only while the airing's comskip state is "ready";</li>
 * <li>GET AIRING/hls/pl.m3u8 (master), AIRING/hls/media.m3u8 (media playlist),
 * AIRING/hls/NNNNN.ts (segment.ts moved on to its place in one continuous stream, see
 * Library.segment; Range "bytes=a-b", "bytes=a-" or "bytes=-n" gives 206);</li>
 * <li>GET /images/ID: image.png for any image_id of the library.</li>
 * </ul>
 * Playlists name their variant and segments by absolute URLs (see playlist comments). Nothing the
 * app sends changes state: other methods on an object answer it as it is.
 */
public final class Recorder {

    public static final int HTTP_PORT = 8885;
    public static final int DISCOVERY_PORT = 8881;
    public static final int REPLY_PORT = 8882;
    public static final String QUERY = "BnGr";
    public static final String ANSWER = "bNgR";
    static final long ANSWER_DELAY_MS = 250;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern SEGMENT = Pattern.compile("(\\d+)\\.ts");

    private final InetAddress host;
    private final String name;
    private final String serverId;
    private final Library library;
    private volatile boolean logRequests;

    private HttpServer http;
    private ExecutorService workers;
    private DatagramSocket broadcastSocket;
    private DatagramSocket unicastSocket;

    /** A recorder for this address (e.g. "127.0.0.1", "10.77.0.2") and display name; start() binds it. */
    public Recorder(String host, String name) throws IOException {
        this.host = InetAddress.getByName(host);
        this.name = name;
        this.serverId = String.format("SID_%08x", (name + "@" + this.host.getHostAddress()).hashCode());
        this.library = Library.load();
    }

    public String getName() {
        return name;
    }

    public String getServerId() {
        return serverId;
    }

    public String getHost() {
        return host.getHostAddress();
    }

    /** http://HOST:8885, the base of every HTTP path above. */
    public String baseUrl() {
        String literal = host.getHostAddress();
        return "http://" + (host instanceof Inet6Address ? "[" + literal + "]" : literal) + ":" + HTTP_PORT;
    }

    public Library getLibrary() {
        return library;
    }

    /** Print one line per HTTP request and discovery answer to stdout (main turns it on). */
    public void setLogRequests(boolean on) {
        logRequests = on;
    }

    /**
     * Binds HTTP on HOST:8885 (fails with an IOException if taken) and the discovery sockets (a
     * failure there is only reported on stderr, so HTTP-only use still works).
     */
    public synchronized void start() throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        workers = Executors.newCachedThreadPool(daemonThreads("recorder-http-" + getHost()));
        http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 50);
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();

        try {
            broadcastSocket = reusableSocket(new InetSocketAddress(DISCOVERY_PORT));
            listen(broadcastSocket);
        } catch (IOException e) {
            System.err.println("recorder " + getHost() + ": no discovery broadcasts (0.0.0.0:" + DISCOVERY_PORT + "): " + e);
        }
        if (!host.isAnyLocalAddress()) {
            try {
                unicastSocket = reusableSocket(new InetSocketAddress(host, DISCOVERY_PORT));
                listen(unicastSocket);
            } catch (IOException e) {
                System.err.println("recorder " + getHost() + ": no discovery on " + getHost() + ":" + DISCOVERY_PORT + ": " + e);
            }
        }
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (workers != null) workers.shutdownNow();
        if (broadcastSocket != null) broadcastSocket.close();
        if (unicastSocket != null) unicastSocket.close();
        http = null;
        workers = null;
        broadcastSocket = null;
        unicastSocket = null;
    }

    /** Starts one recorder on args[0] (default 127.0.0.1) named args[1], and waits until killed. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        String name = args.length > 1 ? args[1] : "Stand-in Recorder";
        Recorder recorder = new Recorder(host, name);
        recorder.setLogRequests(true);
        recorder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(recorder::stop));
        System.out.println("Stand-in recorder \"" + name + "\" (" + recorder.getServerId() + ") at "
                + recorder.baseUrl() + ", discovery on udp " + DISCOVERY_PORT);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- discovery

    private static DatagramSocket reusableSocket(InetSocketAddress at) throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(at);
        return socket;
    }

    private void listen(DatagramSocket socket) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    continue; // closed by stop(), or a transient error
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith(QUERY)) continue;
                if (socket == broadcastSocket && !onOwnSubnet(packet.getAddress())) continue;
                answer(packet.getAddress());
            }
        }, "recorder-udp-" + getHost());
        t.setDaemon(true);
        t.start();
    }

    private void answer(InetAddress to) {
        // A device on a home network answers after some latency; the app opens its reply port only
        // after sending, so an instant answer would arrive before anyone listens.
        try {
            Thread.sleep(ANSWER_DELAY_MS);
        } catch (InterruptedException e) {
            return;
        }
        // Sent from the socket bound to our own address, so the app sees that address as the sender.
        DatagramSocket from = unicastSocket != null ? unicastSocket : broadcastSocket;
        byte[] answer = ANSWER.getBytes(StandardCharsets.US_ASCII);
        try {
            from.send(new DatagramPacket(answer, answer.length, to, REPLY_PORT));
            if (logRequests) System.out.println("udp " + QUERY + " from " + to.getHostAddress() + " -> " + ANSWER);
        } catch (IOException e) {
            System.err.println("recorder " + getHost() + ": discovery answer to " + to.getHostAddress() + " failed: " + e);
        }
    }

    /** Whether the sender is on the subnet of our address (always true when bound to 0.0.0.0). */
    private boolean onOwnSubnet(InetAddress sender) {
        if (host.isAnyLocalAddress()) return true;
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(host);
            if (nif == null) return false;
            for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                if (!ia.getAddress().equals(host)) continue;
                byte[] a = host.getAddress(), b = sender.getAddress();
                if (a.length != b.length) return false;
                for (int bit = 0; bit < ia.getNetworkPrefixLength(); bit++) {
                    int mask = 0x80 >> (bit % 8);
                    if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) return false;
                }
                return true;
            }
        } catch (SocketException ignored) {
        }
        return false;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = sendJson(ex, 500, error("internal_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
        if (logRequests) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private int route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean get = method.equals("GET") || method.equals("HEAD");
        boolean post = method.equals("POST");

        if (get && path.equals("/server/info")) return sendJson(ex, 200, serverInfo(ex));
        if (post && path.equals("/batch")) return batch(ex, body);
        if (post && path.endsWith("/watch") && library.isAiring(path.substring(0, path.length() - 6))) {
            return watch(ex, path.substring(0, path.length() - 6));
        }
        if (get && path.startsWith("/images/")) {
            if (!library.hasImage(path.substring(8))) return sendJson(ex, 404, error("not_found", path));
            return send(ex, 200, "image/png", library.image, 0, library.image.length);
        }
        int hls = path.indexOf("/hls/");
        if (get && hls > 0 && library.isAiring(path.substring(0, hls))) {
            return stream(ex, path.substring(0, hls), path.substring(hls + 5));
        }
        JsonObject object = library.object(path);
        if (object != null) {
            if (method.equals("DELETE")) return sendJson(ex, 405, error("not_supported", "the stand-in keeps its library"));
            return sendJson(ex, 200, object);
        }
        List<String> list = library.list(path);
        if (get && list != null) return sendJson(ex, 200, paths(list));
        return sendJson(ex, 404, error("not_found", method + " " + path));
    }

    private JsonObject serverInfo(HttpExchange ex) {
        JsonObject info = new JsonObject();
        info.addProperty("server_id", serverId);
        info.addProperty("name", name);
        info.addProperty("local_address", ex.getLocalAddress().getAddress().getHostAddress());
        library.server.entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
        return info;
    }

    private int batch(HttpExchange ex, byte[] body) throws IOException {
        JsonElement request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || !request.isJsonArray()) {
            return sendJson(ex, 400, error("invalid_request", "body must be a JSON array of paths"));
        }
        JsonObject result = new JsonObject();
        for (JsonElement e : request.getAsJsonArray()) {
            JsonObject object = e.isJsonPrimitive() ? library.object(e.getAsString()) : null;
            if (object != null) result.add(e.getAsString(), object);
        }
        return sendJson(ex, 200, result);
    }

    private int watch(HttpExchange ex, String airing) throws IOException {
        String token = UUID.randomUUID().toString();
        JsonObject video = new JsonObject();
        video.addProperty("width", library.segmentWidth);
        video.addProperty("height", library.segmentHeight);
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("expires", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        result.addProperty("keepalive", 120);
        result.addProperty("playlist_url", origin(ex) + airing + "/hls/pl.m3u8?token=" + token);
        result.add("video_details", video);
        JsonObject cutlist = library.readyCutlist(airing);
        if (cutlist != null) result.add("cutlist", cutlist);
        return sendJson(ex, 200, result);
    }

    /**
     * HLS for one airing. The playlists name their variant and segments by absolute URLs: the app
     * resolves a name without "//" against "http://HOST" alone (OtaStringFetcher drops port and
     * path; M3U8DataSource prepends that base), which only reaches port 8885 with absolute URLs.
     * Segment N is segment.ts moved on by N segments (Library.segment), so they form one stream.
     */
    private int stream(HttpExchange ex, String airing, String file) throws IOException {
        String base = origin(ex) + airing + "/hls/";
        int count = library.segmentCount(airing);
        String mpegurl = "application/vnd.apple.mpegurl";
        if (file.equals("pl.m3u8")) {
            long bandwidth = (library.segment.length * 8L + library.segmentSeconds - 1) / library.segmentSeconds;
            String master = "#EXTM3U\n#EXT-X-VERSION:3\n"
                    + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + bandwidth
                    + ",RESOLUTION=" + library.segmentWidth + "x" + library.segmentHeight
                    + ",CODECS=\"" + library.segmentCodecs + "\"\n"
                    + base + "media.m3u8\n";
            return sendText(ex, mpegurl, master);
        }
        if (file.equals("media.m3u8")) {
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                    .append("#EXT-X-TARGETDURATION:").append(library.segmentSeconds).append('\n')
                    .append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < count; i++) {
                media.append("#EXTINF:").append(library.segmentSeconds).append(".000,\n")
                        .append(base).append(String.format("%05d.ts", i)).append('\n');
            }
            media.append("#EXT-X-ENDLIST\n");
            return sendText(ex, mpegurl, media.toString());
        }
        Matcher m = SEGMENT.matcher(file);
        if (m.matches() && m.group(1).length() <= 9 && Integer.parseInt(m.group(1)) < count) return segment(ex, Integer.parseInt(m.group(1)));
        return sendJson(ex, 404, error("not_found", airing + "/hls/" + file));
    }

    /** Segment n, whole (200) or one byte range of it (206; 416 if past the end). */
    private int segment(HttpExchange ex, int n) throws IOException {
        byte[] data = library.segment(n);
        int size = data.length;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return send(ex, 200, "video/mp2t", data, 0, size); // no (usable) range: the whole file
        }
        long start, end;
        if (m.group(1).isEmpty()) {                 // bytes=-n: the last n bytes
            start = Math.max(0, size - parse(m.group(2)));
            end = size - 1;
        } else {
            start = parse(m.group(1));
            end = m.group(2).isEmpty() ? size - 1 : Math.min(parse(m.group(2)), size - 1);
        }
        if (start >= size || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            return send(ex, 416, "video/mp2t", data, 0, 0);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        return send(ex, 206, "video/mp2t", data, (int) start, (int) (end - start + 1));
    }

    private static long parse(String digits) {
        return digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    /** http://HOST:PORT the client used (Host header), else the address and port it reached. */
    private static String origin(HttpExchange ex) {
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (hostHeader != null && !hostHeader.isBlank()) return "http://" + hostHeader.trim();
        InetSocketAddress local = ex.getLocalAddress();
        String literal = local.getAddress().getHostAddress();
        if (local.getAddress() instanceof Inet6Address) literal = "[" + literal + "]";
        return "http://" + literal + ":" + local.getPort();
    }

    private static JsonArray paths(List<String> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }

    private static JsonObject error(String code, String details) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("details", details);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error;
    }

    private static int sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        // JsonElement.toString keeps JSON nulls and numbers exactly as written in the data file.
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        return send(ex, status, "application/json; charset=utf-8", body, 0, body.length);
    }

    private static int sendText(HttpExchange ex, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        return send(ex, 200, type, body, 0, body.length);
    }

    private static int send(HttpExchange ex, int status, String type, byte[] data, int offset, int length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, offset, length);
            }
        }
        return status;
    }

    private static ThreadFactory daemonThreads(String prefix) {
        return r -> {
            Thread t = new Thread(r, prefix);
            t.setDaemon(true);
            return t;
        };
    }
}
