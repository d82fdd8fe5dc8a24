/*
 * Drives the real activity through the drawer's Settings screen under Robolectric, clicking each
 * control and checking that the shared AppState.Settings object changes. It then leaves the screen
 * and reopens it to check that every control is drawn again from the stored values. The static
 * helpers wrap view lookups, and the navigation helpers always idle the main looper so that posted
 * fragment work finishes before any view is looked up. The folder-picker branch needs
 * FolderDocumentsProvider to be created before the activity starts.
 */
package app.recordings;

import static com.fenvidex.tablogo.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import app.state.AppState;

import com.fenvidex.tablogo.App;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;
import com.fenvidex.tablogo.widget.ButtonBar;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * App.start(null).get() blocks until an activity exists, and idling the looper then runs
     * whatever it posted during start-up.
     */
    static TopActivity start() throws Exception {
        TopActivity activity = App.start(null).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens Settings from the drawer. */
    static void open(TopActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The menu action only queues the screen change, so without idling, findViewById would
        // still miss the settings controls.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A back press pops the settings screen, and the idle lets the title and menu restoration run
     * before the caller checks them.
     */
    static void leave(TopActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks run in argument order, which matters because an earlier click can reveal the view a
     * later id points to; an id not on screen makes findViewById return null and the click throw.
     */
    static void click(Activity activity, int... ids) {
        for (int id : ids)
            activity.findViewById(id).performClick();
    }

    /**
     * Gives the index the ButtonBar currently marks, so the bars can be compared with the stored
     * setting indexes.
     */
    static int selected(Activity activity, int bar) {
        return ((ButtonBar) activity.findViewById(bar)).getSelectedIndex();
    }

    static boolean checked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    /**
     * Robolectric remembers which resource a drawable was inflated from, which tells a highlighted
     * outline from a plain one without comparing pixels.
     */
    static int drawableOf(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * A single right-arrow key press steps the seek bar by its key increment, which is one here
     * because the defaults 40 and 100 become 41 and 101.
     */
    static void dpadRight(Activity activity, int seekBar) {
        activity.findViewById(seekBar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /** Every control from the drawer's Settings is saved, reaches the settings and is shown again. */
    @Test
    public void everyControlIsSavedAndShownAgain() throws Exception {
        // The provider must exist before the picker result arrives, so that its tree URI resolves
        // and a persistable permission can be taken on it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        TopActivity activity = start();
        // The title and the search item's visibility are captured before opening, so the test can
        // check that leaving restores them.
        MenuItem search = AppState.menu.findItem(R.id.action_search);
        String title = activity.getActionBarTitle();
        boolean searchShown = search.isVisible();
        open(activity);
        assertEquals("Settings", activity.getActionBarTitle());
        assertFalse(search.isVisible());
        // All later checks read this same object, so the screen has to write into
        // AppState.settings in place rather than replace it.
        AppState.Settings settings = AppState.settings;

        // Choosing copy hides the quality section, and choosing transcode in the next step must
        // show it again.
        click(activity, R.id.tvMethodCopy);
        assertEquals(View.GONE, activity.findViewById(R.id.llQualSec).getVisibility());
        click(activity, R.id.tvMethodTranscode, R.id.tvQualBest, R.id.tvRes1080p, R.id.tvBubbleNone);
        assertTrue(activity.findViewById(R.id.llQualSec).isShown());
        // The four values are joined into one string so that a single failure shows all of them:
        // transcode 1, best quality 3, 1080p 3, no bubble 2.
        assertEquals("1 3 3 2", settings.methodIndex + " " + settings.qualityIndex + " " + settings.resolutionIndex + " " + settings.upperBubble);

        // no removable volume here, so Reset gives the lowest tier and redraws the bars with it
        click(activity, R.id.butReset);
        // Reset keeps the method at 1 and drops quality and resolution to 0, and the next two
        // checks confirm that the bars follow.
        assertEquals("1 0 0", settings.methodIndex + " " + settings.qualityIndex + " " + settings.resolutionIndex);
        assertEquals(0, selected(activity, R.id.bbQualBar));
        assertEquals(0, selected(activity, R.id.bbResBar));
        // Great and 720p are picked here so that the reopened bars should read 2 and 2.
        click(activity, R.id.tvQualGreat, R.id.tvRes720p);

        dpadRight(activity, R.id.sbCCSize);
        dpadRight(activity, R.id.sbCCBackground);
        click(activity, R.id.flCCStyleYellow);
        // The caption size and background move from 40 and 100 to 41 and 101, and yellow is style
        // 2.
        assertEquals("41 101 2", settings.ccSize + " " + settings.ccBackground + " " + settings.ccStyleIndex);
        // The black style preview is rescaled for the new caption size.
        assertEquals(0.705f, activity.findViewById(R.id.tvCCStyleBlack).getScaleY(), 1e-6);
        // setAlpha(101) on an opaque ColorDrawable keeps 255 * 101 / 256
        assertEquals(100, ((ColorDrawable) activity.findViewById(R.id.tvCCStyleYellow).getBackground()).getAlpha());
        assertEquals(255, ((ColorDrawable) activity.findViewById(R.id.fragment_settings).getBackground()).getAlpha()); // the screen stays opaque

        // The shadow pool records which raw resources were played, so the preview sounds can be
        // checked without audio output.
        ShadowSoundPool sounds = shadowOf(AppState.soundPool);
        // Turning a sound switch on plays its own sample as a preview, and fail must not play
        // until its own switch is turned on.
        click(activity, R.id.swSoundOnDownload);
        assertTrue(sounds.wasResourcePlayed(R.raw.success));
        assertFalse(sounds.wasResourcePlayed(R.raw.fail));
        click(activity, R.id.swSoundOnFailure);
        assertTrue(sounds.wasResourcePlayed(R.raw.fail));
        // comSkipWatching starts true, so one click turns it off, while the other switches start
        // false and become true.
        click(activity, R.id.swDemoMode, R.id.swComSkipWatching, R.id.swComSkipDownloads, R.id.swExtPlayerAC3, R.id.swExtPlayerAAC);
        assertTrue(settings.demoMode && settings.soundOnDownload && settings.soundOnFailure && !settings.comSkipWatching
                && settings.comSkipDownload && settings.externalPlayerForSurround && settings.externalPlayerForStereo);

        // The button fires an ACTION_VIEW intent at a store page, which Robolectric records
        // instead of launching.
        click(activity, R.id.butGetExtPlayer);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.videolan.vlc", store.getDataString());

        click(activity, R.id.tvStorageApp);
        AlertDialog volumes = ShadowAlertDialog.getLatestAlertDialog();
        // The first volume entry shows its free space with one decimal, and either separator is
        // accepted because the decimal mark depends on locale.
        assertTrue(shadowOf(volumes).getItems()[0].toString().matches("Internal Storage \\(\\d+[.,]\\d GB free\\)"));
        shadowOf(volumes).clickOnItem(0);
        // Picking internal storage stores the first app-specific external files directory as the
        // path.
        assertEquals(activity.getExternalFilesDirs("")[0].getAbsolutePath(), settings.path);
        assertTrue(text(activity, R.id.tvDownloadDir).endsWith(" GB free)\n\n" + settings.path));

        click(activity, R.id.tvStorageSAF);
        // The folder choice goes through the system tree picker, and receiveResult hands the
        // chosen tree URI back as the activity's result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = FolderDocumentsProvider.treeUri();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), settings.path);
        // The app takes a persistable permission on the tree, so the stored URI stays usable after
        // a restart.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Selected:\n" + Uri.decode(tree.toString()), text(activity, R.id.tvDownloadDir));

        leave(activity);
        // After leaving, the settings screen's root view is gone, and both the title and the
        // search item are back as they were before.
        assertNull(activity.findViewById(R.id.fragment_settings));
        assertEquals(title, activity.getActionBarTitle());
        assertEquals(searchShown, search.isVisible());

        open(activity);
        // Each reopened bar is drawn from the stored settings: transcode 1, great 2, 720p 2, no
        // bubble 2, and storage 1 for the picked folder.
        assertEquals("1 2 2 2 1", selected(activity, R.id.bbTranscodeBar) + " " + selected(activity, R.id.bbQualBar) + " "
                + selected(activity, R.id.bbResBar) + " " + selected(activity, R.id.bbUpperBubble) + " " + selected(activity, R.id.bbStorageBar));
        assertEquals(41, ((SeekBar) activity.findViewById(R.id.sbCCSize)).getProgress());
        assertEquals(101, ((SeekBar) activity.findViewById(R.id.sbCCBackground)).getProgress());
        // Only the chosen yellow style carries the highlight outline, and the other styles keep
        // the plain one.
        assertEquals(R.drawable.background_rounded_outline_highlight, drawableOf(activity, R.id.flCCStyleYellow));
        assertEquals(R.drawable.background_rounded_outline_none, drawableOf(activity, R.id.flCCStyleWhite));
        assertTrue(checked(activity, R.id.swDemoMode) && checked(activity, R.id.swSoundOnDownload) && checked(activity, R.id.swSoundOnFailure)
                && !checked(activity, R.id.swComSkipWatching) && checked(activity, R.id.swExtPlayerAC3) && checked(activity, R.id.swExtPlayerAAC));
        // For a picked folder, the directory line shows the decoded tree URI instead of a
        // free-space figure.
        assertEquals("Selected:\n" + Uri.decode(tree.toString()), text(activity, R.id.tvDownloadDir));
    }
}
