/*
 * Loads color state lists and drawables by resource id. From API 23 color lists come straight from
 * the framework; below that, loadColorStateList checks a per-Context cache, then inflates the XML
 * itself, caches the result with a snapshot of the Configuration, and falls back to ContextCompat
 * when the id is a plain color or inflation fails. Cache reads and writes share one lock, and a
 * cached entry is dropped once the Context's configuration differs from its snapshot.
 */
package compat.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ResourceLoader {

    /**
     * One reusable TypedValue per thread, so isColorResource avoids allocating on each call
     * without sharing a mutable object between threads.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();

    /**
     * Weak keys let a Context be garbage-collected together with its cached lists; each Context
     * maps resource ids to entries.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache =
            new WeakHashMap<>(0);

    /**
     * Guards every access to colorCache, since neither WeakHashMap nor SparseArray is thread-safe
     * on its own.
     */
    private static final Object cacheLock = new Object();


    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList csl, Configuration config) {
            colorStateList = csl;
            configuration = config;
        }
    }

    private static void cacheColorStateList(Context context, int id, ColorStateList list) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> contextCache = colorCache.get(context);
            if (contextCache == null) {
                contextCache = new SparseArray<>();
                colorCache.put(context, contextCache);
            }
            // The Configuration is copied so later changes to the live object cannot make a stale
            // entry compare equal.
            contextCache.append(id, new CacheEntry(list, new Configuration(context.getResources().getConfiguration())));
        }
    }

    private static ColorStateList getCachedColorStateList(final Context context, final int id) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> contextCache = colorCache.get(context);
            if (contextCache != null && contextCache.size() > 0) {
                final CacheEntry entry = contextCache.get(id);
                if (entry != null) {
                    // Check that the config hasn't changed
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        // A changed configuration, such as a new locale or night mode, can resolve
                        // the XML differently, so the stale entry is evicted and the null result
                        // sends the caller back to inflation.
                        contextCache.remove(id);
                    }
                }
            }
        }
        return null;
    }


    public static ColorStateList loadColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        // Pre-23 path: a selector XML id is inflated once, then served from this cache until the
        // Context's configuration changes.
        final ColorStateList cached = getCachedColorStateList(context, resId);
        if (cached != null) {
            return cached;
        }

        final ColorStateList csl = inflateColorStateList(context, resId);
        if (csl != null) {
            cacheColorStateList(context, resId, csl);
            return csl;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        // Delegates to AppCompat's restricted internal resource manager, whose use the class-level
        // SuppressLint covers.
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueHolder.set(tv);
        }
        return tv;
    }

    private static ColorStateList inflateColorStateList(final Context context, final int resId) {
        // A plain color value has no XML to parse, so returning null makes loadColorStateList fall
        // through to ContextCompat.
        if (isColorResource(context, resId)) {
            // Let the framework try and inflate the ColorStateList
            return null;
        }

        final Resources r = context.getResources();
        final XmlResourceParser xml = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
        } finally {
            // Closed in finally so the parser is released whether inflation returned a list or
            // threw.
            xml.close();
        }
        return null;
    }

    private static boolean isColorResource(final Context context, int id) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();

        // Let's grab the type from the resource value
        r.getValue(id, value, true);

        // Because getValue resolves references, a color resource aliasing another color is judged
        // by its final value; any type in the color-int range, such as #RGB or #AARRGGBB, counts.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
