/*
 * Opens TSWatchFullscreenActivity directly on a local copy of a recording built by intent(). It
 * checks the player's rules: the resume prompt's wording and threshold, cut markers drawn to
 * scale, the skip button's seeks, tolerance of inconsistent cut lists, one retry on an unplayable
 * file, the seek map from MimeExtractorsFactory, and the choice between the internal and an
 * external player by audio type. Tests that call intent() run App.start first, because intent()
 * writes to AppState.longPrefs, which the start creates.
 */
package com.fenvidex.tablogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recordings.SettingsFragment;
import app.state.AppState;

import com.fenvidex.tablogo.service.TranscodeService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.SeekPoint;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.MimeExtractorsFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import recorder.Library;
import recorder.Recorder;
import storage.FolderDocumentsProvider;

/** The rules the player rests on: resume text, cut markers and skips, the seek map, the external player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class WatchRulesTest {

    /** The player on a downloaded Low Tide (240 s on the recorder) with a saved position and cut list. */
    private static TSWatchFullscreenActivity watch(long saved, String cuts) throws Exception {
        // setup() takes the activity through create, start and resume, so the views and player
        // exist when it returns.
        return Robolectric.buildActivity(TSWatchFullscreenActivity.class, intent(saved, cuts)).setup().get();
    }

    private static Intent intent(long saved, String cuts) throws Exception {
        // Each call uses the same copy.ts, and WatchTest.copies(copy) provides the seek-map extra
        // for it.
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.ts");
        Library library = Library.load();
        // The saved position is stored under the same key that goes out as "videoid", so the
        // player finds it there.
        AppState.longPrefs.putLong("rec-1001-air-2002", saved);
        return new Intent(RuntimeEnvironment.getApplication(), TSWatchFullscreenActivity.class)
                .putExtra("link", copy.getPath())
                .putExtra("videoid", "rec-1001-air-2002")
                .putExtra(TranscodeService.EXTRA_RECORDED_ITEM, library.object("/recordings/series/1001").toString())
                .putExtra(TranscodeService.EXTRA_AIRING_ITEM, library.object("/recordings/series/episodes/2002").toString())
                .putExtra(TranscodeService.EXTRA_SEEK_MAP, WatchTest.copies(copy))
                .putExtra(TranscodeService.EXTRA_CUT_LIST, cuts);
    }

    @Test
    public void resumeIsOfferedPastFiveSecondsWithHoursAndMinutes() throws Exception {
        WatchTest.decoders();
        App.start(null);
        // Each case pairs a saved position in ms with the prompt's suffix: 5,400,000 ms is 90 min,
        // giving " at 1h 30m?"; 7,200,000 is exactly 2 h, with no minutes; 600,000 is 10 min, with
        // no hours; 45,000 is under a minute, giving just "?".
        String[][] cases = {{"5400000", " at 1h 30m?"}, {"7200000", " at 2h?"}, {"600000", " at 10m?"}, {"45000", "?"}};
        for (String[] c : cases) {
            TSWatchFullscreenActivity watch = watch(Long.parseLong(c[0]), null);
            assertEquals(View.VISIBLE, watch.findViewById(R.id.llResumeDialog).getVisibility());
            assertEquals("Resume video from most recent position" + c[1],
                    ((TextView) watch.findViewById(R.id.tvResumeFrom)).getText().toString());
            // While the prompt shows, playback waits; no cut list is passed here, and the skip
            // button is gone.
            assertFalse(WatchTest.player(watch).getPlayWhenReady());
            assertEquals(View.GONE, watch.findViewById(R.id.ibComSkip).getVisibility());
        }
        TSWatchFullscreenActivity watch = watch(45000, null);
        // Play from start removes the saved position from "TAB-WatchProgress" and starts playback
        // at once.
        watch.findViewById(R.id.pbPlayFromStart).performClick();
        assertFalse(watch.getSharedPreferences("TAB-WatchProgress", 0).contains("rec-1001-air-2002"));
        assertTrue(WatchTest.player(watch).getPlayWhenReady());
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.llResumeDialog).getVisibility());

        // 5000 ms is not past five seconds, so no prompt appears and playback starts straight
        // away.
        watch = watch(5000, null);
        assertEquals(View.INVISIBLE, watch.findViewById(R.id.llResumeDialog).getVisibility());
        assertTrue(WatchTest.player(watch).getPlayWhenReady());
    }

    /** Markers: each cut spans start to end across the bar's width scaled by the duration; skip dims them. */
    @Test
    public void cutsAreDrawnToScaleAndSkippedToTheirEnd() throws Exception {
        WatchTest.decoders();
        App.start(null);
        // Two cuts in seconds, 2.0 to 4.5 and 6 to 8, with "nc" giving their count.
        TSWatchFullscreenActivity watch = watch(45000, "{\"nc\":2,\"cuts\":[{\"ts\":2.0,\"te\":4.5},{\"ts\":6,\"te\":8}]}");
        List<float[]> rects = new ArrayList<>();
        // This Canvas only records each drawRect's edges and the paint's alpha, so the markers can
        // be checked without pixels.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(new float[] {left, top, right, bottom, paint.getAlpha()});
            }
        };
        Drawable markers = ((ImageView) watch.findViewById(R.id.ivCutPoints)).getDrawable();
        // The bar is 1200 px wide over a 240 s duration, so 5 px per second: 2 s maps to 10, 4.5 s
        // to 22.5, 6 s to 30 and 8 s to 40.
        markers.setBounds(0, 0, 1200, 8);
        markers.draw(canvas);
        assertEquals(2, rects.size());
        assertTrue(java.util.Arrays.equals(new float[] {10, 0, 22.5f, 8, 255}, rects.get(0)));
        assertTrue(java.util.Arrays.equals(new float[] {30, 0, 40, 8, 255}, rects.get(1)));

        Player player = WatchTest.player(watch);
        // The seeks below are read back from the player, so it must reach READY first.
        assertTrue(App.waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 30000));
        View skip = watch.findViewById(R.id.ibComSkip);
        // Per the test's own comment and the loop below, this click leaves skipping off and the
        // redrawn markers dim to alpha 80; rects index 2 is the first rectangle of that second
        // draw.
        skip.performClick();
        markers.draw(canvas);
        assertEquals(80, rects.get(2)[4], 0);

        // Switching skipping on inside a cut (ends included) seeks just past its end; outside, nothing moves.
        long[][] cases = {{1999, 1999}, {2000, 4501}, {4500, 4501}, {4502, 4502}, {7000, 8001}};
        // Positions are in ms. Each case's first click switches skipping on and its second
        // switches it off again, so every case starts alike. 1999 lies before the cut at 2000 and
        // stays put; 2000 and 4500 lie inside, ends included, and jump to 4501; 4502 lies past the
        // end and stays; 7000 lies in 6000–8000 and jumps to 8001.
        for (long[] c : cases) {
            player.seekTo(c[0]);
            skip.performClick();
            assertEquals(c[1], player.getCurrentPosition());
            skip.performClick();
        }
    }

    /** A cut count that differs from the cuts listed, or cuts without their recording, still open the player. */
    @Test
    public void cutListsThatDisagreeOrLackTheirRecordingStillOpen() throws Exception {
        WatchTest.decoders();
        App.start(null);
        // Counts of 1 and 3 both disagree with the two listed cuts, and both times two markers are
        // drawn, so the listed cuts decide.
        for (String count : new String[] {"1", "3"}) {
            TSWatchFullscreenActivity watch = watch(45000, "{\"nc\":" + count + ",\"cuts\":[{\"ts\":2,\"te\":4},{\"ts\":6,\"te\":8}]}");
            // A one-element array lets the anonymous Canvas increment a counter held by the
            // enclosing method.
            int[] rects = {0};
            Drawable markers = ((ImageView) watch.findViewById(R.id.ivCutPoints)).getDrawable();
            markers.setBounds(0, 0, 1200, 8);
            markers.draw(new Canvas() {
                @Override
                public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                    rects[0]++;
                }
            });
            assertEquals(2, rects[0]);
        }
        Intent noRecording = intent(45000, "{\"nc\":1,\"cuts\":[{\"ts\":2,\"te\":4}]}");
        // Without the airing item the cuts cannot be matched to their recording; the player still
        // opens, with the skip button gone.
        noRecording.removeExtra(TranscodeService.EXTRA_AIRING_ITEM);
        TSWatchFullscreenActivity watch = Robolectric.buildActivity(TSWatchFullscreenActivity.class, noRecording).setup().get();
        assertEquals(View.GONE, watch.findViewById(R.id.ibComSkip).getVisibility());
    }

    /** A file that can't be played is tried once more, then the player says so and stops trying. */
    @Test
    public void aFileThatCannotPlayIsRetriedOnceThenReported() throws Exception {
        WatchTest.decoders();
        App.start(null);
        // Points "link" at a file that does not exist, with saved position 0 so no resume prompt
        // holds playback.
        Intent missing = intent(0, null).putExtra("link", new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.ts").getPath());
        TSWatchFullscreenActivity watch = Robolectric.buildActivity(TSWatchFullscreenActivity.class, missing).setup().get();
        assertTrue(App.waitFor(() -> "Unable to play".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the report the player is left idle, with no further attempts.
        assertEquals(Player.STATE_IDLE, WatchTest.player(watch).getPlaybackState());
    }

    @Test
    public void seekMapPointsAtTheSegmentThatHoldsTheTime() throws Exception {
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.ts");
        // Only the first extractor the factory creates is used.
        Extractor extractor = new MimeExtractorsFactory(WatchTest.copies(copy)).createExtractors()[0];
        // A one-element array lets the anonymous ExtractorOutput hand the SeekMap back.
        SeekMap[] seekMap = new SeekMap[1];
        extractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                // DummyTrackOutput discards samples, since only the seek map matters here.
                return new DummyTrackOutput();
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap map) {
                seekMap[0] = map;
            }
        });
        // Reads until a seek map appears. RESULT_SEEK means the extractor wants to go on at
        // next.position, so the file is reopened at that offset with a fresh input;
        // RESULT_CONTINUE keeps reading the same input. Any other result ends both loops, and a
        // missing map then fails at the isSeekable check.
        PositionHolder next = new PositionHolder();
        int result = Extractor.RESULT_SEEK;
        while (seekMap[0] == null && result == Extractor.RESULT_SEEK) {
            FileDataSource source = new FileDataSource();
            // A length of -1 reads to the end of the file; the input starts at next.position and
            // reports the file's full length.
            source.open(new DataSpec(Uri.fromFile(copy), next.position, -1));
            DefaultExtractorInput input = new DefaultExtractorInput(source, next.position, copy.length());
            do {
                result = extractor.read(input, next);
            } while (seekMap[0] == null && result == Extractor.RESULT_CONTINUE);
            source.close();
        }
        // Times are in µs and positions in bytes, counted in whole segments of Library's segment
        // length. 9,999,999 µs, just under 10 s, gives (0, 0); 10 s and 15 s both give the point
        // at 10 s, one segment in; 95 s gives the point at 20 s, two segments in, since this copy
        // offers no later point up to 95 s.
        long segment = Library.load().segment.length;
        assertTrue(seekMap[0].isSeekable());
        assertEquals(new SeekPoint(0, 0), seekMap[0].getSeekPoints(9_999_999).first);
        assertEquals(new SeekPoint(10_000_000, segment), seekMap[0].getSeekPoints(10_000_000).first);
        assertEquals(new SeekPoint(10_000_000, segment), seekMap[0].getSeekPoints(15_000_000).first);
        assertEquals(new SeekPoint(20_000_000, 2 * segment), seekMap[0].getSeekPoints(95_000_000).first);
    }

    private static void choose(int item) {
        // Picks a list item by position in the latest alert dialog, which here is the playback
        // choice; item 0 is the 5.1 audio.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** 5.1 and stereo have their own external-player settings; a download goes out as its content Uri, a stream with "&v3". */
    @Test
    public void externalPlayerIsChosenByAudioType() throws Exception {
        // The documents provider serves the "picked" folder once it is created here, so the
        // download's content Uri resolves.
        FolderDocumentsProvider.folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        // The Uri of "root/game.ts" under the provider's tree, which WatchTest.download receives
        // along with the file.
        Uri document = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri(), "root/game.ts");
        File game = new File(FolderDocumentsProvider.folder, "game.ts");
        WatchTest.download("/recordings/sports/1003", "/recordings/sports/events/2201", game, document.toString(), null);
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        try {
            TopActivity top = App.start(null).get();
            ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
            ShadowPackageManager packages = shadowOf(top.getPackageManager());
            packages.addActivityIfNotPresent(vlc);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            filter.addDataScheme("http");
            filter.addDataType("video/*");
            packages.addIntentFilterForActivity(vlc, filter);
            AppState.settings.externalPlayerForSurround = true;

            // With the surround setting on, 5.1 goes out to the external player as the download's
            // document Uri.
            WatchTest.play(top, "City Cup Soccer", "Rivertown");
            choose(0);
            Intent view = WatchTest.started(top);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(document, view.getData());

            // Item 1 sends the recorder's HLS playlist URL with its token and the trailing "&v3",
            // not the document Uri.
            WatchTest.play(top, null, "Rivertown");
            choose(1);
            view = WatchTest.started(top);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().matches("http://.*/recordings/sports/events/2201/hls/pl\\.m3u8\\?token=.*&v3"));

            // Only the stereo setting on: 5.1 plays inside the app.
            AppState.settings.externalPlayerForSurround = false;
            // With only the stereo setting on, 5.1 plays inside the app.
            AppState.settings.externalPlayerForStereo = true;
            WatchTest.play(top, null, "Rivertown");
            choose(0);
            assertEquals(TSWatchFullscreenActivity.class.getName(), WatchTest.started(top).getComponent().getClassName());

            // No app takes the intent: the dialog leads to settings.
            AppState.settings.externalPlayerForSurround = true;
            // With no activity left to accept the VIEW intent, the app shows "No External Player
            // Found", and its positive button opens SettingsFragment in topContainer.
            packages.removeActivity(vlc);
            WatchTest.play(top, null, "Rivertown");
            choose(0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("No External Player Found", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(App.waitFor(() -> top.getSupportFragmentManager().findFragmentById(R.id.topContainer) instanceof SettingsFragment, 5000));
        } finally {
            recorder.stop();
        }
    }
}
