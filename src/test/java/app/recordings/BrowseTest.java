package app.recordings;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.state.AppState;

import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import recorder.Recorder;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName("com.fenvidex.tablogo." + cls).getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(null, args); }
        throw new NoSuchMethodException(name);
    }

    static boolean waitFor(BooleanSupplier met, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (met.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static String texts(View view) {
        if (!view.isShown()) return "";
        StringBuilder t = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) t.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) t.append(texts(((ViewGroup) view).getChildAt(i)));
        return t.toString();
    }

    @Test
    public void explore() throws Exception {
        Recorder recorder = (Recorder) call("Lan", "recorder", "10.77.0.2", "Living Room");
        try {
            @SuppressWarnings("unchecked")
            TopActivity activity = ((ActivityController<TopActivity>) call("App", "start", (Intent) null)).get();
            RecyclerView grid = activity.findViewById(R.id.recordings_recycler_view);
            long t0 = System.currentTimeMillis();
            assertTrue(waitFor(() -> { RecyclerView g = activity.findViewById(R.id.recordings_recycler_view); return g != null && g.getChildCount() >= 4; }, 30000));
            System.out.println("took " + (System.currentTimeMillis() - t0));
            waitFor(() -> false, 2500);
            RecyclerView g = activity.findViewById(R.id.recordings_recycler_view);
            System.out.println("GRID:\n" + texts(g));
            System.out.println("catalog " + AppState.recordingCatalog.shows.size() + " channels " + AppState.showCatalog.channels.size());
            System.out.println("dialog " + ShadowDialog.getLatestDialog() + " " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
            g.getChildAt(0).performClick();
            waitFor(() -> false, 3000);
            RecyclerView a = activity.findViewById(R.id.airings_recycler_view);
            System.out.println("AIRINGS:\n" + texts(a));
        } finally {
            recorder.stop();
        }
    }
}
