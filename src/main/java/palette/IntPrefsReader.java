package palette;

import android.content.Context;
import androidx.core.graphics.ColorUtils;

import ui.resources.PreferenceKeys;

public final class IntPrefsReader {

    /**
     * The stored value of key, or defaultValue when nothing is stored under it.
     */
    public static int read(Context context, String key, int defaultValue) {
        // Reads the app's private preferences file named by PreferenceKeys.PREFS_NAME.
        return context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Mixes each channel of overlay into base by ratio: 0 keeps base, 1 gives overlay.
     */
    public static int blend(int base, int overlay, float ratio) {
        // Alpha blends too. Example: opaque black and opaque white at 0.5 give 0xFF7F7F7F.
        return ColorUtils.blendARGB(base, overlay, ratio);
    }
}
