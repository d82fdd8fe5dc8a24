/*
 * Finds servers on the local network, hands the chosen one to the host activity and then shows the
 * recordings screen. When the view is created it navigates at once if appState already holds
 * servers; otherwise it runs DiscoverTask, which sends UDP broadcast probes, listens for replies
 * and asks each replying address for its server description over HTTP through Volley. Replies
 * collect in the shared appState.servers list. When listening ends, onPostExecute selects one
 * server, falls back to offline downloads, or shows retry and manual-address controls.
 * navigateToLibrary then notifies the listener and, after a delay, swaps in RecordingsFragment.
 */
package app.recordings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.entity.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.util.Log2;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import app.state.AppState;

public class ServerDiscoveryFragment extends Fragment implements View.OnClickListener {
    /**
     * Process-wide shared state: the server list, selected index, settings, request queue and
     * offline flag are read and written here from the UI thread, the background task and Volley
     * callbacks.
     */
    private static final AppState appState = AppState.getInstance();
    private static final Context nullContext = null;
    public ProgressBar progressBar;
    View rootView;
    private Animation slideInAnimation;
   
    private FragmentListener listener;
    /**
     * Counts discovery runs that ended with no server; from the second such run the manual-address
     * controls are shown even when the address box is empty.
     */
    private int failedAttempts = 0;
    /**
     * Read from the bGoToDownloads argument in onCreateView; it chooses downloads over recordings
     * navigation and becomes appState.offline when the recordings screen is shown.
     */
    private boolean goToDownloads = false;

    public static ServerDiscoveryFragment newInstance() {
        ServerDiscoveryFragment fragment = new ServerDiscoveryFragment();
        return fragment;
    }

    /**
     * Implemented by the host activity: onAttach rejects any context that does not implement it
     * and onDetach clears the reference, which is why each call is guarded by a null check.
     */
    public interface FragmentListener {

        void setTitle(String title);

        void onServerSelected(Server server, boolean navigateToRecording);

