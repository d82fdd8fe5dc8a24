/*
 * Drives the full-screen player under Robolectric from the recordings screen to the player and
 * back. The static helpers register pass-through H.264 and AAC decoders, open an airing and press
 * Play, and capture the Intent that press starts. Each test then builds TSWatchFullscreenActivity
 * from that Intent and watches its ExoPlayer. One test streams from a recorder started through Lan
 * and checks cut skipping, captions, the saved position, the row's progress and resume; the other
 * writes a download's file and SharedPreferences entries first and plays that file without a
 * recorder. decoders() must run before the activity is built, and assertions read state back from
 * AppState and the app's SharedPreferences.
 */
package com.fenvidex.tablogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.state.AppState;

import com.fenvidex.tablogo.service.TranscodeService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import recorder.Library;
import recorder.Recorder;

/** The full-screen player, on a stream from the recorder and on a download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class WatchTest {

    /** Stand-ins for a device's decoders of the segment's H.264 video and AAC audio: they pass bytes through. */
    static void decoders() {
        // Each pair is a MIME type and the codec name; ShadowMediaCodecList and ShadowMediaCodec
        // both key the codec by that name.
        String[][] codecs = {{MediaFormat.MIMETYPE_VIDEO_AVC, "stand-in.avc"}, {MediaFormat.MIMETYPE_AUDIO_AAC, "stand-in.aac"}};
        for (String[] codec : codecs) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, codec[0]);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format);
            // Only the video codec advertises a profile and level (AVC High at level 6.2) and an
            // output colour format (flexible YUV 420); the audio codec gets neither.
            if (codec[0].startsWith("video")) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
                caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            // The list entry lets the codec be found by MIME type; addDecoder gives it
            // 150,000-byte input and output buffers and a callback that copies each input buffer
            // into the output unchanged.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec[1]).setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder(codec[1], new ShadowMediaCodec.CodecConfig(150_000, 150_000, (in, out) -> out.put(in)));
        }
    }

    /** Opens the show's airings and presses Play on the airing's row. */
    static void play(TopActivity top, String show, String airing) throws Exception {
        // A null show skips opening the recordings list, for when the airings list is already
        // showing, as on the second play in playsFromTheRecorder.
        if (show != null) {
            assertTrue(App.waitFor(() -> App.row(top, R.id.recordings_recycler_view, show) != null, 60000));
            App.row(top, R.id.recordings_recycler_view, show).performClick();
        }
        assertTrue(App.waitFor(() -> App.row(top, R.id.airings_recycler_view, airing) != null, 30000));
        // The click goes to the row's ivAiringPlay button, not to the row itself.
        App.row(top, R.id.airings_recycler_view, airing).findViewById(R.id.ivAiringPlay).performClick();
    }

    /**
     * The one-element array lets the polling lambda hand back the Intent it found, since a lambda
     * can only capture effectively final locals; getNextStartedActivity consumes each Intent, so a
     * later call returns the next one started.
     */
    static Intent started(TopActivity top) throws Exception {
        Intent[] started = new Intent[1];
        assertTrue(App.waitFor(() -> (started[0] = shadowOf(top).getNextStartedActivity()) != null, 30000));
        return started[0];
    }

    /**
     * The player is reached through the activity's PlayerView, the same view the tests use for the
     * subtitle view.
     */
    static Player player(TSWatchFullscreenActivity watch) {
        return ((PlayerView) watch.findViewById(R.id.player_view)).getPlayer();
    }

    /** The recorder's first three segments in one file, as a copy download writes them; its seek map ("ms,offset"). */
    static String copies(File file) throws Exception {
        // The seek map assumes each segment is as long as library.segment; with 1000-byte segments
        // it reads "0,0\n10000,1000\n20000,2000".
        Library library = Library.load();
        byte[] segment = library.segment;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 3; i++)
                out.write(library.segment(i));
        }
        return "0,0\n10000," + segment.length + "\n20000," + 2 * segment.length;
    }

    /**
     * Stores a download of the airing as TranscodeService.saveDownloadResult does: file (a path or
     * content Uri) holding three segments, the show and airing, the seek map and the extra with the cut list.
     */
    static void download(String showPath, String airingPath, File copy, String file, String cutList) throws Exception {
        Library library = Library.load();
        // "/recordings/series/1001" splits into "", "recordings", "series", "1001", so index 2 is
        // the kind; "series" is kept whole, and any other kind loses its last letter, e.g.
        // "movies" becomes "movie".
        String kind = showPath.split("/")[2];
        String key = (kind.equals("series") ? kind : kind.substring(0, kind.length() - 1)) + "-"
                + library.object(showPath).get("object_id") + "-" + library.object(airingPath).get("object_id");
        // All five entries share the "kind-showid-airingid" prefix; commit() writes synchronously,
        // so they are stored before the app starts; the cutlist field is added to jsonextra only
        // when a cut list is given.
        RuntimeEnvironment.getApplication().getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).edit()
                .putString(key + "-seekmap", copies(copy))
                .putString(key + "-filename", file)
                .putString(key + "-recordeditem", library.object(showPath).toString())
                .putString(key + "-airingitem", library.object(airingPath).toString())
                .putString(key + "-jsonextra", "{\"height\":90,\"comsremoved\":false" + (cutList != null ? ",\"cutlist\":" + cutList : "") + "}")
                .commit();
    }

    /** Play on an airing streams it with its cuts, captions, saved position, resume and the update on closing. */
    @Test
    public void playsFromTheRecorder() throws Exception {
        decoders();
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        // The finally block stops the recorder even when an assertion fails.
        try {
            TopActivity top = App.start(null).get();
            play(top, "Harbor Lights", "Low Tide");
            Intent intent = started(top);
            // A streamed airing is played from the recorder's HLS playlist for airing 2002, while
            // the cuts travel separately in EXTRA_CUT_LIST.
            assertTrue(intent.getStringExtra("link").contains("/recordings/series/episodes/2002/hls/pl.m3u8"));
            assertTrue(intent.getStringExtra(TranscodeService.EXTRA_CUT_LIST).contains("{\"ts\":150,\"te\":180}"));
            ActivityController<TSWatchFullscreenActivity> controller = Robolectric.buildActivity(TSWatchFullscreenActivity.class, intent).setup();
            TSWatchFullscreenActivity watch = controller.get();
            Player player = player(watch);
            List<long[]> seeks = new ArrayList<>();
            // Only seek discontinuities are recorded, as from and to positions; this includes the
            // jumps the player makes to skip a cut.
            player.addListener(new Player.Listener() {
                @Override
                public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                    if (reason == Player.DISCONTINUITY_REASON_SEEK)
                        seeks.add(new long[] {from.positionMs, to.positionMs});
                }
            });
            assertTrue(App.waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 60000));
            // 240000 ms is the airing's four minutes.
            assertEquals(240000, player.getDuration());
            // The resume dialog stays hidden on a first play, when no position has been saved.
            assertEquals(View.INVISIBLE, watch.findViewById(R.id.llResumeDialog).getVisibility());
            assertNotNull(((ImageView) watch.findViewById(R.id.ivCutPoints)).getDrawable());
            View skip = watch.findViewById(R.id.ibComSkip);
            assertTrue(skip.isShown());
            // Alpha 1 marks skipping as on; the click below turns it off and drops the alpha to
            // 0.5.
            assertEquals(1f, skip.getAlpha(), 0);

            // The timer skips out of the first cut (60 s to 90 s) once playback enters it.
            assertTrue(App.waitFor(() -> !seeks.isEmpty(), 60000));
            // The skip must start while inside the 60–90 s cut and land at 90001 ms, one
            // millisecond past the cut's end of 90000.
            assertTrue(seeks.get(0)[0] >= 60000 && seeks.get(0)[0] < 90000);
            assertEquals(90001, seeks.get(0)[1]);

            // The captions button (a CEA-608 track) shows and hides the captions and is remembered.
            View captions = watch.findViewById(R.id.ibClosedCaptions);
            assertTrue(App.waitFor(captions::isShown, 10000));
            View subtitles = ((PlayerView) watch.findViewById(R.id.player_view)).getSubtitleView();
            // Captions start hidden; the first press shows them and stores bShowCC as true in
            // TAB-Prefs.
            assertEquals(View.INVISIBLE, subtitles.getVisibility());
            captions.performClick();
            assertEquals(View.VISIBLE, subtitles.getVisibility());
            assertTrue(watch.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE).getBoolean("bShowCC", false));

            // With skipping off a seek into the second cut stays there and is saved; switching it on skips out.
            skip.performClick();
            assertEquals(0.5f, skip.getAlpha(), 0);
            assertFalse(AppState.settings.comSkipWatching);
            // Pausing holds the position at exactly 160000, so the value saved under
            // "rec-1001-air-2002" (recording 1001, airing 2002) can be compared exactly even
            // though it lies inside the 150–180 s cut.
            player.setPlayWhenReady(false);
            player.seekTo(160000);
            assertTrue(App.waitFor(() -> AppState.longPrefs.getLong("rec-1001-air-2002") == 160000, 10000));
            // Turning skipping back on while inside the 150–180 s cut jumps at once to 180001 ms,
            // and that position is saved in turn.
            skip.performClick();
            assertTrue(AppState.settings.comSkipWatching);
            assertEquals(180001, player.getCurrentPosition());
            assertTrue(App.waitFor(() -> AppState.longPrefs.getLong("rec-1001-air-2002") == 180001, 10000));

            // Closing sends the update that shows the row's progress.
            ProgressBar progress = App.row(top, R.id.airings_recycler_view, "Low Tide").findViewById(R.id.pbWatchPointInHeader);
            // The row's progress bar is hidden until the player is closed.
            assertFalse(progress.isShown());
            watch.findViewById(R.id.ivCloseWatch).performClick();
            assertTrue(watch.isFinishing());
            // Driving the remaining lifecycle steps after the close lets the update reach the
            // airings row, whose bar then reads 180 for the saved 180001 ms.
            controller.pause().stop().destroy();
            assertTrue(App.waitFor(() -> App.row(top, R.id.airings_recycler_view, "Low Tide")
                    .findViewById(R.id.pbWatchPointInHeader).isShown(), 10000));
            assertEquals(180, ((ProgressBar) App.row(top, R.id.airings_recycler_view, "Low Tide")
                    .findViewById(R.id.pbWatchPointInHeader)).getProgress());

            // Played again, it offers to resume at the saved position.
            play(top, null, "Low Tide");
            // The airings list is still on screen, so play() is given a null show.
            TSWatchFullscreenActivity again = Robolectric.buildActivity(TSWatchFullscreenActivity.class, started(top)).setup().get();
            assertEquals(View.VISIBLE, again.findViewById(R.id.llResumeDialog).getVisibility());
            // The saved 180001 ms is shown as "3m" in the prompt.
            assertEquals("Resume video from most recent position at 3m?",
                    ((TextView) again.findViewById(R.id.tvResumeFrom)).getText().toString());
            // Pressing pbResume seeks to the saved 180001 ms, starts playback and hides the
            // dialog.
            again.findViewById(R.id.pbResume).performClick();
            assertEquals(180001, player(again).getCurrentPosition());
            assertTrue(player(again).getPlayWhenReady());
            assertEquals(View.INVISIBLE, again.findViewById(R.id.llResumeDialog).getVisibility());
        } finally {
            recorder.stop();
        }
    }

    /** With no recorder, a download opens from the downloads screen and plays its whole length from its file, with its seek map and cuts. */
    @Test
    public void playsADownload() throws Exception {
        decoders();
        // The cut runs from 12.0 s to 27.0 s; the Intent carries it as 12 and 27.
        String cuts = "{\"nc\":1,\"cuts\":[{\"ts\":12.0,\"te\":27.0}]}";
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.ts");
        // The stored filename is the copy's own path, so the Intent's link is a plain file path
        // rather than a recorder URL.
        download("/recordings/series/1001", "/recordings/series/episodes/2002", copy, copy.getPath(), cuts);
        TopActivity top = App.start(null).get();
        play(top, "Harbor Lights", "Low Tide");
        Intent intent = started(top);
        assertEquals(copy.getPath(), intent.getStringExtra("link"));
        assertTrue(intent.getStringExtra(TranscodeService.EXTRA_CUT_LIST).contains("{\"ts\":12,\"te\":27}"));
        // The seek map reaches the player unchanged, as copies() wrote it.
        assertTrue(intent.getStringExtra(TranscodeService.EXTRA_SEEK_MAP).startsWith("0,0\n10000,"));

        TSWatchFullscreenActivity watch = Robolectric.buildActivity(TSWatchFullscreenActivity.class, intent).setup().get();
        Player player = player(watch);
        // Accepting any state from READY on also passes if the short file has already ended.
        assertTrue(App.waitFor(() -> player.getPlaybackState() >= Player.STATE_READY, 60000));
        assertTrue(player.isCurrentWindowSeekable());
        assertTrue(watch.findViewById(R.id.ibComSkip).isShown());
        assertEquals(29800, player.getDuration()); // three segments' timeline, first to last frame
        player.setPlayWhenReady(false);
        player.seekTo(25000); // in the third segment and inside the cut
        // Waiting for buffered data past 25000 ms as well as READY shows that data was loaded at
        // the new position.
        assertTrue(App.waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getBufferedPosition() > 25000, 30000));
        assertEquals(25000, player.getCurrentPosition());
        // The position is saved under the same "rec-1001-air-2002" key a streamed airing uses.
        assertTrue(App.waitFor(() -> AppState.longPrefs.getLong("rec-1001-air-2002") == 25000, 10000));
    }
}
