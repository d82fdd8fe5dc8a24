package ui.resources;

/**
 * Keys of the overlay settings in the app's settings store.
 */
public final class PreferenceKeys {
    /**
     * Renaming this store loses every value already saved under it.
     */
    public static final String PREFS_NAME = "TAB-Prefs";

    public static final String OVERLAY_ENABLED = "bOverlayEnabled";
    public static final String OVERLAY_COLOR = "iOverlayColor";
    public static final String SURFACE_COLOR = "iSurfaceColor";
}
