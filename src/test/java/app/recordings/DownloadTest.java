/*
 * Runs the app end to end: it launches TopActivity, connects to a local Recorder, presses download
 * buttons, and checks the copy in the picked folder, the UPDATE_AIRING broadcasts, the
 * notifications and the library. Its static helpers (pickable, updates, title, launch, connect,
 * open, waitFor) are imported by the other test classes. waitFor wraps App.waitFor and, on each
 * poll, hands intents the app started to a static ServiceController, building a new one once the
 * service stopped itself, which is how the activity's service starts reach TranscodeService.
 * service and startId are static so these helpers share them, and setUp clears service for each
 * test.
 */
package app.recordings;

import static com.fenvidex.tablogo.App.row;
import static com.fenvidex.tablogo.App.shown;
import static com.fenvidex.tablogo.service.TranscodeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.state.AppState;

import com.fenvidex.tablogo.App;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;
import com.fenvidex.tablogo.service.TranscodeService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import recorder.Recorder;
import storage.FolderDocumentsProvider;

/** Downloading by copy into the picked folder and cancelling it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DownloadTest {
    /**
     * Downloaded sizes are asserted as whole multiples of this; the movie's 120 seek map lines
     * match its 120 * SEGMENT bytes.
     */
    static final long SEGMENT = 37788;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Static because deliverServiceIntents is; null means the next started intent builds a fresh
     * service.
     */
    static ServiceController<TranscodeService> service;
    /**
     * Never reset, so ids keep increasing across tests as well as within one.
     */
    static int startId;
    final Context app = RuntimeEnvironment.getApplication();
    List<Intent> updates;
    Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Cleared so this test's first intent does not reach a service left from the previous
        // test.
        service = null;
        pickable(temp);
        recorder = new Recorder("127.0.0.1", "Den");
        recorder.start();
        // Registered before the app launches, so the first progress broadcast is captured.
        updates = updates();
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    /** The movie copied into the folder picked from the download button, not upgraded. */
    @Test
    public void downloadsMovieByCopyIntoPickedFolder() throws Exception {
        TopActivity activity = connect();
        View row = open(activity, "The Long Crossing");
        row.findViewById(R.id.ivDownload).performClick();
        // No folder is saved yet, so the download button asks for one first.
        AlertDialog noFolder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Download Folder", shadowOf(noFolder).getTitle().toString());
        noFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads to the settings screen, where the folder storage option is
        // awaited.
        assertTrue(waitFor(() -> shown(activity, R.id.tvStorageSAF), 5000));
        activity.findViewById(R.id.tvMethodCopy).performClick();
        activity.findViewById(R.id.tvStorageSAF).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The folder picker is answered with the provider's tree Uri, as if the user chose that
        // folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri()));
        // Back returns to the airings list, which must show the movie's row again before the
        // download is retried.
        activity.onBackPressed();
        assertTrue(waitFor(() -> row(activity, R.id.airings_recycler_view, "HD 720") != null, 5000));

        row(activity, R.id.airings_recycler_view, "HD 720").findViewById(R.id.ivDownload).performClick();
        assertEquals("Demo: Downloading 20 mins", ShadowToast.getTextOfLatestToast());
        // The service running the job, read while it runs: once it stops, the rows' polling starts a new one
        assertTrue(waitFor(() -> !updates.isEmpty(), 5000));
        TranscodeService job = service.get();
        // Read from the job captured above, not from service, which may already point to a newer
        // instance.
        assertTrue(waitFor(() -> shadowOf(job).getLastForegroundNotification() != null, 30000));
        assertEquals("Analyzing", title(shadowOf(job).getLastForegroundNotification()));
        // Waits for the single completion broadcast; a second would mean a repeated job.
        assertTrue(waitFor(() -> completes() == 1, 60000));

        File[] files = FolderDocumentsProvider.folder.listFiles();
        assertEquals(1, files.length);
        assertEquals(120 * SEGMENT, files[0].length());
        // The first update carries progress -1, later ones reach 50, and the last reports success.
        assertEquals(-1, updates.get(0).getLongExtra(MESSAGE_PROGRESS, 0));
        assertTrue(updates.stream().anyMatch(update -> update.getLongExtra(MESSAGE_PROGRESS, 0) == 50));
        assertTrue(updates.get(updates.size() - 1).getBooleanExtra(EXTRA_SUCCESS, false));
        // The saved filename is a document Uri under the picked tree, not a plain path.
        assertTrue(AppState.library.getFilename("movie", "1002", "2101").startsWith(FolderDocumentsProvider.treeUri() + "/document/"));
        // One seek map line per segment, 120 in all.
        assertEquals(120, AppState.library.getSeekMap("movie", "1002", "2101").split("\n").length);
        assertEquals(720, AppState.library.getHeight("movie", "1002", "2101"));
        assertEquals("Demo downloaded", title(notifications().get(notifications().size() - 1)));
        assertTrue(waitFor(() -> shown(row(activity, R.id.airings_recycler_view, "HD 720"), R.id.ivDelete), 5000));
        // Images for the movie are saved under their ids in the app's TabImages directory.
        for (String image : new String[] {"3003", "3004", "4101"})
            assertTrue(new File(app.getDir("TabImages", Context.MODE_PRIVATE), image + ".png").exists());
    }

    /** Kill downloads stops the running copy; nothing is kept and the row offers the download again. */
    @Test
    public void killDownloadsStopsRunningCopy() throws Exception {
        // Folder, method, quality and resolution saved before launch, so the download starts
        // without the folder dialog.
        app.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE).edit()
                .putString("sPath", FolderDocumentsProvider.treeUri().toString()).putInt("iMethodIndex", 0)
                .putInt("iQualityIndex", 1).putInt("iResolutionIndex", 1).commit();
        TopActivity activity = connect();
        open(activity, "The Long Crossing").findViewById(R.id.ivDownload).performClick();
        // Positive progress means copying is under way, so the kill reaches a running job rather
        // than a queued one.
        assertTrue(waitFor(() -> updates.stream().anyMatch(update -> update.getLongExtra(MESSAGE_PROGRESS, 0) > 0), 30000));

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_killdownloads, 0);
        // Done only when the folder is empty, the service has stopped and the row offers download
        // again.
        assertTrue(waitFor(() -> FolderDocumentsProvider.folder.listFiles().length == 0 && !TranscodeService.running
                && shown(row(activity, R.id.airings_recycler_view, "HD 720"), R.id.ivDownload), 20000));
        // A condition that never holds just runs the looper for one more second, so a late
        // broadcast would be counted.
        waitFor(() -> false, 1000);
        // The cancel's own failed broadcast only: the transcoder reported onCanceled, not onFailed
        assertEquals(1, completes());
        assertFalse(AppState.library.hasFile("movie", "1002", "2101"));
        // The cancelled download leaves no key at all in TAB-Downloads.
        assertTrue(app.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    long completes() {
        // Counts completion broadcasts whether they report success or failure.
        return updates.stream().filter(update -> MESSAGE_COMPLETE.equals(update.getStringExtra(EXTRA_MESSAGE))).count();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Serves a fresh folder as the one the folder picker offers. */
    static void pickable(TemporaryFolder temp) throws Exception {
        // The folder is set before the provider is created so the provider serves it; each test
        // gets a new "picked" folder.
        FolderDocumentsProvider.folder = temp.newFolder("picked");
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
    }

    /** The UPDATE_AIRING broadcasts from now on. */
    public static List<Intent> updates() {
        // Filled by the receiver as the main looper delivers broadcasts, so it grows only while
        // the looper runs.
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("UPDATE_AIRING"));
        return updates;
    }

    static String title(Notification notification) {
        // String.valueOf renders a missing title as "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Starts the app as its launcher does, in a fresh process. */
    static TopActivity launch() throws Exception {
        AppState.offline = true;
        return App.start(null).get();
    }

    /** Starts the app and connects to the recorder by its address. */
    static TopActivity connect() throws Exception {
        TopActivity activity = launch();
        // The connect flow: try again, type the address, connect manually, then wait for a series
        // row from the recorder.
        assertTrue(waitFor(() -> shown(activity, R.id.pbTryAgain), 20000));
        activity.findViewById(R.id.pbTryAgain).performClick();
        assertTrue(waitFor(() -> shown(activity, R.id.etAddress), 20000));
        ((EditText) activity.findViewById(R.id.etAddress)).setText("127.0.0.1");
        activity.findViewById(R.id.pbManualConnect).performClick();
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "Harbor Lights") != null, 30000));
        return activity;
    }

    /** Opens a show from the grid; answers the row of its first airing. */
    static View open(TopActivity activity, String show) throws Exception {
        row(activity, R.id.recordings_recycler_view, show).performClick();
        assertTrue(waitFor(() -> row(activity, R.id.airings_recycler_view, "") != null, 20000));
        return row(activity, R.id.airings_recycler_view, "");
    }

    /** Runs the main looper along with real time, handing started service intents to the service, until met. */
    public static boolean waitFor(App.Condition condition, long millis) throws Exception {
        // Each poll first delivers pending service intents, then tests the condition, so a job
        // started by a click runs before its effects are checked.
        return App.waitFor(() -> {
            deliverServiceIntents();
            return condition.met();
        }, millis);
    }

    /** Runs each started service intent on the service (a new one once it stopped itself), as the system would. */
    static void deliverServiceIntents() {
        Intent intent;
        // Drains every intent started since the last poll, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A service that stopped itself is destroyed and replaced, as the system starts a new
            // one for the next intent.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null)
                    service.destroy();
                service = Robolectric.buildService(TranscodeService.class, intent).create();
            }
            // Each delivery gets the next start id, as the system numbers them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
