/*
 * Runs the app's single top-level screen: a navigation drawer whose items swap fragments in one
 * container, a search box that filters the recordings list, and the Google Play Billing client
 * that decides whether the paid upgrade is active. All mutable data lives in the shared AppState
 * singleton, so onCreate first fills in any missing settings, library, preferences and request
 * queue, and only then sends the user to server discovery with no server selected. Choosing a
 * server through onServerSelected switches between online and offline mode and starts loading
 * channels from that server. Purchases are read at billing setup and again on every onResume, and
 * the result is kept in the saved settings and shown by the pro and demo badges.
 */
package com.fenvidex.tablogo;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import app.data.OtaBatchFetcher;
import app.recordings.AiringsFragment;
import app.recordings.RecordingsFragment;
import app.recordings.ServerDiscoveryFragment;
import app.recordings.SettingsFragment;
import app.shows.ChannelList;
import app.shows.ShowList;
import app.state.AppState;
import app.util.Log2;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvidex.tablogo.entity.Server;
import com.fenvidex.tablogo.service.TranscodeService;
import com.fenvidex.tablogo.workmgr.OvernightDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the host and callback target for every fragment it shows and for billing purchase
 * updates, so fragments reach the toolbar, the navigation menu and the server state through these
 * methods rather than through their own views.
 */
public class TopActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, ServerDiscoveryFragment.FragmentListener, RecordingsFragment.TitleListener, AiringsFragment.AiringsListener, SettingsFragment.OnFragmentInteractionListener, PurchasesUpdatedListener  {

    /**
     * Static, so it is the same object in every instance of this activity and survives rotation;
     * the null and -1 checks in onCreate depend on that to avoid building the same state twice.
     */
    static private final AppState state = AppState.getInstance();

    /**
     * Stays null until connectBilling runs from onCreate; every billing call first checks that it
     * is non-null and ready.
     */
    private BillingClient billingClient = null;
    /**
     * Product IDs sent to the SKU details query and compared with each purchase's SKUs;
     * connectBilling fills it once per activity instance.
     */
    private List skuList = new ArrayList();
    /**
     * Stays null until the asynchronous SKU details reply arrives, and while it is null
     * showUpgradeDialog shows only a message with no buy button.
     */
    private SkuDetails upgradeSku = null;

