/*
 * Tests settings rules: configureDefaults choosing method, quality and resolution from the free
 * space of removable volumes, each settings bar writing its button index into AppState.settings,
 * caption previews scaled and shaded from caption settings, the volume dialog leaving out volumes
 * that fail to measure, and the storage label for each kind of path. Screen steps use
 * SettingsTest's start, open, leave, click, selected and drawableOf. Volumes are File subclasses
 * whose getUsableSpace returns a set size or throws; they reach the code either through a
 * ContextWrapper or through the Volumes shadow on ContextImpl.
 */
package app.recordings;

import static app.recordings.SettingsTest.click;
import static app.recordings.SettingsTest.drawableOf;
import static app.recordings.SettingsTest.leave;
import static app.recordings.SettingsTest.open;
import static app.recordings.SettingsTest.selected;
import static app.recordings.SettingsTest.start;
import static com.fenvidex.tablogo.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.state.AppState;

import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;

import java.io.File;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** A storage volume with the given free gigabytes; a negative size fails to measure. */
    static File volume(String name, double gigabytes, boolean removable) {
        File volume = new File(RuntimeEnvironment.getApplication().getFilesDir(), name) {
            @Override
            public long getUsableSpace() {
                if (gigabytes < 0)
                    throw new SecurityException("unmounted");
                // Gigabytes as binary units: 10 becomes 10 * 1024^3 bytes.
                return (long) (gigabytes * 1024 * 1024 * 1024);
            }
        };
        // Marked so Environment reports it removable, the only kind configureDefaults counts.
        ShadowEnvironment.setExternalStorageRemovable(volume, removable);
        return volume;
    }

    /** configureDefaults on a device with these volumes: method, quality and resolution, as saved. */
    static String defaults(File... volumes) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE);
        // A fresh Settings over the stored prefs; reading a second one afterwards shows what was
        // saved, not what sits in memory.
        AppState.settings = new AppState.Settings(prefs);
        SettingsFragment.configureDefaults(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return volumes;
            }
        });
        AppState.Settings saved = new AppState.Settings(prefs);
        return saved.methodIndex + " " + saved.qualityIndex + " " + saved.resolutionIndex;
    }

    @Test
    public void defaultsFollowTheLargestRemovableVolume() {
        // Per these cases: the largest removable volume decides; 10 GB gives method 0 and 9.9
        // gives method 1; quality and resolution are 2 from 6 GB, 1 from 2 to 5.9 GB and 0 below
        // 2.
        assertEquals("0 2 2", defaults(volume("a", 10, true)));
        assertEquals("1 2 2", defaults(volume("a", 9.9, true), volume("b", 6, true), volume("c", 500, false)));
        assertEquals("1 1 1", defaults(volume("a", 2, true), volume("b", 5.9, true)));
        assertEquals("1 0 0", defaults(volume("a", 1.9, true)));
        // A non-removable volume is ignored however large, giving the same result as no space.
        assertEquals("1 0 0", defaults(volume("a", 500, false)));
        // The volume that throws is skipped and the 7 GB one decides.
        assertEquals("1 2 2", defaults(volume("a", -1, true), volume("b", 7, true)));
    }

    @Test
    public void eachButtonOfEachBarIsReadBackIntoTheSettings() throws Exception {
        TopActivity activity = start();
        open(activity);
        int[] bars = {R.id.bbTranscodeBar, R.id.bbQualBar, R.id.bbResBar, R.id.bbUpperBubble};
        IntSupplier[] fields = {() -> AppState.settings.methodIndex, () -> AppState.settings.qualityIndex,
                () -> AppState.settings.resolutionIndex, () -> AppState.settings.upperBubble};
        for (int bar = 0; bar < bars.length; bar++) {
            ViewGroup buttons = activity.findViewById(bars[bar]);
            // Clicking from last button to first means each click after the first picks a
            // different index than the one before, so a setting that did not change fails.
            for (int button = buttons.getChildCount() - 1; button >= 0; button--) {
                buttons.getChildAt(button).performClick();
                assertEquals(button, fields[bar].getAsInt());
                assertEquals(button, selected(activity, bars[bar]));
            }
        }
    }

    /** Opens Settings with these caption settings saved; asserts the three previews' scale and alpha. */
    static void assertPreviews(TopActivity activity, int size, int background, int style, float scale, int alpha) {
        // Saved before Settings opens, so the screen reads them when it builds the previews.
        AppState.settings.ccSize = size;
        AppState.settings.ccBackground = background;
        AppState.settings.ccStyleIndex = style;
        AppState.settings.save();
        open(activity);
        int[] previews = {R.id.tvCCStyleWhite, R.id.tvCCStyleBlack, R.id.tvCCStyleYellow};
        int[] frames = {R.id.flCCStyleWhite, R.id.flCCStyleBlack, R.id.flCCStyleYellow};
        // Worked from the three calls: size 0, 50 and 100 give scale 0.5, 0.75 and 1.0, and the
        // background value becomes the preview's alpha unchanged.
        for (int i = 0; i < 3; i++) {
            View preview = activity.findViewById(previews[i]);
            assertEquals(scale, preview.getScaleX(), 1e-6);
            assertEquals(scale, preview.getScaleY(), 1e-6);
            assertEquals(alpha, ((ColorDrawable) preview.getBackground()).getAlpha());
            // Only the preview at the style index gets the highlight frame; style 3 highlights
            // none of the three.
            assertEquals(i == style ? R.drawable.background_rounded_outline_highlight : R.drawable.background_rounded_outline_none,
                    drawableOf(activity, frames[i]));
        }
        // Leaving lets the next call open Settings afresh with its new values.
        leave(activity);
    }

    @Test
    public void captionPreviewsScaleShadeAndHighlight() throws Exception {
        TopActivity activity = start();
        assertPreviews(activity, 0, 0, 0, 0.5f, 0);
        assertPreviews(activity, 100, 255, 1, 1.0f, 255);
        assertPreviews(activity, 50, 128, 3, 0.75f, 128);
    }

    /** The app's storage volumes, as a device with more than one reports them. */
    @Implements(className = "android.app.ContextImpl")
    public static class Volumes extends ShadowContextImpl {
        /**
         * Set by the test before the activity starts, and returned for any type.
         */
        static File[] volumes;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return volumes;
        }
    }

    @Test
    @Config(shadows = Volumes.class)
    public void aVolumeThatCannotBeMeasuredIsNotOfferedNorChosen() throws Exception {
        File card = volume("card", 7, true);
        // The slot throws when measured, so only the card can be listed.
        Volumes.volumes = new File[] {volume("slot", -1, true), card};
        TopActivity activity = start();
        open(activity);
        click(activity, R.id.tvStorageApp);
        AlertDialog volumes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(volumes).getItems().length);
        // The single listed item is the card, and choosing it saves its absolute path.
        shadowOf(volumes).clickOnItem(0);
        assertEquals(card.getAbsolutePath(), AppState.settings.path);
    }

    /** Opens Settings with this download path saved; returns the storage label and selected button. */
    static String label(TopActivity activity, String path) {
        // Saved before Settings opens, since the label is built from the saved path.
        AppState.settings.path = path;
        AppState.settings.save();
        open(activity);
        // Index of the selected storage button, then the label text.
        String label = selected(activity, R.id.bbStorageBar) + " " + text(activity, R.id.tvDownloadDir);
        leave(activity);
        return label;
    }

    @Test
    public void storageLabelTellsEachKindOfPath() throws Exception {
        TopActivity activity = start();
        File internal = activity.getExternalFilesDirs("")[0];
        // A second external directory, marked removable, to get the removable wording.
        File card = ShadowEnvironment.addExternalDir("card");
        ShadowEnvironment.setExternalStorageRemovable(card, true);

        // An empty path selects button 0 and shows no folder.
        assertEquals("0 (none selected)", label(activity, ""));
        // A content Uri selects button 1 and shows its path decoded, %2F as "/" and %20 as a
        // space.
        assertEquals("1 Selected:\ncontent://storage.folders/tree/root/TV Shows",
                label(activity, "content://storage.folders/tree/root%2FTV%20Shows"));
        // A plain path selects button 0 and shows its kind and free space to one decimal, with
        // either a dot or comma as the decimal mark, then the path.
        assertTrue(label(activity, internal.getPath()).matches("0 Internal Storage \\(\\d+[.,]\\d GB free\\)\n\n" + internal.getPath()));
        assertTrue(label(activity, card.getPath()).matches("0 Removable Storage \\(\\d+[.,]\\d GB free\\)\n\n" + card.getPath()));
    }
}
