package theme;

import android.content.Context;

import ui.resources.PreferenceKeys;

public final class BooleanPrefsReader {

    /**
     * The stored value of key, or defaultValue when nothing is stored under it.
     */
    public static boolean read(Context context, String key, boolean defaultValue) {
        // Shares the private store named by PreferenceKeys; a non-boolean under key throws
        // ClassCastException.
        return context.getSharedPreferences(PreferenceKeys.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
