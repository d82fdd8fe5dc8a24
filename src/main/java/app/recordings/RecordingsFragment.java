/*
 * Shows a grid of shows, loaded from a server on port 8885 or, when AppState.offline is set, from
 * the local download library, and opens an airings screen for a tapped show. onCreateView sets up
 * the grid and adapter, then clears the catalog and refills it in one of two ways. fetchRecordings
 * sends batches of ids to OtaBatchFetcher, and the results come back through
 * RecordingResponseListener; loadLocalRecordings reads the library instead. Both paths add shows
 * to appState.showList and, while searchQuery is empty, append them to the list shared with the
 * adapter. RecordingsFilter rebuilds that list from the catalog, and a receiver registered from
 * onResume to onPause refreshes rows on UPDATE_AIRING broadcasts.
 */
package app.recordings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.OtaBatchFetcher;
import app.recordings.RecordingsFragment.RecordingsAdapter.RecordingsFilter;
import app.shows.ShowList;
import app.shows.ShowRecords;
import app.state.AppState;
import app.util.Log2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.service.TranscodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Lists the recordings, or the downloaded recordings in downloads mode.
 */
public class RecordingsFragment extends Fragment {
    /**
     * Shared application state: the catalog (showList), the download library, the server list, the
     * request queue and the mode flags are all read through it.
     */
    private static final AppState appState = AppState.getInstance();
    // Integer.MIN_VALUE keeps the thumbnails at their original size
    int thumbSize =  Integer.MIN_VALUE;
    /**
     * Static, so every instance shares it. While it is non-empty, the loaders and the receiver put
     * new shows into appState.showList only and leave the visible list alone.
     */
    public static String searchQuery = "";
    int pendingCount = 0;


