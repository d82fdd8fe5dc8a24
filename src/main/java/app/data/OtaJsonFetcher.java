/*
 * Posts to a path on a server's port 8885 and hands the JSON object reply to the listener. The
 * show and recording passed in go along with it unchanged.
 */
package app.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvidex.tablogo.entity.Server;

import app.shows.ShowList.Show;
import app.shows.ShowRecords.Recording;
import app.state.AppState;

import app.util.Log2;

import com.android.volley.RetryPolicy;

import org.json.JSONObject;

import com.android.volley.toolbox.JsonObjectRequest;

public class OtaJsonFetcher {

    private static final AppState app = AppState.getInstance();

    public interface JsonResultListener {
        void onResult(JSONObject json, Show show, Recording recording);
    }

    public OtaJsonFetcher(Server server, String requestUrl, final Show show, final Recording recording, final JsonResultListener listener) {

        final String baseUrl = "http://" + server.getCurrent_address()+":8885";
        String reqUrl = baseUrl+requestUrl;

        server.getServer_id();
        server.getCache_key();

        // With a null body the POST carries no content; the reply must parse as a JSON object, or
        // Volley reports an error instead.
        final Request<JSONObject> readPostReq = new JsonObjectRequest(Request.Method.POST, reqUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResult(response, show, recording);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a log line is written and onResult is never called, so callers
                // see no result.
                Log2.log("ota2GO", "Error " + error.getMessage());
            }
        }
        );

        // This is the same policy as the batch fetcher: a 50-second timeout per attempt, and retry
        // rethrows, so a single timeout ends the request.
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
