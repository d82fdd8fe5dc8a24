/*
 * Drives recorder discovery end to end under Robolectric. Each test sets up what the network or
 * the stored preferences hold, starts TopActivity through App.start, polls with App.waitFor until
 * a screen state appears, and then asserts the saved settings, drawer header, menu and dialogs.
 * Recorders come from Lan.recorder on the FIRST and SECOND addresses, or from a Recorder on
 * loopback that answers no broadcast, and each test stops them in a finally block. App.start
 * clears AppState's statics before each start, but shared preferences and Robolectric's record of
 * shown dialogs persist within a test, and the two-start test relies on both.
 */
package com.fenvidex.tablogo;

import static com.fenvidex.tablogo.App.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import app.state.AppState;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import recorder.Recorder;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /** The recorder-choice dialogs shown so far (the only dialogs with a list). */
    private static List<AlertDialog> choiceDialogs() {
        // A list view marks a choice dialog because AlertDialog.getListView is null for
        // message-only dialogs; the list is rebuilt on each call from every dialog Robolectric
        // recorded as shown.
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null)
                dialogs.add((AlertDialog) dialog);
        return dialogs;
    }

    /** The one recorder that answers the broadcast is chosen, saved, named in the drawer and opened. */
    @Test
    public void oneRecorderIsChosenAtOnce() throws Exception {
        // Lan.recorder builds the test network if it is missing and starts the recorder named
        // "Living Room" at FIRST; the finally block stops it even when an assertion fails.
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        try {
            TopActivity activity = App.start(null).get();
            // The 30-second bound covers discovery, connection and the first recordings page;
            // waitFor returns false on timeout, so assertTrue turns a hang into a failure.
            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));

            // A single answer needs no choice, so its address is saved as the last connected
            // recorder straight away.
            assertEquals(Lan.FIRST, AppState.settings.lastConnectedTablo);
            // The header's first line is the recorder's name followed by " - quad", and the second
            // line names the address it connected at.
            assertEquals("Living Room - quad", App.text(activity, R.id.tvNavHeaderPrimary));
            assertEquals("Connected at " + Lan.FIRST, App.text(activity, R.id.tvNavHeaderSecondary));
            // While connected, Connect is hidden, Disconnect is shown and Recordings is enabled;
            // DrawerTest checks the reverse after Disconnect.
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            assertFalse(menu.findItem(R.id.nav_connect).isVisible());
            assertTrue(menu.findItem(R.id.nav_disconnect).isVisible());
            assertTrue(menu.findItem(R.id.nav_recordings).isEnabled());
            assertFalse(AppState.offline);
            assertTrue(choiceDialogs().isEmpty());
        } finally {
            recorder.stop();
        }
    }

    /** With two recorders: the dialog lists both; the pick is used and saved, and the next start takes it unasked. */
    @Test
    public void twoRecordersAskOnceThenTheSavedOneIsTaken() throws Exception {
        Recorder first = Lan.recorder(Lan.FIRST, "Living Room");
        Recorder second = Lan.recorder(Lan.SECOND, "Den");
        try {
            TopActivity activity = App.start(null).get();
            // With two answers the app asks, so the test polls until exactly one list dialog has
            // been shown.
            assertTrue(App.waitFor(() -> choiceDialogs().size() == 1, 30000));
            AlertDialog dialog = choiceDialogs().get(0);
            ListAdapter names = dialog.getListView().getAdapter();
            assertEquals(2, names.getCount());
            // The order of the two names is not asserted, so both sides are compared as sets.
            assertEquals(new HashSet<>(Arrays.asList("Living Room", "Den")),
                    new HashSet<>(Arrays.asList(names.getItem(0), names.getItem(1))));
            // Finds Den's row: if item 0 is "Den" the click goes to 0, otherwise to 1, and
            // performItemClick gets that value as both position and id.
            int den = "Den".equals(names.getItem(0)) ? 0 : 1;
            dialog.getListView().performItemClick(null, den, den);

            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));
            // Den was started on SECOND, so picking it must store SECOND as the last connected
            // address.
            assertEquals(Lan.SECOND, AppState.settings.lastConnectedTablo);
            assertEquals("Den - quad", App.text(activity, R.id.tvNavHeaderPrimary));

            // The second App.start clears AppState's statics but not shared preferences, so the
            // saved SECOND should be reconnected without asking.
            TopActivity again = App.start(null).get();
            assertTrue(App.waitFor(() -> App.showsRecordings(again), 30000));
            assertEquals("Den - quad", App.text(again, R.id.tvNavHeaderPrimary));
            // The count still includes the dialog answered before, so any new choice dialog from
            // the second start would raise it to two.
            assertEquals(1, choiceDialogs().size());
        } finally {
            first.stop();
            second.stop();
        }
    }

    /** One failure shows the retry, a second the address field; a wrong address fails back to the controls. */
    @Test
    public void failuresShowTheManualControlsAndAWrongAddressFails() throws Exception {
        // No recorder runs in this test, so every discovery round fails.
        TopActivity activity = App.start(null).get();
        // After the first failure only Try Again shows; the address field and manual connect stay
        // hidden until a second failure.
        assertTrue(App.waitFor(() -> shown(activity, R.id.pbTryAgain), 20000));
        assertFalse(shown(activity, R.id.etAddress));
        assertFalse(shown(activity, R.id.pbManualConnect));

        // Try Again runs discovery once more, and this second failure reveals the address field
        // and the manual-connect button.
        activity.findViewById(R.id.pbTryAgain).performClick();
        assertTrue(App.waitFor(() -> shown(activity, R.id.etAddress), 20000));
        assertTrue(shown(activity, R.id.pbManualConnect));

        ((EditText) activity.findViewById(R.id.etAddress)).setText(Lan.SECOND);
        // Nothing answers at SECOND in this test; right after the click, before any reply, the
        // address field is already hidden while the attempt runs.
        activity.findViewById(R.id.pbManualConnect).performClick();
        assertFalse(shown(activity, R.id.etAddress));
        // The failed manual address is reported as "No Tablos found" in the discover text, and all
        // three manual controls come back.
        assertTrue(App.waitFor(() -> "No Tablos found".equals(App.text(activity, R.id.tvDiscover)), 20000));
        assertTrue(shown(activity, R.id.pbTryAgain));
        assertTrue(shown(activity, R.id.pbManualConnect));
        assertTrue(shown(activity, R.id.etAddress));
        // The failed address adds nothing to the server list.
        assertTrue(AppState.getInstance().servers.isEmpty());
    }

    /** A saved address is offered in the address field after the first failure. */
    @Test
    public void aSavedAddressShowsTheFieldAfterOneFailure() throws Exception {
        // Writes the last-connected address into the "TAB-Prefs" file before the start, so the
        // start reads it from there.
        RuntimeEnvironment.getApplication().getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE).edit()
                .putString("sLastConnectedTablo", Lan.SECOND).commit();
        TopActivity activity = App.start(null).get();
        assertTrue(App.waitFor(() -> shown(activity, R.id.pbTryAgain), 20000));
        // With a saved address the field appears after one failure instead of two, filled with
        // that address.
        assertTrue(shown(activity, R.id.etAddress));
        assertEquals(Lan.SECOND, App.text(activity, R.id.etAddress));
    }

    /** Only a reply starting "bNgR" is taken, and repeated replies from one recorder count once. */
    @Test
    public void onlyTheReplyWordCountsAndRepeatsAreIgnored() throws Exception {
        // This loopback recorder answers no broadcast, so the only replies the app receives come
        // from the socket below.
        Recorder recorder = new Recorder("127.0.0.1", "Den"); // off the home network: answers no broadcast
        recorder.start();
        // The word starts wrong, so the first round must ignore every packet; switching to "bNgR"
        // later makes the same packets count. The sender thread reads the word while the test
        // thread sets it, hence the AtomicReference.
        AtomicReference<String> word = new AtomicReference<>("xNgR");
        ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();
        // Port 0 lets the system pick a free local port. The socket closes before the finally
        // block runs, and an exception thrown from a fixed-rate task stops its later runs.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A reply every 500 ms to the app's reply port, as a recorder answers (each waits out a timeout)
            replies.scheduleAtFixedRate(() -> {
                try {
                    socket.send(new DatagramPacket(word.get().getBytes(), 4, InetAddress.getLoopbackAddress(), Recorder.REPLY_PORT));
                } catch (Exception e) {
                    // Runnable cannot throw a checked exception, so the send failure is wrapped.
                    throw new IllegalStateException(e);
                }
            }, 0, 500, TimeUnit.MILLISECONDS);
            TopActivity activity = App.start(null).get();
            // With "xNgR" the first round ends in failure and no server is recorded.
            assertTrue(App.waitFor(() -> shown(activity, R.id.pbTryAgain), 30000));
            assertTrue(AppState.getInstance().servers.isEmpty());

            // From here on every reply starts "bNgR", and with one reply every 500 ms several
            // arrive within one round.
            word.set("bNgR");
            activity.findViewById(R.id.pbTryAgain).performClick();
            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));
            assertEquals(1, AppState.getInstance().servers.size());
            assertEquals("127.0.0.1", AppState.settings.lastConnectedTablo);
            assertTrue(choiceDialogs().isEmpty());
        } finally {
            replies.shutdownNow();
            recorder.stop();
        }
    }

    /** No recorder answers, but the library holds a download: the downloads screen opens with it. */
    @Test
    public void noRecorderButDownloadsOpensThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // createNewFile returns false if the file already exists, which would fail the test.
        File video = new File(context.getFilesDir(), "harbor.mp4");
        assertTrue(video.createNewFile());
        // Writes one download into "TAB-Downloads": a file path and a JSON recorded item under
        // keys sharing the "series-9-90-" prefix. The series title "Old Harbor" is what the
        // downloads list must show.
        context.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).edit()
                .putString("series-9-90-filename", video.getPath())
                .putString("series-9-90-recordeditem", "{\"object_id\":\"9\",\"path\":\"/recordings/series/9\","
                        + "\"series\":{\"title\":\"Old Harbor\",\"description\":\"\"},"
                        + "\"show_counts\":{\"unwatched_count\":0,\"airing_count\":1}}")
                .commit();

        TopActivity activity = App.start(null).get();
        // No recorder runs, so the grid shown here is the downloads list, which the action bar
        // title confirms.
        assertTrue(App.waitFor(() -> App.showsRecordings(activity), 20000));
        assertEquals("Downloads", activity.getActionBarTitle());
        assertTrue(App.texts(activity.findViewById(R.id.recordings_recycler_view)).contains("Old Harbor"));
    }
}
