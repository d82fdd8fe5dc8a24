package com.fenvidex.tablogo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does, and waits on it as a user would. */
public final class App {

    /**
     * Polled on the test thread after each idle step of the main looper, so it may read views
     * directly.
     */
    public interface Condition {
        boolean met();
    }

    /** The launcher intent from the manifest, or null when the manifest has none. */
    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Starts TopActivity from the launcher intent (with extras, if any), after forgetting what an
     * earlier start in this JVM left in the app's static state.
     */
    public static ActivityController<TopActivity> start(Intent extras) throws ClassNotFoundException {
        // These statics survive from one start to the next in the same JVM; clearing them makes
        // this start rebuild them, while a second start in one test still finds what the first one
        // saved in preferences.
        AppState.settings = null;
        AppState.library = null;
        AppState.longPrefs = null;
        AppState.getInstance().requestQueue = null;
        AppState.getInstance().enabled = true;
        AppState.getInstance().visible = true;
        Intent launch = launchIntent();
        // The extras join the launcher intent, the way a notification's tap delivers them.
        if (extras != null)
            launch.putExtras(extras);
        @SuppressWarnings("unchecked")
        Class<TopActivity> launcher = (Class<TopActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible before returning.
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** Runs the main looper's clock along with real time, for the app's network threads, until met. */
    public static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A zero or negative wait returns false without checking the condition once.
        while (System.currentTimeMillis() < end) {
            // Moves the fake clock 50 ms and runs what falls due. The real sleep below gives
            // background threads time to answer, so a 20000 ms wait allows at most about 400
            // rounds.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.met())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The requests that the app's queue takes from now on. */
    public static List<Request<?>> requests() {
        // The listener may add from a queue thread while the test iterates, which this list
        // allows.
        List<Request<?>> requests = new CopyOnWriteArrayList<>();
        // Call after start(), which clears the queue so the app builds a new one; only requests
        // queued after this call are recorded.
        AppState.getInstance().requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                requests.add(request);
        });
        return requests;
    }

    /** Whether the request's retry policy gives up at a timeout, so that the error reaches its listener. */
    public static boolean givesUp(Request<?> request) {
        try {
            // retry() throws once the policy allows no further attempt, and that is the give-up
            // case.
            request.getRetryPolicy().retry(new TimeoutError());
            return false;
        } catch (VolleyError e) {
            return true;
        }
    }

    /** Whether the recordings grid shows rows. */
    public static boolean showsRecordings(TopActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recordings_recycler_view);
        // An attached adapter with no laid-out rows does not count.
        return grid != null && grid.isShown() && grid.getAdapter() != null && grid.getChildCount() > 0;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the view with id under parent (an activity or a view) is shown. */
    public static boolean shown(Object parent, int id) {
        // A null parent or a missing view counts as not shown.
        View view = parent == null ? null : parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return view != null && view.isShown();
    }

    /** The first shown row of the list whose texts hold text (airing rows only in the airings list), or null. */
    public static View row(Activity activity, int list, String text) {
        RecyclerView rows = activity.findViewById(list);
        for (int i = 0; rows != null && rows.isShown() && i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // In the airings list only rows holding ivDownload count; in any other list, any row
            // with the text.
            if (texts(row).contains(text) && (list != R.id.airings_recycler_view || row.findViewById(R.id.ivDownload) != null))
                return row;
        }
        return null;
    }

    /** The texts of the visible text views under view, one a line. */
    public static String texts(View view) {
        // A view under a hidden ancestor is not shown either, so a hidden subtree adds nothing.
        if (!view.isShown())
            return "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
