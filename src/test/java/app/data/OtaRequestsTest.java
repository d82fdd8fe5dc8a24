/*
 * Runs OtaBatchFetcher, OtaCache and JsonPostRequest against a local HTTP server on port 8885. The
 * server records each request as its path and body, and answers from the fields contentType, reply
 * and status. Each test sets those fields, then starts fetchers or posts through the Volley queue
 * installed in AppState. It then pumps the main looper until the callbacks have added enough
 * entries to results. Cache keys join server id, cache key and object id with colons, as the puts
 * and gets show.
 */
package app.data;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import androidx.collection.LruCache;
import app.state.AppState;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenvidex.tablogo.entity.Server;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** OtaBatchFetcher, its OtaCache and JsonPostRequest; /batch answers each id asked with {"v":"new ID"}. */
@RunWith(RobolectricTestRunner.class)
public class OtaRequestsTest {

    /**
     * Bound in setUp and stopped in tearDown; post's URL repeats port 8885, so both must change
     * together.
     */
    private HttpServer recorder;
    private RequestQueue queue;
    /**
     * The server's handler thread reads these three while the test thread writes them, hence
     * volatile; tests that leave them alone get status 200 and a plain JSON content type.
     */
    private volatile String contentType = "application/json";
    private volatile byte[] reply;
    private volatile int status = 200;
    /**
     * Copy-on-write because the handler thread appends while the test thread reads and asserts on
     * the list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The assertions on OtaCache.get, such as the null for an id never fetched, rely on the
        // cache holding nothing from an earlier test; creating an OtaCache here is what the tests
        // count on for that.
        new OtaCache();
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 8885), 0);
        recorder.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + body);
            // /batch echoes its ids: the body ["B","C"] has each quoted id rewritten to
            // "B":{"v":"new B"} and its brackets turned to braces, giving {"B":{"v":"new
            // B"},"C":{"v":"new C"}}; other paths get the preset reply.
            byte[] out = !path.equals("/batch") ? reply
                    : body.replaceAll("\"(\\w+)\"", "\"$1\":{\"v\":\"new $1\"}").replace('[', '{').replace(']', '}').getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is the byte count of out, so a reply in a multi-byte charset is sent
            // whole.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        recorder.start();
        // The fetchers take their queue from AppState, so this queue must be installed there
        // before any fetch starts.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        AppState.getInstance().requestQueue = queue;
    }

    @After
    public void tearDown() {
        queue.stop();
        recorder.stop(0);
    }

    private void fetch(String serverId, String cacheKey, boolean useCache, String... ids) {
        Server server = new Server();
        server.setCurrent_address("127.0.0.1");
        server.setServer_id(serverId);
        server.setCache_key(cacheKey);
        // The constructor alone starts the fetch; cached answers reach the callback before it
        // returns, as the first test asserts right after calling.
        new OtaBatchFetcher(server, new JSONArray(Arrays.asList(ids)), (id, json) -> results.add(id + json), useCache);
    }

    private void awaitResults(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, each running posted main-thread work; the
        // exact count is then asserted, so surplus callbacks fail too.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(count, results.size());
    }

    private Object post(JSONArray body) throws InterruptedException {
        results.clear();
        // Both the success and the error listener add to results, so its one entry is either the
        // decoded object or the VolleyError.
        queue.add(new JsonPostRequest(Request.Method.POST, "http://127.0.0.1:8885/json", body, results::add, results::add));
        awaitResults(1);
        return results.get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cachedEntriesComeAtOnceAndAreFetchedAgainOnlyWhenOlderThanFiveMinutes() throws Exception {
        OtaCache.put("s1:k1:A", "{'v':'old A'}");
        OtaCache.put("s1:k1:B", "{'v':'old B'}");
        // timeCache is private, so reflection back-dates the entries: A is 299 s old, just under
        // five minutes, and B is 301 s old, just over.
        Field times = OtaCache.class.getDeclaredField("timeCache");
        times.setAccessible(true);
        LruCache<String, Long> timeCache = (LruCache<String, Long>) times.get(null);
        timeCache.put("s1:k1:A", System.currentTimeMillis() - 299000);
        timeCache.put("s1:k1:B", System.currentTimeMillis() - 301000);

        fetch("s1", "k1", true, "A", "B", "C");
        // Both cached entries come back at once, in the stored order and as JSON with double
        // quotes; C is not cached.
        assertEquals(Arrays.asList("A{\"v\":\"old A\"}", "B{\"v\":\"old B\"}"), results);

        awaitResults(4);
        // Only the stale B and the uncached C go out, together in one /batch request; the fresh A
        // is not asked for again.
        assertEquals(Arrays.asList("/batch [\"B\",\"C\"]"), requests);
        assertEquals(Arrays.asList("B{\"v\":\"new B\"}", "C{\"v\":\"new C\"}"), results.subList(2, 4));
        assertEquals("{\"v\":\"new C\"}", OtaCache.get("s1:k1:C"));
        assertEquals("{\"v\":\"new B\"}", OtaCache.get("s1:k1:B")); // a refetched key takes its new value and time
        assertTrue(OtaCache.getAgeMillis("s1:k1:B") < 300000);
    }

    @Test
    public void cachedEntriesBelongToTheirServerAndCacheKey() throws InterruptedException {
        OtaCache.put("s1:k1:A", "{'v':'old A'}");

        // The same id under another cache key, then under another server, misses the s1:k1 entry,
        // so each fetch makes its own request.
        fetch("s1", "k2", true, "A");
        fetch("s2", "k1", true, "A");
        awaitResults(2);

        assertEquals(Arrays.asList("/batch [\"A\"]", "/batch [\"A\"]"), requests);
        assertEquals("{\"v\":\"new A\"}", OtaCache.get("s1:k2:A"));
        assertEquals("{\"v\":\"new A\"}", OtaCache.get("s2:k1:A"));
    }

    @Test
    public void withoutTheCacheEveryIdIsFetchedAndNothingIsStored() throws InterruptedException {
        OtaCache.put("s1:k1:A", "{'v':'old A'}");

        // With useCache false nothing is delivered at once, both ids go in one request, and the
        // new answer for D is not stored.
        fetch("s1", "k1", false, "A", "D");
        assertTrue(results.isEmpty());
        awaitResults(2);

        assertEquals(Arrays.asList("/batch [\"A\",\"D\"]"), requests);
        assertNull(OtaCache.get("s1:k1:D"));
    }

    @Test
    public void eachFetcherGivesUpOnARefusedRequestWithoutRetrying() throws InterruptedException {
        status = 403; // Volley hands a refusal to the retry policy, as it does a timeout
        reply = "{}".getBytes(UTF_8);
        List<Request<?>> finished = new CopyOnWriteArrayList<>();
        // A refused request never reaches a success callback, so completion is counted from the
        // queue's finished events instead.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                finished.add(request);
        });
        fetch("s1", "k1", false, "A");
        Server server = new Server();
        server.setCurrent_address("127.0.0.1");
        new OtaJsonFetcher(server, "/json", null, null, (json, show, recording) -> results.add(json));
        // Three finished requests matched by exactly three hits on the server show that none of
        // the fetchers retried.
        new OtaStringFetcher(null, "http://127.0.0.1:8885/text", null, null, null, (url, text, show, recording, data) -> results.add(text));
        for (int i = 0; i < 1000 && finished.size() < 3; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(3, finished.size());
        assertEquals(3, requests.size());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aJsonPostIsDecodedInTheCharsetOfItsHeadersElseUtf8() throws Exception {
        String json = "{\"name\":\"\u00e9t\u00e9\"}";
        // In ISO-8859-1 each é is one byte that is not valid UTF-8 by itself, so reading the name
        // back intact shows the header's charset was used.
        contentType = "application/json; charset=ISO-8859-1";
        reply = json.getBytes(ISO_8859_1);
        assertEquals("\u00e9t\u00e9", ((JSONObject) post(new JSONArray("[1,2]"))).getString("name"));
        // The JSONArray body is sent in its compact form.
        assertEquals("/json [1,2]", requests.get(0));

        contentType = "application/json";
        reply = json.getBytes(UTF_8);
        // With no charset in the header, the same text sent as UTF-8 still decodes correctly.
        assertEquals("\u00e9t\u00e9", ((JSONObject) post(null)).getString("name"));
    }

    @Test
    public void aJsonPostAnsweredWithAnythingButAnObjectIsAParseError() throws InterruptedException {
        reply = "[1]".getBytes(UTF_8);
        // An array reply reaches the error listener as a ParseError, not the success listener.
        assertTrue(post(null) instanceof ParseError);
    }
}
