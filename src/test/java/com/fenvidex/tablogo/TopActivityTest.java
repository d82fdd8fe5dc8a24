/*
 * Two start-up checks on TopActivity. The first, with no recorder, covers what a start sets up:
 * action bar, drawer header, demo badge, AppState's settings, library and long preferences, the
 * transcode notification channel, removal of a stale cache file, and the discover screen. The
 * second types an address after two failed discovery rounds, reaches a loopback recorder, and
 * checks through App.requests that every request queued after the start gives up at a timeout.
 */
package com.fenvidex.tablogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.state.AppState;

import com.fenvidex.tablogo.service.TranscodeService;

import com.android.volley.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recorder.Recorder;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    /** The start, with no recorder on the network. */
    @Test
    public void startsWithDrawerStoresChannelAndDiscovery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File orphan = new File(context.getCacheDir(), "otaorphanmmm");
        assertTrue(orphan.createNewFile());
        // Dates the file 13 hours back (13 × 60 × 60 × 1000 = 46,800,000 ms), and the start is
        // expected to delete it.
        assertTrue(orphan.setLastModified(System.currentTimeMillis() - 13 * 60 * 60 * 1000));

        TopActivity activity = App.start(null).get();
        // Gives the start up to 2 s to remove the file; the wait's result is not checked here
        // because the assertion further down does that.
        App.waitFor(() -> !orphan.exists(), 2000);

        assertNotNull(activity.getSupportActionBar());
        assertEquals("Disconnected", App.text(activity, R.id.tvNavHeaderPrimary));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDemoBadge).getVisibility());
        assertNotNull(AppState.settings);
        assertNotNull(AppState.library);
        assertNotNull(AppState.longPrefs);
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(TranscodeService.CHANNEL_ID));
        assertFalse(orphan.exists());
        assertTrue(activity.findViewById(R.id.tvDiscover).isShown());
    }

    /** After failed discoveries, an address typed by hand connects and shows the recordings. */
    @Test
    public void manualAddressConnectsAndShowsRecordings() throws Exception {
        Recorder recorder = new Recorder("127.0.0.1", "Den");
        recorder.start();
        try {
            TopActivity activity = App.start(null).get();
            // The listener goes on right after the start, so the discovery, server, channel and
            // recordings requests are collected, while anything queued earlier is not.
            List<Request<?>> requests = App.requests();
            // The loopback recorder answers no broadcast, so two rounds fail before the address
            // field shows.
            assertTrue(App.waitFor(() -> activity.findViewById(R.id.pbTryAgain).isShown(), 20000));
            activity.findViewById(R.id.pbTryAgain).performClick();
            assertTrue(App.waitFor(() -> activity.findViewById(R.id.etAddress).isShown(), 20000));

            ((EditText) activity.findViewById(R.id.etAddress)).setText("127.0.0.1");
            activity.findViewById(R.id.pbManualConnect).performClick();

            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));
            assertTrue(App.texts(activity.findViewById(R.id.recordings_recycler_view)).contains("Harbor Lights"));
            // The server, channel and recordings requests each give up at a timeout.
            List<String> urls = new ArrayList<>();
            for (Request<?> request : requests) {
                assertTrue(request.getUrl(), App.givesUp(request));
                // Strips everything up to and including ":8885" so only the path is compared; for
                // example, a URL ending ":8885/server/info" becomes "/server/info".
                urls.add(request.getUrl().replaceAll(".*:8885", ""));
            }
            // containsAll allows other requests besides these three.
            assertTrue(urls.toString(), urls.containsAll(Arrays.asList("/server/info", "/recordings/channels", "/recordings/shows")));
        } finally {
            recorder.stop();
        }
    }
}
