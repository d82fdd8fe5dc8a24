/*
 * Tints surface-colored backgrounds by elevation. The constructor reads the overlay switch,
 * overlay color, surface color and display density once. compositeOverlayIfNeeded passes any other
 * color through unchanged; surface colors are blended toward the overlay color by an alpha that
 * grows logarithmically with elevation.
 */
package app.ui.color;

import android.content.Context;
import android.graphics.Color;

import theme.BooleanPrefsReader;
import palette.IntPrefsReader;
import ui.resources.PreferenceKeys;
import androidx.core.graphics.ColorUtils;

public class SurfaceColorOverlay {
    private final boolean overlayEnabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public SurfaceColorOverlay(Context context) {
        this.overlayEnabled = BooleanPrefsReader.read(context, PreferenceKeys.OVERLAY_ENABLED, false);
        this.overlayColor = IntPrefsReader.read(context, PreferenceKeys.OVERLAY_COLOR, Color.TRANSPARENT);
        this.surfaceColor = IntPrefsReader.read(context, PreferenceKeys.SURFACE_COLOR, Color.TRANSPARENT);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
    }

    /**
     * Alpha is (ln(1 + elevation / density) × 4.5 + 2) / 100, capped at 1. Example: elevation 2,
     * density 2 gives ln 2 ≈ 0.693, × 4.5 ≈ 3.12, + 2 = 5.12, so about 0.051.
     */
    public float calculateOverlayAlpha(float elevationDp) {
        if (this.density <= 0.0f || elevationDp <= 0.0f) {
            return 0.0f;
        }
        return Math.min(((((float) Math.log1p(elevationDp / this.density)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
    }

    public int compositeOverlay(int baseColor, float elevationDp) {
        float overlayAlpha = calculateOverlayAlpha(elevationDp);
        int originalAlpha = Color.alpha(baseColor);
        int opaqueColor = ColorUtils.setAlphaComponent(baseColor, 255);
        // The blend works on the opaque color, and the base color's own alpha is restored
        // afterwards.
        return ColorUtils.setAlphaComponent(IntPrefsReader.blend(opaqueColor, this.overlayColor, overlayAlpha), originalAlpha);
    }

    public int compositeOverlayIfNeeded(int backgroundColor, float elevationDp) {
        if (!this.overlayEnabled || !isSurfaceColor(backgroundColor)) {
            return backgroundColor;
        }
        return compositeOverlay(backgroundColor, elevationDp);
    }

    public boolean isOverlayEnabled() {
        return this.overlayEnabled;
    }
}
