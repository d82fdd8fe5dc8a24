/*
 * Issues a GET and passes the reply text to the listener, along with the scheme-and-host part of
 * the URL and the show, recording and data given by the caller, untouched. With a server, localUrl
 * is a path appended to its address on port 80; without one, localUrl must already be a full URL.
 */
package app.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvidex.tablogo.entity.Server;

import app.shows.ShowList.Show;
import app.shows.ShowRecords.Recording;
import app.state.AppState;

import java.net.MalformedURLException;
import java.net.URL;

import app.util.Log2;

import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.StringRequest;

public class OtaStringFetcher {

    private static final AppState app = AppState.getInstance();

    public static interface StringResultListener {
        void onResult(String baseUrl, String response, Show show, Recording recording, String data);
    }

    public OtaStringFetcher(final Server server, String localUrl, final Show show, final Recording recording, final String data, final StringResultListener listener) {

        String reqUrl = localUrl;

        if( server != null ) {
            final String baseUrl = "http://" + server.getCurrent_address() + ":80";
            reqUrl = baseUrl + localUrl;
        }

        URL host = null;
        try {
            host = new URL(reqUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        final String hostUrl = host.getProtocol() + "://" + host.getHost();

        final Request<String> readGetReq = new StringRequest(Request.Method.GET, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResult(hostUrl, response, show, recording, data);
                    } //end response
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and onResult is not called.
                Log2.log("ota2GO", "Error " + error.getMessage());
            }
        }
        );
        // The 50-second timeout applies to one attempt only, since retry rethrows the error.
        app.requestQueue.add(readGetReq.setTag("tag_ota").setRetryPolicy(new RetryPolicy() {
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
