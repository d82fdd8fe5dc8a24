/*
 * Tests transcoding downloads three ways: through Mp4Transcoder directly, through TranscodeService
 * started with an intent, and through the app's screens with a fake recorder. Each transcode first
 * needs media() to install the fake track, decoder and encoder, and settings() or stored
 * preferences to pick method, resolution, quality and folder. The encoder's configured formats go
 * into the static encoded list, so tests read the chosen size and bit rate there. The CodecImages
 * shadow presents codec buffers as planar Images. Shadow registries, AppState fields and encoded
 * are shared static state, which media() and settings() reset.
 */
package mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;


import app.recordings.DownloadTest;
import app.state.AppState;

import com.fenvidex.tablogo.App;
import com.fenvidex.tablogo.Lan;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;
import com.fenvidex.tablogo.androidtranscoder.engine.InvalidOutputFormatException;
import com.fenvidex.tablogo.androidtranscoder.format.OutputFormatUnavailableException;
import com.fenvidex.tablogo.service.TranscodeService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import recorder.Library;
import recorder.Recorder;
import space.SpaceEstimate;
import space.SpaceEstimator;
import storage.FolderDocumentsProvider;

/**
 * Downloading by transcode. Robolectric's MediaExtractor, MediaCodec and MediaMuxer stand in
 * for the device's: the test registers the stream's video track (frame n is one decoder buffer of
 * bytes n), a decoder that makes each a grey frame (Y n, U 64, V 192) and an H.264 encoder that
 * writes each frame's first Y, U and last V byte, so the file shows what reached the encoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranscodeTest.CodecImages.class, qualifiers = "w411dp-h2000dp")
public class TranscodeTest {

    /**
     * Robolectric's application context, shared by every helper for preferences, cache and files
     * folders and system services.
     */
    static final Context context = RuntimeEnvironment.getApplication();
    /** The formats the encoder was configured with. */
    public static final List<MediaFormat> encoded = new ArrayList<>();

    /** A track of frames width x height; an encoder up to 1920 x maxHeight that refuses or not. */
    public static void media(int width, int height, int frames, int maxHeight, boolean refuse) {
        // Clears earlier tracks, codecs and recorded formats, so a second call in one test
        // replaces the setup rather than adding to it.
        ShadowMediaExtractor.reset();
        ShadowMediaCodecList.reset();
        encoded.clear();
        // Frame n (from 1) is 100 bytes of value n, one decoder input buffer each; 3 frames give
        // 300 bytes of 1, 2 and 3.
        byte[] samples = new byte[frames * 100];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (i / 100 + 1);
        // ShadowMediaExtractor keys every MediaDataSource (here M3U8DataSource) by this name.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), MediaFormat.createVideoFormat("video/avc", width, height), samples);
        int pixels = width * height;
        // The decoder takes 100-byte inputs and emits width x height x 3/2 bytes, a YUV 4:2:0
        // frame; for 1280 x 720 that is 921,600 Y bytes, then 230,400 U and 230,400 V.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100, pixels * 3 / 2, (in, out) -> {
            // get(0) is absolute and does not consume input, so i alone bounds the loop; an empty
            // input buffer writes nothing.
            for (int i = 0; in.hasRemaining() && i < pixels * 3 / 2; i++)
                out.put(i < pixels ? in.get(0) : i < pixels * 5 / 4 ? 64 : (byte) 192);
        }));
        // The encoder advertises AVC High profile at level 5.2, up to 1920 x maxHeight, taking
        // flexible YUV 4:2:0 input; a maxHeight below the wanted height leaves no encoder able to
        // make it.
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setProfileLevels(new CodecProfileLevel[] {level})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, maxHeight))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // Input buffers are sized for the source frame, and each encoded frame is 3 bytes.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(pixels * 3 / 2, 3, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // For a 4:2:0 frame of p pixels the limit is 1.5p, so limit / 6 * 4 is p, the
                // first U byte; at 640 x 360, 345,600 / 6 * 4 = 230,400. The last byte is the last
                // V.
                if (in.hasRemaining())
                    out.put(in.get(0)).put(in.get(in.limit() / 6 * 4)).put(in.get(in.limit() - 1));
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Throwing here makes configure fail, which the refusal test expects reported as
                // InvalidOutputFormatException.
                if (refuse)
                    throw new IllegalArgumentException("unsupported");
                encoded.add(format);
            }
        }));
    }

    /** The settings of a transcode download at resolution and quality into folder. */
    public static void settings(int resolution, int quality, File folder) {
        // Settings are rebuilt from the stored preferences and then overridden, so values left by
        // an earlier call or test don't carry over.
        AppState.settings = new AppState.Settings(context.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE));
        AppState.settings.load();
        // Method 1 chooses the transcode download.
        AppState.settings.methodIndex = 1;
        AppState.settings.resolutionIndex = resolution;
        AppState.settings.qualityIndex = quality;
        AppState.settings.path = folder.getPath();
        // A fresh library, so entries from earlier downloads don't satisfy or spoil the checks.
        AppState.library = new AppState.MediaLibrary(context.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE), context);
        AppState.cancelRequested = false;
        folder.mkdirs();
    }

    /** A media playlist of 10-second local segments: its base and its text. */
    static String[] playlist() throws Exception {
        // The frames come from the track media() registers, so the segment is just one zero-filled
        // 188-byte packet.
        File segments = new File(context.getCacheDir(), "segments");
        segments.mkdirs();
        Files.write(new File(segments, "seg.ts").toPath(), new byte[188]);
        // Thirty 10-second entries make 300 seconds, the duration also passed as EXTRA_DURATION
        // and to the size estimates.
        return new String[] {segments.getPath() + "/", "#EXTM3U\n" + "#EXTINF:10.0,\nseg.ts\n".repeat(30)};
    }

    /** Runs one Mp4Transcoder job as file out.mp4 in folder: the height it reports, or its exception. */
    public static Object transcode(File folder, long sizeEstimate) throws Exception {
        String[] playlist = playlist();
        // Each callback stores its outcome here; the first non-null value ends the wait, giving an
        // Integer height, the exception, or "canceled".
        Object[] result = new Object[1];
        Mp4Transcoder.getInstance().start(playlist[0], playlist[1], folder.getPath(), "out.mp4", context, null, sizeEstimate, new Mp4Transcoder.Callback() {
            public void onStart() {
            }

            public void onProgress(double percomplete) {
            }

            public void onComplete(int remaining, int height, Uri destination) {
                result[0] = height;
            }

            public void onFailed(Exception ex, int remaining) {
                result[0] = ex;
            }

            public void onCanceled(int remaining) {
                result[0] = "canceled";
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    static void waitFor(App.Condition condition) throws InterruptedException {
        // Fails the test if the condition is still unmet after 30 seconds.
        assertTrue(App.waitFor(condition, 30000));
    }

    /** Starts TranscodeService with the extras AiringsFragment sends for Harbor Lights s2e1; returns its UPDATE_AIRING broadcasts. */
    static List<Intent> download(File folder) throws Exception {
        List<Intent> updates = DownloadTest.updates();
        String[] playlist = playlist();
        // The service is given the playlist as a file path, so its text is written to a temporary
        // file first.
        File m3u = File.createTempFile("ota", "mmm", context.getCacheDir());
        Files.write(m3u.toPath(), playlist[1].getBytes());
        // The stub recorder's library supplies the JSON for show 1001 and episode 2004, the entry
        // the failure test expects absent afterwards.
        Library library = Library.load();
        Intent intent = new Intent(context, TranscodeService.class).setAction("START")
                .putExtra(TranscodeService.EXTRA_OUTPUT_PATH, folder.getPath())
                .putExtra(TranscodeService.EXTRA_BASE_URL, playlist[0])
                .putExtra(TranscodeService.EXTRA_M3U8_FILE, m3u.getPath())
                .putExtra(TranscodeService.EXTRA_DURATION, 300)
                .putExtra(TranscodeService.EXTRA_TABLO_SIZE, 40000000L)
                .putExtra(TranscodeService.EXTRA_RECORDED_ITEM, library.object("/recordings/series/1001").toString())
                .putExtra(TranscodeService.EXTRA_AIRING_ITEM, library.object("/recordings/series/episodes/2004").toString());
        // startCommand delivers the START intent with flags 0 and start id 1; the download runs on
        // while waitFor polls the broadcasts.
        Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
        waitFor(() -> ended(updates));
        return updates;
    }

    static boolean ended(List<Intent> updates) {
        // A MESSAGE_COMPLETE update is sent whether the download succeeds or fails, so callers
        // then read EXTRA_SUCCESS on the last update.
        return updates.stream().anyMatch(u -> TranscodeService.MESSAGE_COMPLETE.equals(u.getStringExtra(TranscodeService.EXTRA_MESSAGE)));
    }

    static String notificationTitle() {
        // The notification the service leaves under this id when a download ends.
        Notification done = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6766788);
        return done.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Runs the app until met, handing the services it starts to TranscodeService as the system would. */
    static void run(App.Condition condition) throws Exception {
        assertTrue(DownloadTest.waitFor(condition, 30000));
    }

    static String sizeOnDevice(View row) {
        return ((TextView) row.findViewById(R.id.tvSizeOnDevice)).getText().toString();
    }

    static View open(TopActivity activity, String show, String text) throws Exception {
        // The airings list loads only after the show row is clicked, so the airing row is waited
        // for separately.
        run(() -> App.row(activity, R.id.recordings_recycler_view, show) != null);
        App.row(activity, R.id.recordings_recycler_view, show).performClick();
        run(() -> App.row(activity, R.id.airings_recycler_view, text) != null);
        return App.row(activity, R.id.airings_recycler_view, text);
    }

    /** With transcode chosen, a 5.1 airing refuses; the 720p movie is re-encoded at 360p into the picked folder and listed as SD 360. */
    @Test
    public void downloadsByTranscodeIntoPickedFolder() throws Exception {
        // Output goes to a tree URI served by FolderDocumentsProvider, backed by the "picked"
        // folder, instead of a plain path.
        FolderDocumentsProvider.folder = new File(context.getFilesDir(), "picked");
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        // Method 1 is transcode; with resolution index 0 the 720p source is encoded at 360 lines.
        context.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE).edit().putString("sPath", FolderDocumentsProvider.treeUri().toString())
                .putInt("iMethodIndex", 1).putInt("iQualityIndex", 2).putInt("iResolutionIndex", 0).commit();
        // Three frames give the 9-byte file checked below.
        media(1280, 720, 3, 1080, false);
        List<Intent> updates = DownloadTest.updates();
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        try {
            TopActivity activity = App.start(null).get();
            View surround = open(activity, "City Cup Soccer", "");
            // The City Cup Soccer airing row shows the refusal instead of a size, and its download
            // icon is hidden.
            assertEquals("SpaceSaver does not support 5.1 downloads", sizeOnDevice(surround));
            assertFalse(surround.findViewById(R.id.ivDownload).isShown());
            activity.onBackPressed();

            open(activity, "The Long Crossing", "HD 720").findViewById(R.id.ivDownload).performClick();
            run(() -> ended(updates));

            assertTrue(updates.get(updates.size() - 1).getBooleanExtra(TranscodeService.EXTRA_SUCCESS, false));
            File[] files = FolderDocumentsProvider.folder.listFiles();
            // Each frame n reaches the file as Y n, U 64, V 192; files[0] assumes the download is
            // the folder's only file.
            assertArrayEquals(new byte[] {1, 64, (byte) 192, 2, 64, (byte) 192, 3, 64, (byte) 192}, Files.readAllBytes(files[0].toPath()));
            // 640 x 360 keeps the source's 16:9 shape at 360 lines.
            assertEquals(640, encoded.get(0).getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(360, encoded.get(0).getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(360, AppState.library.getHeight("movie", "1002", "2101"));
            assertEquals(files[0].length(), AppState.library.getFileSize("movie", "1002", "2101"));
            assertEquals("Demo downloaded", notificationTitle());

            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_disconnect, 0);
            // After disconnecting, the row is labeled by the downloaded height, SD 360, and the
            // 9-byte file shows as 0.00 GB.
            assertEquals("Size on Device: 0.00 GB", sizeOnDevice(open(activity, "The Long Crossing", "SD 360")));
        } finally {
            // Stops the fake recorder even when an assertion fails, so later tests can start their
            // own.
            recorder.stop();
        }
    }

    /** The resolution index sets the height, never above the source's; the size estimate, capped by the recording's size, bounds the bitrate. */
    @Test
    public void resolutionAndSizeEstimateSetTheEncoding() throws Exception {
        File folder = new File(context.getFilesDir(), "downloads");
        settings(3, 3, folder);
        media(1280, 720, 2, 1080, false);
        // Resolution index 3 yields the source's 720, since the height is not raised above the
        // source; with a zero estimate the bit rate is 8,000,000.
        assertEquals(720, transcode(folder, 0));
        assertEquals(8000000, encoded.get(0).getInteger(MediaFormat.KEY_BIT_RATE));

        settings(1, 2, folder);
        media(1280, 720, 2, 1080, false);
        // Index 1 gives 540 lines, and 1280 x 540 / 720 gives the width of 960.
        assertEquals(540, transcode(folder, SpaceEstimate.estimate(2, 1, 2, 300, 3000000)));
        assertEquals(960, encoded.get(0).getInteger(MediaFormat.KEY_WIDTH));
        // 80,000 bits per second is 3,000,000 bytes x 8 over the 300-second playlist, the
        // recording size capping the estimate.
        assertEquals(80000, encoded.get(0).getInteger(MediaFormat.KEY_BIT_RATE));

        // 1,436,400,000 bytes over 3,600 seconds is 399,000 bytes per second.
        assertEquals(1436400000L, SpaceEstimator.estimateSize(2, 2, 3600));
        // With a zero recording size nothing caps the estimate: 1,892,000 / 8 = 236,500 per
        // second, times 300 = 70,950,000.
        assertEquals((1700000 + 192000) / 8 * 300, SpaceEstimate.estimate(2, 1, 2, 300, 0));
    }

    /** An output format the encoder refuses or can't make fails the download: notice, broadcast, no file, no entry. */
    @Test
    public void refusedOrUnavailableOutputFormatFailsTheDownload() throws Exception {
        File folder = new File(context.getFilesDir(), "downloads");
        settings(1, 1, folder);
        media(1280, 720, 2, 1080, true);
        // The encoder throws from configure, and the transcoder reports it as an invalid output
        // format.
        assertTrue(transcode(folder, 0) instanceof InvalidOutputFormatException);
        // An encoder capped at 480 lines can't make the 540 lines that resolution index 1 asks
        // for.
        media(1280, 720, 2, 480, false);
        assertTrue(transcode(folder, 0) instanceof OutputFormatUnavailableException);
        assertFalse(new File(folder, "out.mp4").exists());

        // The service download uses the 480-line encoder still registered, so it fails as well.
        List<Intent> updates = download(folder);

        assertFalse(updates.get(updates.size() - 1).getBooleanExtra(TranscodeService.EXTRA_SUCCESS, true));
        assertEquals("Download Failed", notificationTitle());
        assertFalse(new File(folder, "Harbor_Lights_s2e1-New_Season.mp4").exists());
        assertNull(AppState.library.getFilename("series", "1001", "2004"));
    }

    /** The codecs' buffers as planar YUV 4:2:0 Images of their configured size, as a device's flexible-format codecs give them. */
    @Implements(MediaCodec.class)
    public static class CodecImages extends ShadowMediaCodec {
        @Implementation
        protected Image getImage(boolean input, int index) {
            // Input images use the input format's size and output images the output format's, so
            // decoder outputs and encoder inputs each get their configured size.
            MediaFormat format = input ? getInputFormat() : getOutputFormat();
            return new Planar(getBuffer(input, index), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        }
    }

    /**
     * A planar I420 view of one codec buffer: full Y, then quarter-size U and V, each with pixel
     * stride 1.
     */
    static class Planar extends Image {
        final int width;
        final int height;
        final Plane[] planes;

        Planar(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int pixels = width * height;
            // For 640 x 360 the planes start at 0, 230,400 and 288,000, with lengths 230,400,
            // 57,600 and 57,600 and row strides 640, 320 and 320.
            planes = new Plane[] {plane(buffer, 0, pixels, width), plane(buffer, pixels, pixels / 4, width / 2), plane(buffer, pixels * 5 / 4, pixels / 4, width / 2)};
            // Image's accessors check this flag, so the image is marked valid at once.
            mIsImageValid = true;
        }

        static Plane plane(ByteBuffer buffer, int offset, int length, int rowStride) {
            // duplicate keeps the codec buffer's own position and limit untouched; clear restores
            // the full limit before positioning; slice makes index 0 the plane's first byte.
            ByteBuffer slice = buffer.duplicate().clear().position(offset).limit(offset + length).slice();
            return new Plane() {
                public int getRowStride() {
                    return rowStride;
                }

                public int getPixelStride() {
                    return 1;
                }

                public ByteBuffer getBuffer() {
                    return slice;
                }
            };
        }

        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public long getTimestamp() {
            return 0;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Nothing to release: the buffer stays owned by the codec shadow.
         */
        public void close() {
        }
    }
}
