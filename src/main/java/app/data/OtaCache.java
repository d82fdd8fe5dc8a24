package app.data;

import app.state.AppState;

import androidx.collection.LruCache;

/**
 * The caches are static but are created only by the constructor, so one instance must be built
 * before get, put or getAgeMillis, or they hit a null cache.
 */
public class OtaCache {

    private static final AppState app = AppState.getInstance();

    private static LruCache<String, String> valueCache = null;
    private static LruCache<String, Long> timeCache = null;

    public OtaCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as the cache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache
        final int cacheSize = maxMemory / 8;

        OtaCache.valueCache = new LruCache<String, String>(cacheSize);
        // Timestamps get one twenty-fourth of the value budget; e.g. a 256 MB heap gives 32768 for
        // values and 1365 for times.
        OtaCache.timeCache = new LruCache<String, Long>(cacheSize / 24);
    }

    public static void put(String key, String value) {
        // A refetched key replaces its old value, so the stored time is when the value last
        // arrived.
        OtaCache.valueCache.put(key, value);
        OtaCache.timeCache.put(key, System.currentTimeMillis());
    }

    public static long getAgeMillis(String key) {
        Long in = OtaCache.timeCache.get(key);
        long inTime = in == null ? 0 : in.longValue();
        // A missing timestamp reports 999999999 ms so the caller treats the entry as stale.
        if( inTime > 0) return System.currentTimeMillis() - inTime;
        else return 999999999;
    }

    public static String get(String key) {
        return OtaCache.valueCache.get(key);
    }
}
