/*
 * Checks that SurfaceColorOverlay lightens only the stored surface colour, with a white overlay
 * whose strength grows with elevation. Other colours, zero elevation and a disabled overlay leave
 * the colour untouched. Its settings are read from shared preferences when the object is built, so
 * a changed preference needs a new instance.
 */
package app.ui.color;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ui.resources.PreferenceKeys;

@RunWith(RobolectricTestRunner.class)
public class SurfaceColorOverlayTest {

    @Test
    public void tintsOnlyTheStoredSurfaceColourByElevation() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE);
        // The overlay is turned on and set to white, and 0xFF121212 is stored as the only colour
        // to tint.
        prefs.edit().putBoolean(PreferenceKeys.OVERLAY_ENABLED, true).putInt(PreferenceKeys.OVERLAY_COLOR, Color.WHITE)
                .putInt(PreferenceKeys.SURFACE_COLOR, 0xFF121212).commit();
        SurfaceColorOverlay overlay = new SurfaceColorOverlay(context);

        // Density 1, elevation 1: white at (ln 2 * 4.5 + 2) / 100 = 5.1%, 0x12 becoming 0x1E.
        assertEquals(0xFF1E1E1E, overlay.compositeOverlayIfNeeded(0xFF121212, 1));
        assertEquals(0x801E1E1E, overlay.compositeOverlayIfNeeded(0x80121212, 1)); // alpha kept
        assertEquals(Color.WHITE, overlay.compositeOverlayIfNeeded(0xFF121212, 1e10f)); // capped at 1
        // With zero elevation the colour comes back unchanged, although the formula alone would
        // still give 2%.
        assertEquals(0xFF121212, overlay.compositeOverlayIfNeeded(0xFF121212, 0));
        assertEquals(0xFF336699, overlay.compositeOverlayIfNeeded(0xFF336699, 8)); // not the surface

        // The flag is read in the constructor, so a new overlay is built after it is turned off.
        prefs.edit().putBoolean(PreferenceKeys.OVERLAY_ENABLED, false).commit();
        assertEquals(0xFF121212, new SurfaceColorOverlay(context).compositeOverlayIfNeeded(0xFF121212, 8));
    }
}