        void onNavigate(int resourceID);

    }
    /**
     * Reports the selected server first. Only when serverIndex is not negative does it switch the
     * navigation item and then, 750 ms later, pop the back stack and show a fresh
     * RecordingsFragment.
     */
    public void navigateToLibrary(){
        if (listener != null) {
            try {
                // appState.serverIndex may be -1 or past the end here; the resulting exception is
                // swallowed and navigation still proceeds on the count check below.
                listener.onServerSelected(appState.servers.get(appState.serverIndex), true);
            } catch (Exception e) {

            }

        }
        if (appState.serverIndex >= 0) {
            if (listener != null) {
                if (goToDownloads) {
                    listener.onNavigate(R.id.nav_downloads);
                }
                else{
                    listener.onNavigate(R.id.nav_recordings);
                }
            }
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed step re-reads getActivity because the fragment may be detached
                    // within the 750 ms; a null activity skips the swap.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        try {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            if (fm != null) {
                                if (fm.getBackStackEntryCount() > 0) {
                                    // With a null name and no flags only the top back-stack entry
                                    // is popped, and the pop is queued ahead of the replace below.
                                    fm.popBackStack(null, 0);
                                }
                                FragmentTransaction ft = fm.beginTransaction();

                                // The recordings screen runs offline exactly when this fragment
                                // was opened for downloads.
                                appState.offline = goToDownloads;
                                Fragment fragment = RecordingsFragment.newInstance("null", "null");
                                ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown);
                                ft.replace(R.id.topContainer, fragment);
                                ft.commit();
                            }
                        }
                        catch (Exception e){

                        }
                    }
                }
            }, 750);
        }
    }

    /**
     * Asks one address for its server description with an HTTP GET on port 8885 through the shared
     * Volley queue. The result is handled later in Volley's callbacks, not by the caller, and
     * synchronized covers only building and queuing the request. manualSearch true marks an
     * address typed by the user: a first server found this way is selected and opened at once.
     */
    public synchronized void requestServerInfo(String address, final boolean manualSearch) {
        String url = "http://" + address + ":8885/server/info";
        // Looked up now and captured by both listeners, so the callbacks update the view that
        // existed when the request was queued.
        final TextView tvDiscovery = (TextView) rootView.findViewById(R.id.tvDiscover);
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Parsed with Gson into a Server. A server whose local address is already
                        // in the list is dropped, so repeated replies from one server add it only
                        // once.
                        Server server = appState.gson.fromJson(response.toString(), Server.class);
                        boolean exists = false;
                        for (Server s: appState.servers){
                            if (s.getLocal_address().equals(server.getLocal_address())){
                                exists = true;
                                break;
                            }
                        }
                        if (exists){
                            return;
                        }
                        // Set to the address this request went to, before the server joins the
                        // shared list.
                        server.setCurrent_address(address);
                        appState.servers.add(server);

                        try {
                            if (appState.servers.size() == 1) {
                                // If only one server that was found
                                tvDiscovery.setText("Found Tablo: " + response.get("name"));
                                ImageView image = (ImageView) rootView.findViewById(R.id.ivTabloPic);
                                image.startAnimation(slideInAnimation);
                                image.setVisibility(View.VISIBLE);
                                // Only manual searches auto-select here; servers found by
                                // broadcast are chosen in onPostExecute after the listen window
                                // ends.
                                if (manualSearch) {
                                    appState.serverIndex = 0; 
                                    appState.settings.lastConnectedTablo = appState.servers
                                            .get(appState.serverIndex).getLocal_address();
                                    appState.settings.save();

                                    navigateToLibrary();

                                    }
                              } else {
                                  // A second or later server only updates the count; the choice
                                  // among several is made in onPostExecute.
                                  tvDiscovery.setText("Found " + appState.servers.size()
                                          + " Tablos");
                              }
                        } catch (Exception jsonException) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any request failure, even for one address among several, switches the
                        // screen to the not-found state and reveals retry, manual connect and the
                        // address box.
                        progressBar.setVisibility(View.INVISIBLE);
                        tvDiscovery.setText("No Tablos found");
                        Button btn = (Button) rootView.findViewById(R.id.pbTryAgain);
                        btn.startAnimation(slideInAnimation);
                        btn.setVisibility(View.VISIBLE);
                        btn = (Button) rootView.findViewById(R.id.pbManualConnect);
                        btn.startAnimation(slideInAnimation);
                        btn.setVisibility(View.VISIBLE);
                        EditText et = (EditText) rootView.findViewById(R.id.etAddress);
                        et.startAnimation(slideInAnimation);
                        et.setVisibility(View.VISIBLE);
                    }
                }
        );



        // Tag shared by every server info request, usable for cancelling them as a group through
        // the queue.
        jsonObjectRequest.setTag("tag_ota");
        // Allows 50000 for both retry-policy values, and retry throws the error, so one failure
        // goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;

            }
        });
        // The manual-connect path does not create the queue; it relies on one already made by
        // startDiscovery or by retry.
        appState.requestQueue.add(jsonObjectRequest);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            // Stored until onDetach clears it; a context without the interface throws right here.
            listener = (FragmentListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them discovery leads to the recordings screen.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            goToDownloads = bundle.getBoolean("bGoToDownloads", false);
        }
        // AppState.menu is static and can be unset before the options menu exists; when present,
        // the search item is hidden while connecting.
        if (AppState.menu != null) {
            MenuItem refreshItem = AppState.menu.findItem(R.id.action_search);
            MenuItem searchItem = AppState.menu.findItem(R.id.action_search);
            if (refreshItem != null) {
                refreshItem.setVisible(false);
            }
        }
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbDiscover);
        Button btn = (Button) rootView.findViewById(R.id.pbTryAgain);
        btn.setOnClickListener(this);
        btn = (Button) rootView.findViewById(R.id.pbManualConnect);
        btn.setOnClickListener(this);
        if (listener != null) {
            listener.setTitle("Connecting");
        }
        
        // Runs every time the view is created, so returning to this fragment either rediscovers
        // or, with servers already known, navigates straight away.
        startDiscovery();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // The empty string selects broadcast mode, and the task clears appState.servers before
        // probing, so earlier results are discarded.
        if(view.getId() == R.id.pbTryAgain){
            resetDiscoveryUi();
            TextView tvDiscovery = (TextView) rootView.findViewById(R.id.tvDiscover);
            tvDiscovery.setText("Discovering Tablos");
            if (appState.requestQueue == null) {
                appState.requestQueue = Volley.newRequestQueue(getContext());
            }
            new DiscoverTask().execute(new String[]{""});
        }
        // The typed text is passed as is; an empty box falls back to broadcast discovery because
        // doInBackground treats only non-empty text as an address.
        if(view.getId() == R.id.pbManualConnect){
            resetDiscoveryUi();
            TextView tvDiscovery = (TextView) rootView.findViewById(R.id.tvDiscover);
            tvDiscovery.setText("Searching Manually");
            EditText et = (EditText) rootView.findViewById(R.id.etAddress);
            new DiscoverTask().execute(new String[]{et.getText().toString()});
        }
    }
    /**
     * Returns the screen to its searching state: the progress bar is reset and shown, and the
     * retry, manual-connect and address views are hidden with their animations cleared so they can
     * slide in again.
     */
    public void resetDiscoveryUi(){
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        Button btn = (Button) rootView.findViewById(R.id.pbTryAgain);
        btn.clearAnimation();
        btn.setVisibility(View.INVISIBLE);
        btn = (Button) rootView.findViewById(R.id.pbManualConnect);
        btn.clearAnimation();
        btn.setVisibility(View.INVISIBLE);
        EditText et = (EditText) rootView.findViewById(R.id.etAddress);
        et.clearAnimation();
        et.setVisibility(View.INVISIBLE);

        TextView tvDiscovery = (TextView) rootView.findViewById(R.id.tvDiscover);
        tvDiscovery.setText("Discovering Tablos");
    }
    /**
     * The shared slide-in animation is built first because later callbacks start it on several
     * views; the fill flags keep each view at the animation's end state. With servers already
     * known, the network is skipped and navigation happens at once.
     */
    protected void startDiscovery() {
        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        slideInAnimation.setFillBefore(true);
        slideInAnimation.setFillEnabled(true);
        slideInAnimation.setFillAfter(true);


        if (appState.servers.size() == 0) {
            if (appState.requestQueue == null) {
                appState.requestQueue = Volley.newRequestQueue(getContext());
            }
            new DiscoverTask().execute(new String[]{""});
        }
        else{
            navigateToLibrary();
        }
    }

    /**
     * Runs discovery off the UI thread. With a non-empty first parameter it only queues one HTTP
     * lookup and returns -1, which onPostExecute ignores. Otherwise it broadcasts over UDP,
     * listens for replies and returns 0 so that onPostExecute chooses a server.
     */
    public class DiscoverTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {

            // If we are processing a manual search
            if (params.length > 0 && params[0].length() > 0) {
                final String address = params[0];
                Log2.d("ota2GO", "Searching for Tablo manually at " + address);
            	requestServerInfo(address, true);
                return -1l;
            }
            DatagramSocket broadcastSocket = null;
            //Find the server using UDP broadcast
            try {
                //Open a random port to send the package
                appState.servers.clear();
                // The sender binds any free port with broadcast enabled; replies are expected on
                // the separate fixed port 8882 opened below.
                broadcastSocket = new DatagramSocket();
                broadcastSocket.setBroadcast(true);



                // Fixed four-byte probe; a reply counts only if it starts with a different fixed
                // four-character marker, checked below.
                byte[] sendData = "BnGr".getBytes();

                DatagramPacket sendPacket;
                //Try the 255.255.255.255 first
                try {
                    // A failure here is ignored, so the per-interface broadcasts below still run.
                    sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), 8881);
                    broadcastSocket.send(sendPacket);
                    System.out.println(getClass().getName() + ">>> Request packet sent to: 255.255.255.255 (DEFAULT)");
                } catch (Exception e) {
                }
                // Broadcast the message over all the network interfaces
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                        continue; // Don't want to broadcast to the loopback interface
                    }
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        // IPv6 addresses have no broadcast address and give null, so only IPv4
                        // subnets are probed, each on port 8881.
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        if (broadcast == null) {
                            continue;
                        }

                        try {
                            sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, 8881);
                            broadcastSocket.send(sendPacket);
                        } catch (Exception e) {
                        }
                        System.out.println(getClass().getName() + ">>> Request packet sent to: " + broadcast.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
                    }
                }

                System.out.println(getClass().getName() + ">>> Done looping over all network interfaces. Now waiting for a reply!");

                //Wait for a response
                byte[] recvBuf = new byte[15000];
                // If port 8882 cannot be bound, the constructor throws and the outer catch logs
                // the error and returns 0, so onPostExecute works with whatever servers exist.
                DatagramSocket udpSocket = new DatagramSocket(8882);
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                // seconds counts 300 ms receive timeouts: with failTime 4 the loop ends after 14
                // timeouts, about 4.2 s of silence. Received packets do not increment it, so each
                // reply extends the wait.
                int seconds = 0;
                int failTime = 4;
                udpSocket.setSoTimeout(300);
                while (seconds <= failTime*3+1) {
                    try {
                        //Wait for a response
                        udpSocket.receive(packet);

                        //We have a response
                        String message = new String(packet.getData()).trim();

                        if(message.substring(0, 4).equals("bNgR")) {
                            //Check if the message is correct
                            Log2.d("ota2GO", "Tablo found at " + packet.getAddress());
                            // Each matching reply only queues an info request; the server joins
                            // the list when that HTTP response arrives, which can be after this
                            // loop ends.
                            requestServerInfo(packet.getAddress().getHostAddress(), false);
                        }
                    } catch (SocketTimeoutException e) {
                        seconds++;
                        publishProgress(seconds);
                    } catch (Exception e) {
                        // Any other receive error jumps the progress bar to step 13 but leaves
                        // seconds unchanged, so the loop keeps waiting.
                        publishProgress(failTime*3+1);
                    }
                }

                broadcastSocket.close();
                udpSocket.close();
            } catch (Exception e) {
                Log2.e("ota2GO", "Exception" + e.getMessage());
                if (broadcastSocket != null) broadcastSocket.close();
            }
            // Also reached after an exception, so onPostExecute still runs the selection logic.
            return 0l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with timeout counts 1 to 14, or 13 after an error, against the
            // bar's maximum set outside this code.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            // Manual searches return -1 and skip all of this; their outcome comes only from the
            // Volley listeners.
            if (result >= 0l) {
                progressBar.setProgress(progressBar.getMax());
                TextView tvDiscovery = (TextView) rootView.findViewById(R.id.tvDiscover);

                // The count includes only servers whose info reply was already added when
                // listening ended.
                if (appState.servers.size() == 0) {
                    appState.serverIndex = -1;
                    if (listener != null) {
                        listener.onServerSelected(null, false);
                    }
 
                    // With appState.enabled and a non-empty local library, the app switches to
                    // offline downloads instead of showing retry controls; the transaction is
                    // wrapped because getActivity may be null.
                    if (appState.enabled && !appState.library.entries.isEmpty()){
                        if (listener != null) {
                            listener.onNavigate(R.id.nav_downloads);
                        }
                        appState.offline = true;
                        try {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                            Fragment fragment = RecordingsFragment.newInstance("abc",
                                    "123");
                            ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown);
                            ft.replace(R.id.topContainer, fragment);
                            ft.commit();
                        }
                        catch (Exception e){

                        }

                        return;
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    tvDiscovery.setText("No Tablos Found");

                    Button btn = (Button) rootView.findViewById(R.id.pbTryAgain);
                    btn.startAnimation(slideInAnimation);
                    btn.setVisibility(View.VISIBLE);
                    failedAttempts++;

                    EditText et = (EditText) rootView.findViewById(R.id.etAddress);
                    // An empty box is pre-filled with the saved last server address. Example: a
                    // first failure with no saved address leaves failedAttempts 1 and an empty
                    // box, so only retry shows; a second failure also reveals manual connect.
                    if (et.getText().toString().length() == 0){
                        et.setText(appState.settings.lastConnectedTablo);
                    }
                    if (failedAttempts > 1 || et.getText().toString().length() > 0){
                        btn = (Button) rootView.findViewById(R.id.pbManualConnect);
                        btn.startAnimation(slideInAnimation);
                        btn.setVisibility(View.VISIBLE);
                        et.startAnimation(slideInAnimation);
                        et.setVisibility(View.VISIBLE);
                    }
                } else {
                    // If only one server, then select it
                    if (appState.servers.size() == 1) {
                        // The single server is saved as the last connection so later runs with
                        // several servers prefer it.
                        appState.serverIndex = 0;
                        appState.settings.lastConnectedTablo = appState.servers
                                .get(appState.serverIndex).getLocal_address();
                        appState.settings.save();
                        navigateToLibrary();
                    } else {
                        // With several servers, the one whose local address matches the saved last
                        // connection is chosen without a dialog.
                        appState.serverIndex = -1;
                        for (int i = 0; i < appState.servers.size(); i ++) {
                            if (appState.servers
                                    .get(i).getLocal_address().equals(appState.settings.lastConnectedTablo)) {
                                appState.serverIndex = i;
                                break;
                            }
                        }
                        if (appState.serverIndex >= 0) {
                            navigateToLibrary();
                            return;
                        }

                        // serverIndex stays 0 while the dialog is open; dismissing it without a
                        // choice leaves 0 and navigates nowhere.
                        appState.serverIndex = 0;

                        // Show a dialog for the server to select if more than one
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(tvDiscovery.getContext());
                        List<String> serverNames = new ArrayList<>();
                        for (Server server
                                : appState.servers) {
                            serverNames.add(server.getName());
                        }
                        // Rows follow appState.servers order, so which is a direct index into that
                        // list.
                        builder.setAdapter(new ArrayAdapter<String>(tvDiscovery.getContext(), android.R.layout.simple_list_item_1, serverNames), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                appState.serverIndex = which; 
                                appState.settings.lastConnectedTablo = appState.servers
                                        .get(appState.serverIndex).getLocal_address();
                                appState.settings.save();
                                dialog.dismiss();
                                navigateToLibrary();

                            }
                        });
                        builder.setTitle("Select Tablo");
                        builder.show();
                    }
                }
            }
        }
    }

}
