/*
 * Tests M3U8DataSource, which joins an HLS playlist's segments into one byte stream read by
 * absolute position through readAt. The segments are local files or HTTP URLs resolved against a
 * base path. Each test writes a.ts (4 bytes), b.ts (6) and c.ts (2) and builds playlists whose
 * entries share one EXTINF duration, so sizes, durations and seek-map offsets can be worked out by
 * hand. AppState.settings is replaced before each test because its demoMode and upgraded flags
 * limit how much of a playlist is kept.
 */
package media.m3u8;

import static org.junit.Assert.assertEquals;

import app.state.AppState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M3U8DataSourceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String base;

    @Before
    public void setUp() throws IOException {
        // A fresh Settings per test keeps flags set by one test from reaching the next; upgraded
        // is true so no length limit applies by default.
        AppState.settings = new AppState.Settings(RuntimeEnvironment.getApplication().getSharedPreferences("TAB-Prefs", 0));
        AppState.settings.upgraded = true;
        File dir = tmp.newFolder("segs");
        base = dir.getPath() + "/";
        write(dir, "a.ts", "AAAA");
        write(dir, "b.ts", "BBBBBB");
        write(dir, "c.ts", "CC");
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes());
    }

    /**
     * Every entry gets the same duration in seconds, written as "#EXTINF:6.0," before its name.
     */
    private static String playlist(int seconds, String... names) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (String name : names) {
            text.append("#EXTINF:").append(seconds).append(".0,\n").append(name).append('\n');
        }
        return text.toString();
    }

    /**
     * The string is built from the count readAt returns, which can be smaller than size.
     */
    private static String read(M3U8DataSource source, long pos, int size) throws IOException {
        byte[] buf = new byte[size];
        return new String(buf, 0, source.readAt(pos, buf, 0, size));
    }

    @Test
    public void localSegmentsReadAsOneSeekableStream() throws IOException {
        M3U8DataSource source = new M3U8DataSource(base, playlist(6, "a.ts", "b.ts", "c.ts"), null);

        // The size is 4 + 6 + 2 = 12 bytes, and the duration is 3 × 6 s = 18,000,000 µs.
        assertEquals(12, source.getSize());
        assertEquals(18000000, source.getDuration());
        // Position 5 is byte 1 of b.ts, so only its remaining 5 bytes come back, not the 2 bytes
        // of c.ts after them.
        assertEquals("BBBBB", read(source, 5, 20)); // a read stops at its segment's end
        assertEquals("AA", read(source, 2, 20)); // seeking back
        assertEquals("C", read(source, 11, 20));
        // Position 12 is the end of the stream, where readAt returns -1.
        assertEquals(-1, source.readAt(12, new byte[1], 0, 1));
        // The segments start at 0, 6000 and 12000 ms, at byte offsets 0, 4 and 4 + 6 = 10.
        assertEquals("0,0\n6000,4\n12000,10", source.describeSegments()); // "ms,offset" lines
    }

    @Test
    public void demoAndUnpaidPlaylistsStopAtTheirLimits() throws IOException {
        AppState.settings.demoMode = true; // three minutes, even when upgraded
        M3U8DataSource demo = new M3U8DataSource(base, playlist(60, "a.ts", "b.ts", "c.ts", "a.ts"), null);
        // Four 60 s segments make 240 s, and demo mode caps them at 180 s (180,000,000 µs),
        // keeping a, b and c: 4 + 6 + 2 = 12 bytes.
        assertEquals(180000000, demo.getDuration());
        assertEquals(12, demo.getSize());

        String long4 = playlist(600, "a.ts", "b.ts", "c.ts", "a.ts");
        AppState.settings.demoMode = false;
        // With 600 s segments, twenty minutes keeps two of them (4 + 6 = 10 bytes), while upgraded
        // keeps all four (4 + 6 + 2 + 4 = 16).
        AppState.settings.upgraded = false; // twenty minutes
        assertEquals(10, new M3U8DataSource(base, long4, null).getSize());
        AppState.settings.upgraded = true;
        assertEquals(16, new M3U8DataSource(base, long4, null).getSize());
    }

    @Test
    public void segmentsAQuarterOrMoreInsideACutAreDropped() throws IOException {
        // The 5-8 s cut covers 1/6 of a.ts (kept) and 1/3 of b.ts (dropped); c.ts is checked at
        // its place on the original timeline, 12-18 s, so it is kept.
        M3U8DataSource source = new M3U8DataSource(base, playlist(6, "a.ts", "b.ts", "c.ts"),
                "{'nc':1,'cuts':[{'ts':5,'te':8}]}");

        // a.ts (4) and c.ts (2) remain, so c.ts now starts at offset 4, and 2 bytes read there
        // give "CC".
        assertEquals(6, source.getSize());
        assertEquals("0,0\n6000,4", source.describeSegments());
        assertEquals("CC", read(source, 4, 2));
        // A count below the cuts listed still takes each of them; 13-18 s covers 5/6 of c.ts.
        assertEquals(4, new M3U8DataSource(base, playlist(6, "a.ts", "b.ts", "c.ts"),
                "{'nc':1,'cuts':[{'ts':5,'te':8},{'ts':13,'te':18}]}").getSize());
    }

    @Test
    public void remoteSegmentsSentWithoutALengthAreMeasured() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is answered with the segment file of the same name from the segs
            // folder.
            byte[] body = Files.readAllBytes(new File(base + exchange.getRequestURI().getPath().substring(1)).toPath());
            exchange.sendResponseHeaders(200, 0); // chunked, with no Content-Length
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            M3U8DataSource source = new M3U8DataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    playlist(6, "a.ts", "b.ts"), null);
            // The 4 + 6 bytes are counted by reading the bodies, since no length is sent.
            assertEquals(10, source.getSize());
            assertEquals("BBBBBB", read(source, 4, 20));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void segmentsOutsideThePlaylistFolderAreLeftOut() throws IOException {
        write(tmp.getRoot(), "out.ts", "XXXXXXXX");
        write(tmp.newFolder("segs2"), "x.ts", "YYYYYYYY"); // a sibling whose name starts the same

        // Both "../" entries resolve outside segs, including the segs2 sibling, so only a.ts and
        // c.ts remain: 4 + 2 = 6 bytes.
        M3U8DataSource source = new M3U8DataSource(base, playlist(6, "../out.ts", "a.ts", "../segs2/x.ts", "c.ts"), null);

        assertEquals(6, source.getSize());
        // a.ts fills bytes 0 to 3 and c.ts bytes 4 and 5.
        assertEquals("AAAACC", read(source, 0, 4) + read(source, 4, 2));
    }

    @Test
    public void aSegmentReadsAgainAfterAsManyReadsAsItHasBytes() throws IOException {
        M3U8DataSource source = new M3U8DataSource(base, playlist(6, "b.ts"), null);
        // The second pass starts again at position 0 after the first has read b.ts to its end, and
        // must return the same six bytes.
        for (int pass = 0; pass < 2; pass++) {
            StringBuilder text = new StringBuilder();
            for (int pos = 0; pos < 6; pos++) {
                text.append(read(source, pos, 1));
            }
            assertEquals("BBBBBB", text.toString());
        }
    }

    @Test
    public void aFirstSegmentWithNoDurationKeepsItsOwnSeekMapLine() throws IOException {
        // The first entry's EXTINF has no trailing comma, and substring(8) drops the second
        // playlist's "#EXTM3U\n" header; b.ts still gets its own seek-map line, both lines at 0 ms
        // with offsets 0 and 4.
        String list = "#EXTM3U\n#EXTINF:6.0\na.ts\n" + playlist(6, "b.ts").substring(8);
        assertEquals("0,0\n0,4", new M3U8DataSource(base, list, null).describeSegments());
    }
}