    int[] thumbnailResIds = {
            R.drawable.th_big,
            R.drawable.th_inside,
            R.drawable.th_westside,
            R.drawable.th_decor,
            R.drawable.th_up,
            R.drawable.th_gmo,
            R.drawable.th_ideas,
            R.drawable.th_king,
            R.drawable.th_news,
            R.drawable.th_glam,
            R.drawable.th_escapes,
            R.drawable.th_frans
    };
    /**
     * Read back from the argument bundle in onCreate under the keys param1 and param2.
     */
    private String param1;
    private String param2;
    /**
     * Set in onAttach from the host context and cleared in onDetach; onResume checks it for null
     * before setting the title.
     */
    private TitleListener listener;
    /**
     * The list the grid shows. It is created in onCreate, and this same object is handed to the
     * adapter, so every addition here and every refill by the filter must be followed by a notify
     * call on that adapter.
     */
    private List<ShowList.Show> recordings;
    /**
     * Inflated in onCreateView. loadLocalRecordings, fetchRecordings and the batch listener look
     * up views through it, so they depend on onCreateView having run first.
     */
    private View rootView = null;
    /**
     * Handles UPDATE_AIRING broadcasts, which carry a status message plus the show and the
     * recording as JSON strings.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra(TranscodeService.EXTRA_MESSAGE);

            // Any status other than progress reloads the library first, so a newly finished file
            // is visible to the hasFile check below; plain progress updates skip the reload.
            if (!status.equals(TranscodeService.MESSAGE_PROGRESS)) {
                appState.library.reload();
            }

            ShowList.Show show = null;
            ShowRecords.Recording recording = null;
            String showJson = intent.getStringExtra(TranscodeService.EXTRA_RECORDED_ITEM);
            String recJson = intent.getStringExtra(TranscodeService.EXTRA_AIRING_ITEM);

            try {
                show = new ShowList.Show(new JSONObject(showJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                recording = new ShowRecords.Recording(new JSONObject(recJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The list is only touched for recordings the reloaded library contains. The position
            // is looked up with indexOf, so it relies on Show equality. A show that is not present
            // yet is added to the catalog, and to the visible list while no search query is active.
            if (appState.library
                    .hasFile(show.kind, show.objectId, recording.objectId)) {
                int position;
                // The grid is found through the activity rather than rootView, which needs the
                // fragment attached; that holds between onResume and onPause, while the receiver
                // is registered.
                RecyclerView recyclerView = getActivity().findViewById(R.id.recordings_recycler_view);
                position = recordings.indexOf(show);
                if (position >=0 ) {
                    recyclerView.getAdapter().notifyItemChanged(position);
                } else {
                    appState.showList.addShow(show);
                    if (searchQuery.length() == 0) {
                        recordings.add(show);
                        position = recordings.indexOf(show);
                        recyclerView.getAdapter().notifyItemInserted(position);
                    }
                }
            }
        }
    };

    /**
     * Stores both strings in the argument bundle, which the framework keeps across re-creation of
     * the fragment.
     */
    public static RecordingsFragment newInstance(String param1, String param2) {
        RecordingsFragment fragment = new RecordingsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wraps the shared recordings list in a new adapter. It then runs the filter with an empty
     * query, which copies the whole of appState.showList into that list once the filter publishes
     * on the main thread.
     */
    private void setupAdapter(RecyclerView recyclerView) {
        recyclerView.setAdapter(new RecordingsAdapter(this, recordings));

        RecordingsFilter filter = (RecordingsFilter)
                ((RecordingsAdapter) recyclerView.getAdapter()).getFilter();
        filter.filter("");

    }

    // Returns true when a word of the query is missing from the title
    public static boolean lacksQueryWord(ShowList.Show show,  String query){
        String lowerQuery = query.toLowerCase();
        String bareTitle = show.title.replaceAll("\\p{Punct}",""); // removes punctuation
        bareTitle = bareTitle.toLowerCase();
        String[] queryWords = lowerQuery.split(("\\s+"));
        for (String word : queryWords) {
            if (!bareTitle.contains(word)) {
                return true;
            }
        }
        return false;
    }


    public RecordingsFragment() {
        // Required empty public constructor
    }

    /**
     * Binds each show in the shared list to a grid cell and owns the filter that refills that
     * list. As an inner class it also reads the fragment's thumbSize and context.
     */
    public class RecordingsAdapter
            extends RecyclerView.Adapter<RecordingsAdapter.RecordingViewHolder>
            implements Filterable {

        /**
         * The same list object as the fragment's recordings field, so the fragment's additions and
         * this adapter's refills act on one list.
         */
        private final List<ShowList.Show> recordings;
        private final RecordingsFragment fragment;
        private RecordingsFilter filter;

        RecordingsAdapter(RecordingsFragment fragment, List<ShowList.Show> data) {
            recordings = data;
            this.fragment = fragment;
            this.filter = new RecordingsFilter(this);
        }

        @Override
        public int getItemCount() {
            return recordings.size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public void onBindViewHolder(RecordingViewHolder holder, int position) {

            // Holders are reused, so the title is cleared first and only set when hasTitle is
            // false; a reused cell therefore never keeps another show's title.
            holder.titleView.setText("");
            try {
                if (recordings.get(position).hasTitle == false) {
                    holder.titleView.setText(recordings.get(position).title);
                }
            } catch (Exception ignored) {
            }

            try {
                // In downloads mode the thumbnail is read from thumbnailImageId plus .png in the
                // app's private TabImages directory. Online it is requested from the selected
                // server's /images/ path, and an empty id gets the blank texture. Exceptions
                // thrown while setting up the load go to Crashlytics instead of stopping the bind.
                if (appState.offline) {
                    String bitmapDir = RecordingsFragment.this.getContext().getDir("TabImages", Context.MODE_PRIVATE).getPath();
                    File imgFile = new File(bitmapDir, recordings.get(position).thumbnailImageId + ".png");
                    // clearOnDetach has Glide clear the request when the image view leaves the
                    // window, so a recycled cell does not get a late image.
                    Glide.with(fragment).load(imgFile)
                            .apply(RequestOptions.noTransformation().placeholder(R.drawable.thumb_blank_texture).override(thumbSize, thumbSize))
                            .into(holder.thumbView).clearOnDetach();

                } else if (recordings.get(position).thumbnailImageId.length() > 0) {
                    Glide.with(fragment).load("http://" +
                            appState.servers.get(appState.serverIndex).getCurrent_address() +
                            ":8885/images/" + recordings.get(position).thumbnailImageId + "").apply(RequestOptions.noTransformation().placeholder(R.drawable.thumb_blank_texture).override(thumbSize, thumbSize)).into(holder.thumbView).clearOnDetach();

                } else {
                    holder.thumbView.setImageResource(R.drawable.thumb_blank_texture);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                // The downloaded badge shows how many library files match this show's kind and
                // objectId; at zero it is set to GONE, so it takes no space.
                int downloaded = appState.library
                        .countFiles(recordings.get(position).kind, recordings.get(position).objectId);
                if (downloaded > 0) {
                    holder.downloadedView.setText(String.valueOf(downloaded));
                    holder.downloadedView.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadedView.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {}

            // Counts are shown only in recordings mode. upperBubble 0 shows unwatched counts and 1
            // shows airing counts; a zero count or any other mode hides the badge.
            if (!appState.offline) {
                if (AppState.settings.upperBubble == 0 && recordings.get(position).unwatchedCount > 0) {
                    holder.countView.setText(String.valueOf(recordings.get(position).unwatchedCount));
                    holder.countView.setVisibility(View.VISIBLE);
                } else if (AppState.settings.upperBubble == 1 && recordings.get(position).airingCount > 0) {
                    holder.countView.setText(String.valueOf(recordings.get(position).airingCount));
                    holder.countView.setVisibility(View.VISIBLE);
                } else {
                    holder.countView.setVisibility(View.GONE);
                }
            } else {
                holder.countView.setVisibility(View.GONE);
            }

            // The show is stored as the cell's tag so that the single shared click listener can
            // tell which show was tapped.
            holder.itemView.setTag(recordings.get(position));
            holder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recordings, parent, false);
            return new RecordingViewHolder(view);
        }

        /**
         * One listener serves every cell. It opens AiringsFragment with the show's JSON, added
         * over topContainer with scale animations and put on the back stack, so Back removes it
         * and returns to this grid.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowList.Show show = (ShowList.Show) view.getTag();
                Context context = view.getContext();
                FragmentTransaction fragmentTransaction = RecordingsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                AiringsFragment detailFragment = AiringsFragment.newInstance(show.json.toString());
                fragmentTransaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown,
                        R.anim.scaleup, R.anim.scaledown)
                        .add(R.id.topContainer, detailFragment).addToBackStack(null).commit();
            }
        };

        /**
         * Matches against appState.showList.shows rather than the visible list, so a wider query
         * after a narrower one still finds every show in the catalog.
         */
        public class RecordingsFilter extends Filter {

            private RecordingsAdapter adapter;

            private RecordingsFilter(RecordingsAdapter adapter) {
                super();
                this.adapter = adapter;
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // This fills a new list off the main thread; publishResults then refills the list
                // object that the fragment and the adapter share, on the main thread.
                final List<ShowList.Show> filtered = new ArrayList<>();
                final FilterResults results = new FilterResults();
                // An empty query copies the catalog unchanged. Otherwise the query is lower-cased
                // and trimmed, and each show whose title holds every query word is kept.
                if (charSequence.length() == 0) {
                    filtered.addAll(appState.showList.shows);
                } else {
                    String filterPattern = charSequence.toString().toLowerCase().trim();
                    for (final ShowList.Show show : appState.showList.shows) {
                        if (!lacksQueryWord(show, filterPattern)) {
                            filtered.add(show);
                        }
                    }
                }
                System.out.println("Count Number " + filtered.size());
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Clearing and refilling in place, rather than swapping in the new list, keeps the
                // fragment and this adapter pointing at one object; notifyDataSetChanged then
                // redraws every cell.
                recordings.clear();
                recordings.addAll((List<ShowList.Show>) filterResults.values);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Holds the four views of one item_recordings cell, looked up once when the holder is
         * created rather than on each bind.
         */
        class RecordingViewHolder extends RecyclerView.ViewHolder {

            final TextView titleView;
            final ImageView thumbView;
            final TextView countView;
            final TextView downloadedView;

            RecordingViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tvTitle);
                thumbView = view.findViewById(R.id.ivThumb);
                countView = view.findViewById(R.id.tvRecordingCount);
                downloadedView = view.findViewById(R.id.tvDownloadedCount);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TitleListener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list must exist before onCreateView, because setupAdapter passes this exact object
        // to the adapter.
        recordings = new ArrayList<>();
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    /**
     * Receives each show's details from OtaBatchFetcher one entry at a time, on the path that
     * fetchRecordings starts.
     */
    public class RecordingResponseListener implements OtaBatchFetcher.EntryListener {
        @Override
        public void onEntry(String episodeId, JSONObject response) {

            // Every entry hides the spinner, so it disappears as soon as the first show arrives.
            RecordingsFragment.this.rootView.findViewById(R.id.pbGetRecordingsWait).setVisibility(View.INVISIBLE);

            // An entry that arrives after a switch to downloads mode is dropped.
            if (appState.offline) {
                return;
            }
            try {
                RecyclerView recyclerView = getActivity().findViewById(R.id.recordings_recycler_view);
                final ShowList.Show show = new ShowList.Show(response);
                // Each parsed show joins the catalog so a later filter can find it. The visible
                // list gets it only when no search is active and no row has the same objectId.
                // Exceptions are swallowed, so one bad entry does not affect later ones.
                appState.showList.addShow(show);
                boolean found = false;

                if (searchQuery.length() == 0) {
                    for (int i = 0; i < recordings.size(); i++) {
                        if (recordings.get(i).objectId.equals(show.objectId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int position;
                        recordings.add(show);
                        position = recordings.indexOf(show);
                        recyclerView.getAdapter().notifyItemInserted(position);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the search action visible whenever this grid is created, provided the activity
        // menu has been stored in appState.
        if (appState.menu != null) {
            MenuItem item = appState.menu.findItem(R.id.action_search);
            item = appState.menu.findItem(R.id.action_search);
            if (item != null) {
                item.setVisible(true);
            }
        }

        rootView = inflater.inflate(R.layout.fragment_recordings, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recordings_recycler_view);
        RecyclerView.LayoutManager recyclerViewLayoutManager;

        int orientation = getResources().getConfiguration().orientation;
        int columns = 5;

        // Configuration.ORIENTATION_PORTRAIT gets 3 columns; any other
        // orientation gets 5. onConfigurationChanged uses the same column counts.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = 3;
        }
        recyclerViewLayoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // The adapter is set before any loading starts, because the loaders call
        // notifyItemInserted on it.
        setupAdapter(recyclerView);
        // Reloaded here so the empty-library check below sees the current files.
        appState.library.reload();

        TextView emptyText = rootView.findViewById(R.id.tvNoDownloads);
        // The no-downloads panel appears only in downloads mode with an empty library; its text
        // depends on whether any server has been found.
        if (appState.offline && appState.library.entries.size() == 0) {
            if (appState.servers.isEmpty()) {
                String msg = "No downloads yet.";
                msg += "\n\nTo get started, connect your device to the same network as your Tablo, let it find and connect to the Tablo, and then select a recording to download.";
                emptyText.setText(msg);
            } else {
                String msg = "No downloads yet.";
                msg += "\n\nTo get started select the Recordings link in the top-left menu, and then select a recording to download.";
                emptyText.setText(msg);
            }
            rootView.findViewById(R.id.llNoDownloads).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.llNoDownloads).setVisibility(View.GONE);
        }

        // On a fresh creation the catalog and the list are emptied and refilled from the source
        // that matches the mode. When state is being restored nothing is fetched, and the grid is
        // filled by the empty-query filter from the catalog already held in appState.
        if (savedInstanceState == null) {
            appState.showList.clear();
            recordings.clear();
            if (AppState.offline == true) {
                loadLocalRecordings();
            } else {
                fetchRecordings();
            }
        }

        try {
            // The welcome dialog needs appState.visible set, the app not upgraded, and more than
            // 48 hours since it last showed (1000*60*60*48 = 172,800,000 ms).
            if (appState.visible && !AppState.settings.upgraded) {
                if (System.currentTimeMillis() - AppState.settings.lastWelcomeTime > 1000 * 60 * 60 * 48) {
                    // The dialog is posted 1750 ms later on this thread's looper, and the run
                    // checks getActivity because the fragment may be detached by then. Showing it
                    // clears appState.visible and saves the time, so it stays hidden until visible
                    // is set again and another 48 hours pass.
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            if (getActivity() == null) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String spls = "Welcome to ota2GO!";
                            String msg = "";
                            msg+="\nDownloads are limited to 20 minutes in demo mode.";
                            msg+="\n\nTest drive the app and upgrade to full length downloads if you like it!\n";
                            builder.setTitle(spls).setMessage(msg).setPositiveButton("Got It", null);
                            builder.create();
                            builder.show();
                            appState.visible = false;
                            AppState.settings.lastWelcomeTime = System.currentTimeMillis();
                            AppState.settings.save();
                        }
                    };
                    h.postDelayed(r, 1750);
                }
            }
        } catch (Exception ignored) {
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment holds no detached activity; onResume checks
        // for null before use.
        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RecyclerView recyclerView = getActivity().findViewById(R.id.recordings_recycler_view);
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
                recyclerView.setLayoutManager(layoutManager);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RecyclerView recyclerView = getActivity().findViewById(R.id.recordings_recycler_view);
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
                recyclerView.setLayoutManager(layoutManager);
            }
        }
    }

    @Override
    public void onPause() {

        // While paused the receiver gets no broadcasts, so its activity lookups only run while the
        // fragment is in the foreground.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(updateReceiver);
        super.onPause();
    }

    public void loadLocalRecordings() {
        // The load runs 250 ms later on this thread's looper rather than at once. Each downloaded
        // show joins the catalog and, while no search is active, is appended to the grid unless a
        // row with the same objectId is already there.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                boolean found;
                RecyclerView recyclerView = rootView.findViewById(R.id.recordings_recycler_view);
                ArrayList<ShowList.Show> downloadedShows = appState.library.getRecordedItems();
                for (ShowList.Show show : downloadedShows) {
                    found = false;
                    appState.showList.addShow(show);
                    if (searchQuery.length() == 0) {
                        for (int i = 0; i < recordings.size(); i++) {
                            if (recordings.get(i).objectId.equals(show.objectId)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            int position;
                            recordings.add(show);
                            position = recordings.indexOf(show);
                            recyclerView.getAdapter().notifyItemInserted(position);
                        }
                    }
                }
            }
        };
        h.postDelayed(r,250);
    }

    /**
     * Synchronized on the fragment, so two callers cannot set up requests at once; the offline
     * check makes it a no-op in downloads mode.
     */
    public synchronized void fetchRecordings() {
        String url;
        if (AppState.offline) {
            return;
        }

        try {
            // Requests the id list from /recordings/shows on the selected server. The spinner
            // stays visible until an entry arrives, the list comes back empty, or an error is
            // returned.
            url = "http://" + appState.servers.get(appState.serverIndex).getCurrent_address() +
                    ":8885/recordings/shows";

            rootView.findViewById(R.id.pbGetRecordingsWait).setVisibility(View.VISIBLE);

            JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray list) {
                    if (list.length() == 0) {
                        rootView.findViewById(R.id.pbGetRecordingsWait).setVisibility(View.INVISIBLE);
                    }

                    JSONArray episodeIds = new JSONArray();
                    String episodeId;

                    // Show details are fetched in batches of ids
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            episodeId = list.getString(i);
                            episodeIds.put(episodeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A batch is sent at index 11, at every multiple of 11 after it, and at
                        // the last index, and then a fresh array is started. For 30 ids this gives
                        // batches of 12 (indexes 0 to 11), 11 (12 to 22) and 7 (23 to 29); a
                        // single id gives one batch of 1.
                        if ((i == list.length() - 1) || (i > 0 && i % 11 == 0)) {
                            new OtaBatchFetcher(appState.servers.get(appState.serverIndex),
                                    episodeIds,
                                    new RecordingResponseListener(),
                                    true);
                            episodeIds = new JSONArray();
                        }
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged and the spinner hidden; the grid keeps whatever it
                    // already shows.
                    Log2.log("ota2GO", "Volley error " + error.getMessage());
                    rootView.findViewById(R.id.pbGetRecordingsWait).setVisibility(View.INVISIBLE);
                }
            });
            // The offline flag is checked again before queuing, so a switch to downloads mode during
            // setup sends no request.
            if (AppState.offline) {

                return;
            }
            // The tag groups this request with others tagged tag_ota, so the queue can cancel them
            // together.
            request.setTag("tag_ota");
            // Each attempt may take up to 50000 ms. Because retry rethrows the error, Volley
            // passes the first failure to the error listener instead of trying again.
            request.setRetryPolicy(new RetryPolicy() {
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

            appState.requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity so this fragment can set the screen title.
     */
    public interface TitleListener {
        void setTitle(String title);
    }

    @Override
    public void onResume() {
        if (listener != null) {
            // The title follows the mode, showing "Downloads" when offline is set and "Recordings"
            // otherwise.
            listener.setTitle(appState.offline ? "Downloads" : "Recordings");
        }

        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getContext());
        // The receiver is registered here and unregistered in onPause, so these two calls must stay
        // paired.
        IntentFilter filter = new IntentFilter("UPDATE_AIRING");
        localBroadcastManager.registerReceiver(updateReceiver, filter);
        super.onResume();
    }
}
