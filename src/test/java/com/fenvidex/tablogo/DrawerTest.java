/*
 * Exercises TopActivity's navigation drawer and its start-up extras. Drawer items are tapped
 * through the NavigationView's menu, and their effects are read from Robolectric's shadows:
 * started services and activities, alert dialogs and notifications. The two connected tests run a
 * Lan recorder at FIRST, wait for the recordings grid, and stop the recorder in finally; the last
 * test runs without one and checks the unpaid state. upgradeDialogMessage dismisses the dialog it
 * reads, so each later call sees a freshly shown one.
 */
package com.fenvidex.tablogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import app.state.AppState;

import com.fenvidex.tablogo.service.TranscodeService;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import recorder.Recorder;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static Menu menu(TopActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer item. */
    private static void choose(TopActivity activity, int id) {
        // performIdentifierAction returns false when the menu holds no such item or cannot perform
        // it, so a wrong id fails here.
        assertTrue(menu(activity).performIdentifierAction(id, 0));
    }

    private static String upgradeDialogMessage() {
        // The latest android.app.AlertDialog is checked for showing, so a stale dialog from an
        // earlier tap cannot pass. The shadow still holds the title and message after the dismiss.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade to Full Downloads", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The drawer's items while connected, then Disconnect and Connect. */
    @Test
    public void drawerItems() throws Exception {
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        try {
            TopActivity activity = App.start(null).get();
            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));
            // Idles the main looper 2 s so the demo notice has had time to show; it is dismissed
            // only if one is there.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // past the demo notice, closed as a user does
            if (ShadowAlertDialog.getLatestAlertDialog() != null)
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ShadowActivity shadow = shadowOf(activity);

            // getNextStartedService and getNextStartedActivity each hand back the oldest start not
            // yet read, so the taps are checked in the order they were made.
            choose(activity, R.id.nav_killdownloads);
            Intent cancel = shadow.getNextStartedService();
            assertEquals("CANCEL", cancel.getAction());
            assertEquals(TranscodeService.class.getName(), cancel.getComponent().getClassName());

            choose(activity, R.id.nav_privacy);
            Intent privacy = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            assertTrue(privacy.getDataString().endsWith("/privacy.html"));

            choose(activity, R.id.nav_upgrade);
            upgradeDialogMessage();
            // The demo badge leads to the same upgrade dialog as the drawer item.
            activity.findViewById(R.id.ivDemoBadge).performClick();
            upgradeDialogMessage();

            // After Disconnect the app falls back to the Downloads screen. The saved address
            // becomes the empty string, the header reads "Disconnected", offline is set, and the
            // menu flips: Connect shown, Disconnect hidden, Recordings disabled.
            choose(activity, R.id.nav_disconnect);
            assertTrue(App.waitFor(() -> "Downloads".equals(activity.getActionBarTitle()), 5000));
            assertEquals("", AppState.settings.lastConnectedTablo);
            assertEquals("Disconnected", App.text(activity, R.id.tvNavHeaderPrimary));
            assertTrue(AppState.offline);
            assertTrue(menu(activity).findItem(R.id.nav_connect).isVisible());
            assertFalse(menu(activity).findItem(R.id.nav_disconnect).isVisible());
            assertFalse(menu(activity).findItem(R.id.nav_recordings).isEnabled());
            // No downloads are stored in this test, so the empty-downloads view shows.
            assertTrue(activity.findViewById(R.id.llNoDownloads).isShown());

            // Connect first shows the discover screen, then, with the recorder still running,
            // reconnects to FIRST and saves it again.
            choose(activity, R.id.nav_connect);
            assertTrue(App.waitFor(() -> activity.findViewById(R.id.tvDiscover) != null
                    && activity.findViewById(R.id.tvDiscover).isShown(), 5000));
            assertTrue(App.waitFor(() -> App.showsRecordings(activity), 30000));
            assertEquals("Living Room - quad", App.text(activity, R.id.tvNavHeaderPrimary));
            assertEquals(Lan.FIRST, AppState.settings.lastConnectedTablo);
        } finally {
            recorder.stop();
        }
    }

    /** The tap on a finished download's notification opens the downloads and clears it. */
    @Test
    public void notificationTapOpensDownloads() throws Exception {
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        try {
            // Posts notification 7 before the start, so its removal by the start can be seen.
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.notify(7, new Notification());
            // App.start merges these extras into the launcher intent: bGoToDownloads selects the
            // downloads screen and iNotificationID names the notification to cancel.
            Intent tap = new Intent().putExtra("bGoToDownloads", true).putExtra("iNotificationID", 7);

            TopActivity activity = App.start(tap).get();
            // The notification is already gone when setup returns, before any waiting.
            assertNull(shadowOf(notifications).getNotification(7));
            // The recorder is still found, so the header names it, yet the screen stays on
            // Downloads and offline remains true.
            assertTrue(App.waitFor(() -> App.text(activity, R.id.tvNavHeaderPrimary).startsWith("Living Room")
                    && "Downloads".equals(activity.getActionBarTitle()), 30000));
            assertTrue(AppState.offline);
        } finally {
            recorder.stop();
        }
    }

    /** No store answers here, so the app stays unpaid: demo badges, no price, the stored state kept. */
    @Test
    public void withoutAStoreTheAppStaysUnpaid() throws Exception {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<TopActivity> controller = App.start(null);
        TopActivity activity = controller.get();
        // Runs the looper and the real clock for one second; the result is ignored because the
        // condition never holds.
        App.waitFor(() -> false, 1000);
        // The stored state asserted below must survive this second purchase check.
        controller.pause().resume(); // checks the purchases again

        assertFalse(AppState.settings.upgraded);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDemoBadge).getVisibility());
        // The pro badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivProBadge).getVisibility());
        assertTrue(menu(activity).findItem(R.id.nav_upgradesection).isVisible());
        choose(activity, R.id.nav_upgrade);
        String message = upgradeDialogMessage();
        assertTrue(message, message.contains("Upgrade to enable full download length."));
        // Without a store no price is known, so the message must not mention one.
        assertFalse(message, message.contains("price"));
    }
}