    /**
     * Takes a String, so it satisfies a title callback from one of the implemented fragment
     * interfaces; it writes to the support action bar, which exists only after setSupportActionBar
     * in onCreate.
     */
    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Filters the recordings list in place through its adapter's Filter and does nothing when the
     * recordings view is not in the current layout, for example while discovery or downloads-only
     * screens are showing.
     */
    public void filterRecordings(String query) {
        if (query == null)
            query = "";

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recordings_recycler_view);
        if (recyclerView != null) {

            // Assumes any adapter on this view is the recordings adapter, which holds as long as
            // only RecordingsFragment owns this view ID.
            RecordingsFragment.RecordingsAdapter adapter = (RecordingsFragment.RecordingsAdapter)recyclerView.getAdapter();

            Filter filter = adapter.getFilter();
            if (filter != null) {
                RecordingsFragment.searchQuery = query; //save for later during rotations
                filter.filter(query);
            }

        }
    }

    /**
     * Returns the bar title cast to String for the title callback; it pairs with setTitle above,
     * which always stores a String.
     */
    @Override
    public String getActionBarTitle() {
        return (String) getSupportActionBar().getTitle();
    }

    /**
     * Receives one channel detail object per channel URL from a batch fetch, turns it into a
     * Channel and adds it to the shared channel list; a malformed entry only prints its stack
     * trace, so the remaining channels still load.
     */
    public class ChannelListener implements OtaBatchFetcher.EntryListener {
        @Override
        public void onEntry(String url, JSONObject entry) {
            try {
                ChannelList.Channel channel = new ChannelList.Channel(entry);
                state.channelList.addChannel(channel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the selected server for its list of channel paths, then fetches the details in batches
     * through OtaBatchFetcher, whose ChannelListener fills state.channelList. It is synchronized
     * so two calls on this activity cannot build requests at the same time, and it does nothing in
     * offline (downloads) mode.
     */
    public synchronized void loadChannels() {

        // Offline mode means no server is selected, so serverIndex may be -1 and the URL below
        // could not be built.
        if (AppState.offline)
            return;

        try {
            // Uses the current address of the selected server on port 8885; a serverIndex outside
            // the list throws here, the outer catch prints it, and no request is queued.
            String url = "http://" + state.servers.get(state.serverIndex).getCurrent_address()+":8885/recordings/channels";
            JsonArrayRequest channelsRequest = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray channelPaths) {
                            // Gathers channel paths until a batch is full, so each OtaBatchFetcher
                            // asks for many channels at once instead of one request per channel.
                            JSONArray batch = new JSONArray();
                            for (int i = 0; i < channelPaths.length(); i++) {
                                try {
                                    batch.put(channelPaths.getString(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Sends a batch at i = 49, 98, 147 and so on, and at the last
                                // index. With 120 paths that gives batches of 50 (indices 0 to
                                // 49), 49 (50 to 98) and 21 (99 to 119). With a single path, i = 0
                                // is also the last index, so one batch of one is sent. An empty
                                // reply skips the loop and sends nothing.
                                if (i == channelPaths.length() - 1 || (i > 0 && i % 49 == 0)) { //Fetch the details in batches
                                    new OtaBatchFetcher(state.servers.get(state.serverIndex), batch, new ChannelListener(), true);
                                    batch = new JSONArray();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Errors are only logged, so a failed channel request leaves the
                            // channel list as it was.
                            Log2.info("ota2GO", "Volley error " + error.getMessage());
                        }
                    });

            //In downloads mode there is no recorder to ask, so bail out
            if (AppState.offline)
                return;

            channelsRequest.setTag("tag_ota");
            // Gives the request a 50 second timeout. Because retry rethrows the error it receives,
            // Volley treats the first failure as final and makes no further attempts, whatever the
            // retry count says.
            channelsRequest.setRetryPolicy(new RetryPolicy() {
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
            });

            // The tag set above lets onStop cancel this request with cancelAll("tag_ota") when the
            // activity stops.
            state.requestQueue.add(channelsRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Syncs the saved upgraded flag with Google Play: a purchased or pending purchase of a listed
     * SKU turns it on, and when no such purchase exists it is turned off unless it was set by the
     * search-box code. When billing is not ready, the saved flag is only shown again. It runs
     * after billing setup and on every onResume.
     */
    public void checkUpgradePurchases() {

        // The acknowledgement result is ignored; an unacknowledged purchase is simply sent again
        // on the next call, because the isAcknowledged check below will still be false.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Getting upgrade purchases");

        // Covers the early onResume before connectBilling's setup callback has fired, and any time
        // the billing service is not connected.
        if (billingClient == null || !billingClient.isReady()) {
            updateProBadges(state.settings.upgraded);  //Just cement the last state we got
            return;
        }

        // Reads the purchases that Google Play caches on the device, without waiting on a network
        // round trip, so it returns in time for onResume.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result != null) {
            try {
                // Any other response code leaves the saved flag and badges unchanged, so a
                // temporary billing error does not downgrade a paying user.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //First, look for one that's in our sku list
                    for (Purchase p : result.getPurchasesList()) {
                        // Matches when the purchase shares at least one SKU with skuList; PENDING
                        // counts as well, so a purchase still being paid for unlocks the upgrade
                        // right away.
                        if (!Collections.disjoint(skuList, p.getSkus()) &&
                                (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED || p.getPurchaseState() == Purchase.PurchaseState.PENDING)) {
                            state.settings.upgraded = true;
                            state.settings.save();
                            updateProBadges(state.settings.upgraded);

                            if (!p.isAcknowledged()) { //Acknowledge the purchase if not done yet
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(p.getPurchaseToken())
                                                .build();
                                // Only the first matching purchase is handled, because of the
                                // return just below.
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                            }

                            return;  //A match!
                        }
                    }

                    //No matching purchase, so turn off our upgraded flag unless it came through the back door
                    if (!state.settings.backDoorUpgraded) {
                        // Settings are saved right away, so the downgrade lasts past a restart
                        // even when billing is not ready next time.
                        state.settings.upgraded = false;
                        state.settings.save();
                     }

                    updateProBadges(state.settings.upgraded); //Just cement the last state we got
                }
            } catch (Exception ex) {
                crashlytics.recordException(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the upgrade offer with its localized price and a button that starts the Play purchase
     * flow when the SKU details have arrived; otherwise it shows a plain message. Purchase results
     * come back through onPurchasesUpdated.
     */
    public void showUpgradeDialog()
    {
        if (upgradeSku != null) {

            //Do logging first
            try {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "upgrade");
                bundle.putString("item_id", upgradeSku.getSku());
                bundle.putString("item_category", "upgrade");
                bundle.putLong("quantity", 1);
                // Play reports prices in micro-units, so a price of 1990000 micros is logged as
                // 1.99.
                bundle.putDouble("price", upgradeSku.getPriceAmountMicros() / 1000000.0);
                bundle.putString("currency", upgradeSku.getPriceCurrencyCode());
                state.analytics.logEvent("present_offer", bundle);
            } catch (Exception ex) {
                //Try to raise the event, but swallow it if we can't
            }

            // The message combines the formatted price and the currency code, for example " for a
            // one-time price of " plus the price and then the currency code.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upgrade to Full Downloads")
                    .setMessage("\n"
                            + "Downloads are currently limited to 20 minutes.\n\n"
                            + "Upgrade to full download length"
                            + (upgradeSku == null ? "" : (" for a one-time price of " + upgradeSku.getPrice() + " " + upgradeSku.getPriceCurrencyCode()))
                            + ".\n")
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Billing may have disconnected while the dialog was open, so
                            // readiness is checked again before the flow is launched; if it is not
                            // ready the tap does nothing.
                            if (id == DialogInterface.BUTTON_POSITIVE && billingClient != null && billingClient.isReady()) {
                                int responseCode = billingClient.launchBillingFlow(
                                        TopActivity.this,
                                        BillingFlowParams.newBuilder().setSkuDetails(upgradeSku).build()
                                ).getResponseCode();
                            }
                        }
                    })
                    .setNegativeButton("Not Yet", null)
            ;

            builder.create();
            builder.show();

        }
        else {
            // Without SKU details there is nothing to buy, so this version has only an Okay
            // button.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upgrade to Full Downloads")
                    .setMessage("\n"
                            + "Downloads are currently limited to 20 minutes.\n\n"
                            + "Upgrade to enable full download length.")
                    .setPositiveButton("Okay", null);

            builder.create();
            builder.show();
        }
    }

    /**
     * Creates the billing client with this activity as the purchase listener, and once setup
     * succeeds asks for the SKU details and reads existing purchases. Both steps are asynchronous,
     * so upgradeSku and the upgraded flag may still be unset for a short time after onCreate
     * returns.
     */
    public void connectBilling() {

        // Each onCreate builds a new activity, so the list starts empty and receives the ID once
        // per instance.
        skuList.add("pro_upgrade");

        // Pending purchases must be enabled for PENDING purchases to reach checkUpgradePurchases
        // and onPurchasesUpdated at all.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A response code of 0 is BillingResponseCode.OK; on any other code neither the
                // SKU query nor the purchase check runs.
                if (billingResult.getResponseCode() == 0) {

                    SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
                    b.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // The reply arrives later on its own callback; until then showUpgradeDialog
                    // falls back to the version without a price.
                    billingClient.querySkuDetailsAsync(b.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List<SkuDetails> skuDetailsList) {

                            if (billingResult.getResponseCode() == 0) {
                                if (skuDetailsList != null) {
                                    // When more than one SKU comes back, the cheapest one is kept:
                                    // with prices of 2990000 and 1990000 micros, the second
                                    // replaces the first.
                                    for (SkuDetails sku : skuDetailsList) {
                                        String id = sku.getSku();
                                        String message = sku.getPrice();
                                        if (upgradeSku == null ||  //Just save if one doesn't already exist.
                                            upgradeSku.getPriceAmountMicros() > sku.getPriceAmountMicros()) //But if the price is less, swap it
                                            upgradeSku = sku;
                                    }
                                }
                            }
                        }
                    });

                    // Runs right after the SKU query has been sent, without waiting for its reply,
                    // since reading purchases does not need the SKU details.
                    checkUpgradePurchases();
                }
            }

            // Nothing reconnects here; while the client is disconnected, checkUpgradePurchases
            // falls back to the saved flag and the upgrade button does nothing.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Sorts the shared show list in place by title, then reapplies the saved search so the list on
     * screen is rebuilt in the new order.
     */
    public void sortRecordings(final boolean ascending) {
        Collections.sort(state.showList.shows, new Comparator<ShowList.Show>() {
            public int compare(ShowList.Show lft, ShowList.Show rgt) {
                // Compares lowercased titles with a leading "the " or "a " removed, so "The
                // Office" sorts as "office"; descending order just negates the comparison.
                return (ascending?1:-1)*(lft.title.toLowerCase().replaceAll("^the |^a ","").compareTo(rgt.title.toLowerCase().replaceAll("^the |^a ","")));
            }});

        // The sort changes only the data; the current query is then run through the adapter's
        // filter again, so the visible list reflects the new order.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recordings_recycler_view);
        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            filterRecordings(RecordingsFragment.searchQuery);
        }
    }

    /**
     * Switches the whole screen between connected and disconnected mode: it sets the offline flag,
     * starts channel loading, and updates the drawer logo, header text and menu items. When
     * disconnected, server is not used, so callers pass null with false.
     */
    @Override
    public void onServerSelected(Server server, boolean isConnected) {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        TextView tvNavHeaderPrimary = (TextView) navigationView.findViewById(R.id.tvNavHeaderPrimary);
        TextView tvNavHeaderSecondary = (TextView) navigationView.findViewById(R.id.tvNavHeaderSecondary);
        MenuItem miConnect = menu.findItem(R.id.nav_connect);
        MenuItem miDisconnect = menu.findItem(R.id.nav_disconnect);
        MenuItem miRecordings = menu.findItem(R.id.nav_recordings);
        MenuItem miUpgrade = menu.findItem(R.id.nav_upgradesection);

        // Refreshes the badges here as well, because this runs early in onCreate and after each
        // discovery, when the drawer views may have only just appeared.
        updateProBadges(state.settings.upgraded);

        // Loading channels and the recordings and downloads branches all read this flag, so it
        // must be set before loadChannels below.
        AppState.offline = !isConnected;
        if (isConnected) {

            // Starts the asynchronous channel request; the header updates below do not wait for
            // it.
            loadChannels();

            ImageView iv = (ImageView) findViewById(R.id.ivTabloNavLogo);
            if (iv != null)
                iv.setImageResource(R.drawable.tablogofastwhitepurpleinside);

            if ( tvNavHeaderPrimary != null )
                tvNavHeaderPrimary.setText(server.getName() + " - " + server.getModel().getType());

            if (tvNavHeaderSecondary != null)
                tvNavHeaderSecondary.setText("Connected at " + server.getLocal_address());

            // Adds the server name and model to the Crashlytics log, so crash reports show which
            // server was connected.
            FirebaseCrashlytics.getInstance().log("Tablo info " + server.getName() + " - " + server.getModel().getType());

            if (miConnect != null) {
                miConnect.setVisible(false);
                miDisconnect.setVisible(true);
            }

            // An alpha of 255 makes the icon fully opaque again after the half-transparent 128 set
            // in the disconnected branch.
            if (miRecordings != null) {
                miRecordings.setEnabled(true);
                miRecordings.getIcon().setAlpha(255);
            }

        }
        else {

            ImageView iv = (ImageView) findViewById(R.id.ivTabloNavLogo);
            if (iv != null)
                iv.setImageResource(R.drawable.tablogofastwhite);

            // Connect and Disconnect are never visible together, so the drawer always offers only
            // the action that makes sense.
            miConnect.setVisible(true);
            miDisconnect.setVisible(false);

            if ( tvNavHeaderPrimary != null )
                tvNavHeaderPrimary.setText("Disconnected");

            if (tvNavHeaderSecondary != null)
                tvNavHeaderSecondary.setText("Press Connect to find your Tablo");

            miConnect.setTitle("Connect to Tablo");
            miConnect.setEnabled(true);
            miConnect.getIcon().setAlpha(255);

            // Recordings are disabled and dimmed while disconnected; the recordings branch of
            // onNavigationItemSelected also checks for a selected server.
            if (miRecordings != null) {
                miRecordings.setEnabled(false);
                miRecordings.getIcon().setAlpha(128);
            }
        }
    }

    /**
     * Shows the pro badge or the demo badge in the drawer header and hides the upgrade menu
     * section once upgraded. Any exception, such as a view that is not in the layout yet, is
     * swallowed and leaves the badges as they were.
     */
    public void updateProBadges(boolean upgraded) {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem miUpgrade = menu.findItem(R.id.nav_upgradesection);

        try {
            if (upgraded) {
                findViewById(R.id.ivDemoBadge).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivProBadge).setVisibility(View.VISIBLE);
                miUpgrade.setVisible(false);
            } else {
                findViewById(R.id.ivDemoBadge).setVisibility(View.VISIBLE);
                findViewById(R.id.ivProBadge).setVisibility(View.INVISIBLE);
                miUpgrade.setVisible(true);
                // The demo badge acts as a button: onClick opens the upgrade dialog from it.
                findViewById(R.id.ivDemoBadge).setOnClickListener(this);
            }
        }
        catch(Exception ex) {
            //Not there yet
        }

    }

    /**
     * Only shows a thank-you toast, one for each purchase in the update; the saved upgraded flag
     * is changed by checkUpgradePurchases, which runs on each onResume.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // Canceled or failed flows return other codes and show nothing.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                    Toast.makeText(this, "Upgraded!  Thanks!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles drawer choices. Screen changes mark the chosen item, pop the top back-stack entry
     * and replace the main container with a new fragment; the other items start the transcode
     * service, show settings, offer the upgrade or open the privacy page. The drawer is closed for
     * every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Clearing the saved airings search means a new screen does not open already filtered by a
        // query typed on the old one.
        if (id == R.id.nav_recordings || id == R.id.nav_downloads || id == R.id.nav_connect || id == R.id.nav_disconnect)
            AiringsFragment.searchQuery = "";

        if (id == R.id.nav_recordings) {
            //Leave downloads mode
            if (state.servers.size() > 0 && state.serverIndex < state.servers.size()) {
                // Recordings need a valid selected server; with none, this item only closes the
                // drawer.
                AppState.offline = false;
                onNavigate(R.id.nav_recordings);
                FragmentManager fragmentManager = getSupportFragmentManager();

                // popBackStack(null, 0) removes only the top entry, such as a settings fragment
                // added with addToBackStack, before the replace below.
                if (fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStack(null, 0);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                RecordingsFragment firstFragment = RecordingsFragment.newInstance("abc", "123");
                ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).replace(R.id.topContainer, firstFragment).commit();
            }
        } else if (id == R.id.nav_downloads) {
            // Downloads reuses RecordingsFragment; the offline flag set next is what tells it to
            // show local files instead of the server's recordings.
            onNavigate(R.id.nav_downloads);
            AppState.offline = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack(null, 0);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            RecordingsFragment firstFragment = RecordingsFragment.newInstance("abc", "123");
            ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).replace(R.id.topContainer, firstFragment).commit();
        } else if (id == R.id.nav_connect) {
            // state.enabled is cleared before the server list is cleared, so the rest of the app
            // cannot navigate while no server is chosen.
            onNavigate(R.id.nav_connect);
            state.enabled = false; //Disallow navigation until a Tablo is chosen
            onServerSelected(null, false);
            // Index -1 with an empty list is the no-server state that loadChannels and the
            // recordings branch above check for.
            state.serverIndex = -1;
            state.servers.clear();

            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(null, 0);
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ServerDiscoveryFragment firstFragment = ServerDiscoveryFragment.newInstance();
            ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).replace(R.id.topContainer, firstFragment).commit();

        } else if (id == R.id.nav_disconnect) {
            // Unlike Connect, this also clears the saved last connected server, so the next
            // discovery does not reselect it.
            onServerSelected(null, false);
            state.serverIndex = -1;
            state.servers.clear();

            //Disconnecting forgets the last connected Tablo
            state.settings.lastConnectedTablo = "";
            // Saved at once so the choice to forget the server lasts past a restart.
            state.settings.save();

            // After disconnecting, the app shows downloads, which need no server.
            onNavigate(R.id.nav_downloads);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack(null, 0);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            RecordingsFragment firstFragment = RecordingsFragment.newInstance("abc", "123");
            ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).replace(R.id.topContainer, firstFragment).commit();
        } else if (id == R.id.nav_killdownloads) {
            // Sends the CANCEL action to TranscodeService through startService; the URI permission
            // flags go with it so the service can still reach the files it writes.
            Intent startIntent = new Intent(this, TranscodeService.class);
            startIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startIntent.setAction("CANCEL");
            startService(startIntent);
        } else if (id == R.id.nav_settings) {

            FragmentManager fragmentManager = getSupportFragmentManager();

            View settingsView = findViewById(R.id.fragment_settings);
            if (settingsView == null) { //Only add it if it isn't already showing

                FragmentTransaction ft = fragmentManager.beginTransaction();
                SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                // Added on top of the current fragment, not in place of it, and put on the back
                // stack under "settings", so Back returns to the screen underneath.
                ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).add(R.id.topContainer, settingsFragment).addToBackStack("settings").commit();
            }

        } else if (id == R.id.nav_upgrade) {

            // The same dialog the demo badge opens through onClick.
            showUpgradeDialog();

        } else if (id == R.id.nav_privacy) {
            // Opens the privacy page in whatever app handles web links.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy/privacy.html"));
            startActivity(browserIntent);
        }

        // Runs for every item, including those that change nothing, so the drawer never stays open
        // after a tap.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Marks the drawer item with this ID as checked; fragments call it too, so the highlight
     * follows navigation that does not start in the drawer.
     */
    @Override
    public void onNavigate(int id) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(id);
        item.setChecked(true);
    }

    /**
     * Passes results straight to the superclass, which delivers them to fragments that started
     * activities for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Back closes an open drawer first and only navigates back when the drawer is closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the demo badge is handled; updateProBadges registers this listener on it when the user
     * is not upgraded.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.ivDemoBadge) {
            showUpgradeDialog();
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    /**
     * Sets up the toolbar and drawer, fills any missing shared state, starts billing, checks the
     * download folder, creates the notification channel, schedules the overnight worker, and
     * finally shows server discovery with no server selected. Settings must be loaded before
     * billing, the path check and the badges, all of which read state.settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Log2 is set up before anything else so the steps below can log.
        Log2.init(this);
        setContentView(R.layout.activity_top);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        state.contentResolver = getContentResolver();
        // A negative ID means the sound is not loaded yet; the static state keeps loaded IDs, so a
        // rotation does not load them again.
        if (state.successSoundId < 0)
            state.successSoundId = AppState.soundPool.load(this, R.raw.success, 1);
        if (state.failSoundId < 0)
            state.failSoundId = AppState.soundPool.load(this, R.raw.fail, 1);

        state.analytics = FirebaseAnalytics.getInstance(this);

        // Each store is built only once for the process, from its own SharedPreferences file, and
        // later activity instances reuse it.
        if (state.settings == null)
            state.settings = new AppState.Settings(this.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE));

        if (state.library == null)
            state.library = new AppState.MediaLibrary(this.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE), this);

        if (state.longPrefs == null)
            state.longPrefs = new AppState.LongPrefs(this.getSharedPreferences("TAB-WatchProgress", Context.MODE_PRIVATE));

        // Lists the folder grants Android still holds for the app, only for the log.
        List<UriPermission> uris = getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < uris.size(); i++) {
            Log2.verbose("ota2GO", "Permission to " + uris.get(i).getUri().toString());
        }

        //Clean up orphans,
        Handler handler = new Handler();
        // The library cleanup runs on the main thread 10 ms after onCreate, so it starts after the
        // first layout pass instead of holding up startup.
        handler.postDelayed(new Runnable() { //Let things settle down
            public void run() {
                state.library.pruneMissing(getApplicationContext());
                state.library.deleteUnusedImages(getApplicationContext());
                state.library.deleteUnusedMp4(getApplicationContext());
                state.library.deleteTempM3u(getApplicationContext());
            }
        }, 10);

        // Must come after settings are loaded, because checkUpgradePurchases reads and writes
        // state.settings.
        connectBilling();

        // A value of -1 in any of these three settings means it was never set, so defaults are
        // written.
        if (state.settings.methodIndex == -1 ||
            state.settings.qualityIndex == -1 ||
            state.settings.resolutionIndex == -1)
            SettingsFragment.configureDefaults(this);

        {
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            try {
                if (AppState.isContentUri(state.settings.path)) { //Creates a file to check that the location is writable
                    // Creating and then deleting a probe file throws if the saved tree URI is gone
                    // or no longer writable, which sends control to the catch below.
                    DocumentFile.fromTreeUri(this, Uri.parse(state.settings.path)).createFile("text/plain", "areyouthere.txt").delete();
                } else {
                    // A path that is not a content URI is cleared and defaults are written again.
                    state.settings.path = "";
                    state.settings.save();
                    SettingsFragment.configureDefaults(this);
                }
            }
            catch (Exception ex) {
                // Same reset as above, for a folder that exists in settings but can no longer be
                // written.
                state.settings.path = "";
                state.settings.save();
                SettingsFragment.configureDefaults(this);
            }
        }

        // Needed both for the channel below and for cancelling the notification that may have
        // opened this activity.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channels exist only on Android O and later; this one is silent, with its sound set
            // to null, and shows a badge, and TranscodeService posts its notifications under the
            // same ID.
            NotificationChannel mChannel = new NotificationChannel(TranscodeService.CHANNEL_ID, TranscodeService.CHANNEL_NAME, importance);
            mChannel.setShowBadge(true);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

        //Runs the overnight worker once a day; KEEP leaves an already scheduled one as it is.
        //WorkManager comes through androidx.startup: the one its provider made, else made here
        PeriodicWorkRequest overnightRequest = new PeriodicWorkRequest.Builder(OvernightDownloader.class, 1, TimeUnit.DAYS).build();
        // Obtains WorkManager through androidx.startup, so the same instance is used whether or
        // not the startup provider already built it.
        WorkManager workManager = AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
        workManager.enqueueUniquePeriodicWork("OvernightDownloader", ExistingPeriodicWorkPolicy.KEEP, overnightRequest);

        // The queue is built once and kept in shared state, so requests still in flight from an
        // earlier instance can be cancelled by tag.
        if (state.requestQueue == null)
            state.requestQueue = Volley.newRequestQueue(this);

        //Process the intent (usually in the status bar) if there is one
        Intent intent = getIntent();
        boolean toDownloads = false;
        // A notification tap carries these extras; the flag is passed on to
        // ServerDiscoveryFragment, and a positive notification ID is cancelled.
        if (intent != null && intent.hasExtra("bGoToDownloads")) {
            toDownloads = intent.getBooleanExtra("bGoToDownloads", false);

            int notificationID = intent.getIntExtra("iNotificationID", 0);
            if (notificationID > 0 && notificationManager != null)
                notificationManager.cancel(notificationID);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every launch starts disconnected, whatever was saved before, and ServerDiscoveryFragment
        // picks the server again.
        onServerSelected(null, false);
        state.serverIndex = -1;
        state.servers.clear();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ServerDiscoveryFragment firstFragment = ServerDiscoveryFragment.newInstance();

        // Discovery receives the downloads flag, so a notification tap can lead straight to the
        // downloads screen.
        Bundle args = new Bundle();
        args.putBoolean("bGoToDownloads", toDownloads);
        firstFragment.setArguments(args);

        ft.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown).replace(R.id.topContainer, firstFragment).commit();

    }

    /**
     * Inflates the toolbar menu, keeps it in shared state, and wires the search box: typing
     * filters recordings live, and submitting collapses the box and checks the query for the two
     * settings codes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Saved before inflation so other parts of the app can reach the toolbar menu through
        // AppState.
        AppState.menu = menu;
        getMenuInflater().inflate(R.menu.top, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Returning true overrides SearchView's default close handling, which would clear the text
        // and collapse the box.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke, so the list narrows as the user types; returning false
                // leaves SearchView's default handling in place.
                filterRecordings(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Collapsing on submit hides the keyboard and the box once a query is entered.
                if (!searchView.isIconified())
                    searchView.setIconified(true);

                searchItem.collapseActionView();

                //Back door codes typed into the search box
                if (query.equalsIgnoreCase("gogogogo")) {
                    // Toggles only the upgrade set by this code: it downgrades only when the flag
                    // came from here, and when upgraded through a real purchase neither branch
                    // runs.
                    if (state.settings.upgraded && state.settings.backDoorUpgraded) {
                        state.settings.upgraded = false;
                        state.settings.backDoorUpgraded = false;
                        state.settings.save();
                        updateProBadges(false);
                        Toast.makeText(getBaseContext(), "Downgraded!  Bye!", Toast.LENGTH_LONG).show();

                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "byebyebyebye");
                            state.analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                        } catch (Exception ex) {
                        }
                    }
                    else if (!state.settings.upgraded) {
                        // Setting backDoorUpgraded too keeps checkUpgradePurchases from clearing
                        // upgraded when Play reports no matching purchase.
                        state.settings.upgraded = true;
                        state.settings.backDoorUpgraded = true;
                        state.settings.save();
                        updateProBadges(true);
                        Toast.makeText(getBaseContext(), "Upgraded!  Hello!", Toast.LENGTH_LONG).show();

                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "gogogogo");
                            state.analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                        } catch (Exception ex) {
                        }
                    }
                }
                else if (query.equalsIgnoreCase("debugdebug")) {
                    // Toggles legacyFlag without a save call, so only the in-memory settings
                    // change; turning it off also sends a non-fatal exception to Crashlytics.
                    if (!state.settings.legacyFlag) {
                        state.settings.legacyFlag = true;
                        Toast.makeText(getBaseContext(), "Catching Debug Info", Toast.LENGTH_LONG).show();
                    }
                    else {
                        state.settings.legacyFlag = false;
                        Toast.makeText(getBaseContext(), "Finished Debug.  Please stop and restart the app.", Toast.LENGTH_LONG).show();

                        FirebaseCrashlytics.getInstance().recordException(new Exception("Debug Mode Done"));
                    }
                }

                // Returning false after either code lets SearchView also run its default submit
                // handling.
                return false;
            }

        });

        return true;
    }

    /**
     * Only logs; the bGoToDownloads extra is read from getIntent in onCreate and not from this new
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {  // Called when the Activity is already running.
        super.onNewIntent(intent);
        Log2.info("ota2GO","New intent received");
    }

    /**
     * Handles the toolbar sort items; the settings item is consumed but does nothing, and anything
     * else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumed so the superclass does nothing with it.
            return true;
        }
        else if (id == R.id.action_sort_alpha_az) {
            // Ascending A to Z, with a leading "the " or "a " ignored; see sortRecordings.
            sortRecordings(true);
            return true;
        }
        else if (id == R.id.action_sort_alpha_za) {
            sortRecordings(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks purchases on every return to the foreground, which picks up a purchase made in the
     * Play flow or elsewhere while the app was away.
     */
    @Override
    protected void onResume() {

        // Runs before super.onResume, and safely before billing setup finishes, because
        // checkUpgradePurchases then only shows the saved flag.
        checkUpgradePurchases();

        super.onResume();
    }

    /**
     * Cancels the tagged channel-list request so its reply is not handled after the activity has
     * stopped.
     */
    @Override
    protected void onStop() {
        // The queue may still be null if onCreate stopped before creating it.
        if (state.requestQueue != null)
            state.requestQueue.cancelAll("tag_ota");

        super.onStop();
    }

}
