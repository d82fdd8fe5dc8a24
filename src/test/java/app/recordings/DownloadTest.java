package app.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;

import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;
import com.fenvidex.tablogo.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import recorder.Recorder;
import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DownloadTest {
    private static final long SEGMENT = 37788;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> updates = new ArrayList<>();
    private Recorder recorder;
    private ServiceController<TranscodeService> service;
    private int startId;

    interface Condition {
        boolean met();
    }

    @Before
    public void setUp() throws Exception {
        FolderDocumentsProvider.folder = temp.newFolder("picked");
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        recorder = new Recorder("127.0.0.1", "Den");
        recorder.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("UPDATE_AIRING"));
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    /** Job 12: a movie downloaded by copy into the picked folder, as a user who has not upgraded. */
    @Test
    public void downloadsMovieByCopyIntoPickedFolder() throws Exception {
        TopActivity activity = connect();
        open(activity, "The Long Crossing");
        View row = row(activity, R.id.airings_recycler_view, "");

        row.findViewById(R.id.ivDownload).performClick();
        AlertDialog noFolder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Download Folder", shadowOf(noFolder).getTitle().toString());
        noFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shown(activity, R.id.tvStorageSAF), 5000));
        activity.findViewById(R.id.tvMethodCopy).performClick();
        activity.findViewById(R.id.tvStorageSAF).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeUri()));
        activity.onBackPressed();
        waitFor(() -> false, 500);

        row = row(activity, R.id.airings_recycler_view, "");
        row.findViewById(R.id.ivDownload).performClick();
        assertEquals("Demo: Downloading 20 mins", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> service != null, 20000));
        assertTrue(waitFor(() -> !TranscodeService.running, 60000));
        System.out.println("updates " + updates.size());
        for (Intent i : updates) System.out.println(i.getStringExtra(TranscodeService.EXTRA_MESSAGE) + " " + i.getLongExtra(TranscodeService.MESSAGE_PROGRESS, 99) + " " + i.getBooleanExtra(TranscodeService.EXTRA_SUCCESS, false));
        for (File f : FolderDocumentsProvider.folder.listFiles()) System.out.println(f + " " + f.length());
        System.out.println(AppState.library.entries);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) System.out.println("N " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (File f : app.getDir("TabImages", Context.MODE_PRIVATE).listFiles()) System.out.println(f + " " + f.length());
        waitFor(() -> false, 1000);
        row = row(activity, R.id.airings_recycler_view, "");
        System.out.println(texts(row));
    }

    private TopActivity connect() throws Exception {
        AppState.settings = null;
        AppState.library = null;
        AppState.longPrefs = null;
        AppState.getInstance().requestQueue = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TopActivity activity = Robolectric.buildActivity(TopActivity.class, launch).setup().get();
        assertTrue(waitFor(() -> shown(activity, R.id.pbTryAgain), 20000));
        activity.findViewById(R.id.pbTryAgain).performClick();
        assertTrue(waitFor(() -> shown(activity, R.id.etAddress), 20000));
        ((EditText) activity.findViewById(R.id.etAddress)).setText("127.0.0.1");
        activity.findViewById(R.id.pbManualConnect).performClick();
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "Harbor Lights") != null, 30000));
        return activity;
    }

    private void open(TopActivity activity, String show) throws Exception {
        row(activity, R.id.recordings_recycler_view, show).performClick();
        boolean ok = waitFor(() -> row(activity, R.id.airings_recycler_view, "") != null, 20000);
        RecyclerView rows = activity.findViewById(R.id.airings_recycler_view);
        System.out.println("rows " + rows + " shown " + (rows != null && rows.isShown()) + " count " + (rows == null ? -1 : rows.getChildCount()) + " adapter " + (rows == null ? null : rows.getAdapter()));
        if (rows != null) for (int i = 0; i < rows.getChildCount(); i++) System.out.println("child " + i + " " + rows.getChildAt(i) + " dl " + rows.getChildAt(i).findViewById(R.id.ivDownload) + " texts " + texts(rows.getChildAt(i)).replace('\n', '|'));
        assertTrue(ok);
    }

    private static boolean shown(TopActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The first row of the list whose texts hold text, or null. */
    private static View row(TopActivity activity, int list, String text) {
        RecyclerView rows = activity.findViewById(list);
        if (rows == null || !rows.isShown())
            return null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(text) && (list != R.id.airings_recycler_view
                    || rows.getChildAt(i).findViewById(R.id.ivDownload) != null))
                return rows.getChildAt(i);
        return null;
    }

    private static String texts(View view) {
        if (!view.isShown())
            return "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Runs the main looper along with real time, handing started service intents to the service, until met. */
    private boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            deliverServiceIntents();
            if (condition.met())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs each started service intent on the service, as the system would. */
    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null)
                    service.destroy();
                service = Robolectric.buildService(TranscodeService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
