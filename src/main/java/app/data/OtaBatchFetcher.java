/*
 * Fetches a batch of entries by id from the /batch endpoint on a server's port 8885, answering
 * from OtaCache where it can. The constructor first walks the ids. It delivers cached values to
 * the listener at once and collects the rest, plus cached ones older than five minutes, into one
 * array that becomes the POST body. The response object is keyed by entry id, and each value is
 * cached and then delivered. A stale id therefore reaches onEntry twice: first from the cache,
 * then again with fresh data.
 */
package app.data;

import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fenvidex.tablogo.entity.Server;

import app.state.AppState;

import java.util.Iterator;

import app.util.Log2;

import com.android.volley.RetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaBatchFetcher {

    private static final AppState app = AppState.getInstance();

    public static interface EntryListener {
        void onEntry(String entry_id, JSONObject json);
    }

    public OtaBatchFetcher(final Server server, JSONArray entry_ids, final EntryListener listener, final boolean useCache) {

        final String baseUrl = "http://" + server.getCurrent_address()+":8885";
        String reqUrl = baseUrl+"/batch";

        final JSONArray uncached = new JSONArray();
        for( int i = 0; i < entry_ids.length(); i++) {
            //Skip if in cache
            if(useCache) {
                // Any exception here is swallowed; if a cached value isn't valid JSON, that id is
                // neither delivered nor requested.
                try {
                    // The key joins server id, cache key and entry id, so the same entry id under
                    // another server id or cache key is kept apart; the response handler builds
                    // the same form.
                    final String keyName = server.getServer_id() +":"+server.getCache_key()+":"+entry_ids.getString(i);
                    final String cachedVal = OtaCache.get(keyName);
                    if(cachedVal != null) {
                        listener.onEntry(entry_ids.getString(i), new JSONObject(cachedVal));
                        final long age = OtaCache.getAgeMillis(keyName);
                        // 300000 ms is five minutes: a value cached six minutes ago is delivered
                        // now and also refetched. A key with no stored time reads as 999999999 ms
                        // old, so it is refetched too.
                        if ( age > 300000 ) uncached.put(entry_ids.getString(i));
                    } else {
                        uncached.put(entry_ids.getString(i));
                    }
                } catch( Exception e) {}
            } else {
                try {
                    uncached.put(entry_ids.getString(i));
                } catch( JSONException e) {}
            }
        }

        // The POST goes out even when every id was served fresh from cache, with [] as the body.
        final Request<JSONObject> readPostReq = new JsonPostRequest(Request.Method.POST, reqUrl, uncached,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject entries) {
                        Iterator<String> keys = entries.keys();

                        while( keys.hasNext() ) {
                            String key = keys.next();

                            try {
                                // Response values are stored, as their JSON text, only when
                                // caching is on, so later calls with useCache can reuse them.
                                if (useCache) {
                                    // OtaCache.put replaces a stale entry refetched here, with a
                                    // new timestamp.
                                    OtaCache.put(server.getServer_id()+":"+server.getCache_key()+":"+key, entries.getString(key));
                                }

                                // A value that isn't an object throws here, and only that key is
                                // skipped; the loop goes on.
                                listener.onEntry(key, entries.getJSONObject(key));
                            } catch ( JSONException e) {
                                e.printStackTrace();
                            }
                        } //each loop
                    } //end response
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so the listener hears nothing for ids that weren't
                // served from cache.
                Log2.log("ota2GO", "Error " + error.getMessage());
            }
        }
        );

        // The retry count and timeout come from this anonymous policy; retry throws the error, so
        // a timeout goes straight to the error listener.
        app.requestQueue.add(readPostReq.setTag("tag_ota").setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
        }));
    }

}
