/*
 * Shows the airings (episodes, events or airings) of one recorded show and lets the user expand,
 * stream, download, play locally or delete each one. The list is filled either from the server, by
 * a Volley request whose item URLs are batched through OtaBatchFetcher into AiringAddedCallback,
 * or, when appState.offline, from the local library through loadAirings. A download runs as a
 * chain: requestDownloadLink, then DownloadLinkCallback, then PlaylistCallback, which resolves a
 * master playlist to media playlists and starts TranscodeService with the first media playlist it
 * meets. Progress returns as local "UPDATE_AIRING" broadcasts, prompted by a timer that polls the
 * service while the screen is resumed, and each broadcast updates the matching AiringItem before
 * the list is rebound. The airings list, the seasonLabels list behind the season spinner, the
 * static searchQuery and the shared appState are the state these parts read and write.
 */
package app.recordings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.data.OtaBatchFetcher;
import app.data.OtaJsonFetcher;
import app.data.OtaStringFetcher;
import app.shows.ShowList;
import app.shows.ShowRecords;
import app.state.AppState;
import app.util.Log2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TSWatchFullscreenActivity;
import com.fenvidex.tablogo.TopActivity;
import com.fenvidex.tablogo.service.TranscodeService;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiringsFragment extends Fragment {
	/**
	 * Shared application state: server list and index, local library, settings, menu, request
	 * queue and analytics all come from this one instance.
	 */
	private static final AppState appState = AppState.getInstance();
	/**
	 * Static, so the text outlives this fragment instance; onCreateView saves it, onPause puts it
	 * back in the search box, and the delete paths pass it to TopActivity.filterRecordings.
	 */
	public static String searchQuery = "";
	/**
	 * The show whose airings are listed, parsed from the RECORDED_ITEM argument in onCreate, or
	 * null if that parse fails. Its kind and objectId pick the server paths and library keys used
	 * throughout.
	 */
	ShowList.Show recording;
	/**
	 * Set on every play, download or delete click; dialog listeners read this field when they are
	 * answered, not the value it had when the dialog opened.
	 */
	ShowRecords.Recording selectedAiring;
	/**
	 * Passed to Glide's override(); Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so header
	 * and snapshot images are decoded at their full size.
	 */
	int imageSize = Integer.MIN_VALUE;
	private AiringsListener listener;
	/**
	 * Toolbar title of the previous screen, read from the listener in onCreateView and given back
	 * to it in onPause.
	 */
	private String toolbarTitle = "";
	private boolean isLoading = false;
	/**
	 * Set when onCreateView has already hidden the search item and scheduled the query restore, so
	 * the next onResume skips doing it again; onResume clears it afterwards.
	 */
	private boolean searchRestored = false;
	/**
	 * Backing list of the season spinner's ArrayAdapter; changing it and calling
	 * notifyDataSetChanged on that adapter updates the spinner. After onCreate it always holds
	 * "Season: All".
	 */
	private ArrayList<String> seasonLabels = new ArrayList<>();
	/**
	 * The full set of rows, one per airing objectId. The adapter keeps this same list as
	 * sourceItems, while what is drawn may be a filtered copy.
	 */
	final ArrayList<AiringItem> airings = new ArrayList<>();
	private RecyclerView airingsRecycler;
	/**
	 * Replaced in each onResume because a cancelled Timer cannot schedule new tasks; onPause
	 * cancels it.
	 */
	private Timer pollTimer = new Timer();
	/**
	 * Built in onCreateView; used when a row is expanded to scroll it to the top of the list.
	 */
	private RecyclerView.SmoothScroller smoothScroller;
	/**
	 * Advanced by the poll task on the timer thread and read by updateReceiver on the main thread
	 * to choose how many dots an analyzing row shows.
	 */
	private long dotsFrame = 1;
	/**
	 * The host activity, taken in onCreate; used to start TranscodeService, to reach the cache and
	 * TabImages directories, and as the adapter's context.
	 */
	private Context context = null;
	/**
	 * The inflated fragment layout, used to find the airings list and the season spinner.
	 */
	private View rootView = null;
	/**
	 * Registered for "UPDATE_AIRING" in onResume and unregistered in onPause, so it updates rows
	 * only while the screen is showing.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The message type decides the rest: MESSAGE_PROGRESS carries a percentage,
			// MESSAGE_COMPLETE ends the download, and anything else only reloads the library.
			String update = intent.getStringExtra(TranscodeService.EXTRA_MESSAGE);
			// Every message except a progress tick reloads the library, so that hasFile below and
			// later binds see a file that was just finished or removed.
			if (!update.equals(TranscodeService.MESSAGE_PROGRESS)) {
				appState.library.reload();
			}
			ShowList.Show show = null;
			try {
				// The show and the airing come back as JSON strings, the same ones
				// PlaylistCallback put into the START intent.
				show = new ShowList.Show(new JSONObject(intent.getStringExtra(TranscodeService.EXTRA_RECORDED_ITEM)));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ShowRecords.Recording air = null;
			try {
				air = new ShowRecords.Recording(new JSONObject(intent.getStringExtra(TranscodeService.EXTRA_AIRING_ITEM)));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Matching uses Recording.equals, so every row whose airing equals the broadcast one
			// is updated.
			for (AiringItem item : airings) {
				if (air.equals(item.airing)) {
					// On completion the row becomes DOWNLOADED only if the library now holds the
					// file; otherwise it goes back to NONE and the download button returns on the
					// next bind.
					if (update.equals(TranscodeService.MESSAGE_COMPLETE)) {
						if (appState.library.hasFile(show.kind, show.objectId, air.objectId)) {
							item.state = DownloadState.DOWNLOADED;
							item.progressText = "";
						} else {
							item.state = DownloadState.NONE;
							item.progressText = "";
						}
					}
					if (update.equals(TranscodeService.MESSAGE_PROGRESS)) {
						// A negative progress value marks the analyzing phase and shows a growing
						// row of dots; a value of zero or more is a percentage.
						long progress = intent.getLongExtra(TranscodeService.MESSAGE_PROGRESS, 0L);
						if (progress < 0) {
							// dotsFrame cycles 1, 2, 0 with the poll timer, so an analyzing row
							// shows "..", "..." and "." in turn.
							if (dotsFrame == 0) {
								item.progressText = ".";
							} else if (dotsFrame == 1) {
								item.progressText = "..";
							} else if (dotsFrame == 2) {
								item.progressText = "...";
							} else {
								item.progressText = "....";
							}
							item.state = DownloadState.ANALYZING;
						} else {
							// For example, a progress of 42 shows "42%" and marks the row
							// DOWNLOADING.
							item.progressText =
									String.valueOf(progress) + "%";
							item.state = DownloadState.DOWNLOADING;
						}
					}
				}
			}
			// The whole list is rebound; an exception here, such as when the adapter is not yet
			// set, is only printed.
			try {
				((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * One listener serves the header, download, play and delete controls of every row. Each
	 * control's tag is the row view (set in bindAiringItem), and the row view's tag is its
	 * AiringItem, which is how every branch finds the airing it acts on.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.llAiringHeader) {
				// The header's tag is the row view; the code goes down to the detail layout and
				// then back up to the item_airings ancestor to read the AiringItem tag.
				View detailView = ((View) view.getTag()).findViewById(R.id.clAiringDetail);

				AiringItem ai = (AiringItem) findAncestorById(detailView, R.id.item_airings).getTag();
				if (ai.expanded) {
					ai.expanded = false;
				} else {
					// Expanding a row also asks TranscodeService for an "UPDATE", so any download
					// in progress reports its state at once instead of waiting for the next poll.
					Intent transcodeIntent = new Intent(context, TranscodeService.class);
					transcodeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					transcodeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					transcodeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					transcodeIntent.setAction("UPDATE");
					context.startService(transcodeIntent);
					ai.expanded = true;
					// position is the adapter position stored in onBindViewHolder, where the
					// header is 0 and the first airing is 1.
					smoothScroller.setTargetPosition(ai.position);
					airingsRecycler.getLayoutManager().startSmoothScroll(smoothScroller);
				}
				try {
					airingsRecycler.getAdapter().notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (view.getId() == R.id.ivDownload) {
                // folderIssue stays true unless the saved path is a non-empty content URI whose
                // folder accepts a probe file; a plain file path also counts as an issue.
                boolean folderIssue = true;
                try {
                    if (appState.settings.path != null && appState.settings.path.length() != 0
                            && appState.isContentUri(appState.settings.path)) {
                        // Probe that the chosen folder is still writable
                        DocumentFile.fromTreeUri(context, Uri.parse(appState.settings.path))
                                .createFile("text/plain", "areyouthere.txt").delete();
                        folderIssue = false;
                    }
                } catch (Exception e) {
                    // A failed probe clears the stored folder and saves the settings, so the user
                    // must choose a folder again before any download.
                    appState.settings.path = "";
                    appState.settings.save();
                }
                // With no usable folder the user gets a dialog that can open Settings, and the
                // download stops here.
                if (folderIssue) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Settings is added on top of this screen under the "settings"
                                // back stack entry, so Back returns to this list.
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                                transaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown)
                                        .add(R.id.topContainer, settingsFragment)
                                        .addToBackStack("settings")
                                        .commit();
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Download Folder")
                            .setMessage("ota2GO requires you to select a location to store your downloads. \n\n" +
                            "The videos are stored outside of ota2GO and unlike earlier app versions, the videos will remain " +
                            "on your device even if you uninstall ota2GO.\n\nPlease go to Settings to select your folder " +
                                    "and then retry your download.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Settings", dialogClickListener);
                    builder.create();
                    builder.show();
                    return;
                }
                // The clicked button's tag is the row view; the row view's tag is the AiringItem.
                AiringItem ai = (AiringItem) ((View) view.getTag()).getTag();
                selectedAiring = ai.airing;
                // REQUESTING makes the rebind below show the start-wait spinner and hide the
                // download and delete buttons.
                ai.state = DownloadState.REQUESTING;

                try {
                    ((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The link request runs first; its reply continues in DownloadLinkCallback, and
                // the toasts below only report which download mode the settings select.
                requestDownloadLink(recording, selectedAiring);
                if (appState.settings.demoMode) {
                    Toast.makeText(getActivity(), "Test: Downloading 3 mins", Toast.LENGTH_SHORT).show();
                } else if (!appState.settings.upgraded && !appState.settings.demoMode) {
                    Toast.makeText(getActivity(), "Demo: Downloading 20 mins", Toast.LENGTH_SHORT).show();
                }

                // Both analytics events sit in their own try blocks, so a failure in analytics
                // never stops the download that has already been requested.
                try {
                    // content_type records the mode: test when demoMode, demo when not upgraded,
                    // and a full download otherwise.
                    Bundle params = new Bundle();
                    if (appState.settings.demoMode) {
                        params.putString("content_type", "start_test_download");
                    } else if (!appState.settings.upgraded && !appState.settings.demoMode) {
                        params.putString("content_type", "start_demo_download");
                    } else {
                        params.putString("content_type", "start_download");
                    }
                    params.putString("item_id", recording.title);
                    appState.analytics.logEvent("select_content", params);
                } catch (Exception e) {}
                try {
                    Bundle params = new Bundle();
                    // A second "select_content" event records the download method: methodIndex 0
                    // versus any other value.
                    if (appState.settings.methodIndex == 0) {
                        params.putString("content_type", "time_saver");
                    } else {
                        params.putString("content_type", "space_saver");
                    }
                    params.putString("item_id", recording.title);
                    appState.analytics.logEvent("select_content", params);
                } catch (Exception e) {
                }

                // The wait spinner is shown directly on the clicked row as well, so it appears
                // before the adapter rebinds.
                View airingItemView = (View) view.getTag();
                airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.VISIBLE);
                airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
                airingItemView.findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
                airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.INVISIBLE);
                // The Handler is created on the main thread, so saveThumbnails runs there after
                // about 10 ms and Glide is started from the main thread.
                Handler h = new Handler();
                // The thumbnails are saved shortly after the click. They are written into
                // TabImages, where the header and rows read them back when appState.offline.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveThumbnails(recording, selectedAiring);
                    }
                }, 10);
            } else if (view.getId() == R.id.ivAiringPlay || view.getId() == R.id.ivAiringPlayInHeader) {
				// The play and header play buttons share this branch and resolve the AiringItem
				// the same way as the download button.
				AiringItem ai = (AiringItem) ((View) view.getTag()).getTag();
				selectedAiring = ai.airing;
                // savePath is null when the library has no downloaded file for this airing.
                String savePath = appState.library.getFilename(recording.kind, recording.objectId, selectedAiring.objectId);
                // If a local file exists and appState.offline is false, the user chooses between the
                // downloaded file and streaming from the Tablo.
                if (savePath != null && !appState.offline) {
                    // Index 0 in the list dialog plays the local file and index 1 streams from the
                    // server; the dialog reports that index as which.
                    final String[] choices = {"Play Downloaded File",
                            "Play From Tablo"};
                    final String localPath = savePath;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The local file is checked before use; an entry whose file is no
                            // longer playable is removed from the library instead.
                            if (which == 0) {
                                if (!appState.library.isPlayable(recording.kind,
                                        recording.objectId, selectedAiring.objectId)) {
                                    appState.library.deleteFile(recording.kind, recording.objectId,
                                            selectedAiring.objectId);
                                    // The row goes back to NONE, and the recordings list in the
                                    // activity is refreshed as well as this one.
                                    ai.state = DownloadState.NONE;
                                    RecyclerView rv = getActivity().findViewById(R.id.recordings_recycler_view);
                                    // When appState.offline only downloaded airings are listed, so
                                    // the row is dropped rather than redrawn.
                                    if (appState.offline) {
                                        airings.remove(ai);
                                        // With rows left, the labels are reset to just "Season:
                                        // All" and the list is rebuilt from the library by
                                        // loadAirings.
                                        if (airings.size() >= 1) {
                                            rv.getAdapter().notifyDataSetChanged();
                                            seasonLabels.clear();
                                            seasonLabels.add("Season: All");
                                            airings.clear();
                                            ((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
                                            loadAirings();
                                        } else {
                                            // With no rows left the show itself leaves the shared
                                            // show list, the recordings list is filtered again
                                            // with the saved search text, and this screen is
                                            // popped.
                                            appState.showList.shows.indexOf(recording);
                                            appState.showList.shows.remove(recording);
                                            ((TopActivity) getActivity()).filterRecordings(searchQuery);
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    } else {
                                        rv.getAdapter().notifyDataSetChanged();
                                        ((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
                                    }
                                    Toast.makeText(getActivity(), "Download was deleted outside ota2GO!",
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // An external player is used when the airing's audio is "ac3" and
                                // the surround setting asks for one, or when it is any other
                                // format and the stereo setting asks for one.
                                boolean playExternal = false;
                                if (selectedAiring.audioFormat.equalsIgnoreCase("ac3") &&
                                        appState.settings.externalPlayerForSurround) {
                                    playExternal = true;
                                }
                                if (!selectedAiring.audioFormat.equalsIgnoreCase("ac3") &&
                                        appState.settings.externalPlayerForStereo) {
                                    playExternal = true;
                                }
                                if (playExternal) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // A content URI from the chosen folder is handed to the player
                                    // as it is.
                                    if (appState.isContentUri(localPath)) {
                                        intent.setDataAndTypeAndNormalize(Uri.parse(localPath), "video/*");
                                    } else {
                                        // A plain file path cannot be given to an external player
                                        // on Android 11 (API level R) or later; the user is sent
                                        // to Settings and playback stops.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                        SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                                                        transaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown)
                                                                .add(R.id.topContainer, settingsFragment)
                                                                .addToBackStack("settings")
                                                                .commit();
                                                    }
                                                }
                                            };
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("Can't Use External Player")
                                                    .setMessage("On Android 11 and later, previously downloaded files that are stored with ota2GO can not be played using an external video player.  Only videos downloaded to a Public Folder that you pick may be played with an external player" +
                                                            "\n\nPlease go to Settings to either select your folder and then download again, or change your external player preferences.")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Settings", dialogClickListener);
                                            builder.create();
                                            builder.show();
                                            return;
                                        }
                                        // On older versions the file is shared through a
                                        // FileProvider URI under the "com.fenvidex.fileprovider"
                                        // authority.
                                        File fileToPlay = new File(localPath);
                                        intent.setDataAndTypeAndNormalize(
                                                FileProvider.getUriForFile(getContext(),
                                                        "com.fenvidex.fileprovider", fileToPlay), "video/*");
                                    }
                                    // setFlags replaces any flags already set with just the read
                                    // grant, which lets the external player open the URI.
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // resolveActivity returns null when no installed app can show
                                    // video, which leads to the dialog that points to Settings.
                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                                                    transaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown)
                                                            .add(R.id.topContainer, settingsFragment)
                                                            .addToBackStack("settings")
                                                            .commit();
                                                }
                                            }
                                        };
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("No External Player Found")
                                                .setMessage("No external video player was found that can play this video." +
                                                        "\n\nPlease go to Settings to get the recommended external player, or directly get another player such as VLC or MX from the Google Play Store.")
                                                .setNegativeButton("Cancel", null)
                                                .setPositiveButton("Settings", dialogClickListener);
                                        builder.create();
                                        builder.show();
                                    }
                                } else {
                                    // The built-in player gets the local path as the link. videoid
                                    // has the same "rec-<show>-air-<airing>" form that
                                    // bindAiringItem uses as the key for watch progress.
                                    Bundle transportSettings = new Bundle();
                                    transportSettings.putString("link", localPath);
                                    transportSettings.putString("videoid", "rec-" + recording.objectId + "-air-" + selectedAiring.objectId);
                                    transportSettings.putString(TranscodeService.EXTRA_RECORDED_ITEM, recording.toString());
                                    transportSettings.putString(TranscodeService.EXTRA_AIRING_ITEM, selectedAiring.toString());
                                    // Seek map and cut list come from the library entry for this
                                    // file.
                                    transportSettings.putString(TranscodeService.EXTRA_SEEK_MAP, appState.library.getSeekMap(recording.kind, recording.objectId, selectedAiring.objectId));
                                    // The cut list is passed only when the library does not report
                                    // this file as com-skipped.
                                    if (!appState.library.isComSkipped(recording.kind, recording.objectId, selectedAiring.objectId)) {
                                        transportSettings.putString(TranscodeService.EXTRA_CUT_LIST, appState.library.getCutList(recording.kind, recording.objectId, selectedAiring.objectId));
                                    }
                                    Intent tswIntent = new Intent(getActivity(), TSWatchFullscreenActivity.class);
                                    tswIntent.putExtras(transportSettings);
                                    tswIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(tswIntent);
                                }
                            }
                            // Streaming shows the wait spinners, dims and disables the snapshot,
                            // and asks for a watch link; WatchLinkCallback restores the controls.
                            if (which == 1) {
                                View airingItemView = (View) view.getTag();
                                airingItemView.findViewById(R.id.pbStartAiringWait).setVisibility(View.VISIBLE);
                                airingItemView.findViewById(R.id.ivAiringPlay).setVisibility(View.INVISIBLE);
                                airingItemView.findViewById(R.id.pbStartAiringWaitInHeader).setVisibility(View.VISIBLE);
                                airingItemView.findViewById(R.id.ivAiringPlayInHeader).setVisibility(View.INVISIBLE);
                                airingItemView.findViewById(R.id.ivSnapshot).setEnabled(false);
                                airingItemView.findViewById(R.id.ivSnapshot).setAlpha(0.5f);
                                requestWatchLink(recording, selectedAiring);
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Select Version To Watch").setItems(choices, dialogClickListener);
                    builder.create();
                    builder.show();
                } else {
                    // Reached when no local file exists, or when a local file exists and
                    // appState.offline, in which case it plays without offering a choice.
                    String localPath = savePath;
                    if (localPath != null) {
                        boolean playExternal = false;
                        if (selectedAiring.audioFormat.equalsIgnoreCase("ac3") &&
                                appState.settings.externalPlayerForSurround) {
                            playExternal = true;
                        }
                        if (!selectedAiring.audioFormat.equalsIgnoreCase("ac3") &&
                                appState.settings.externalPlayerForStereo) {
                            playExternal = true;
                        }
                        // In this branch the playability check runs only before an external
                        // player; the built-in player below is given localPath without it.
                        if (playExternal) {
                            if (!appState.library.isPlayable(recording.kind,
                                    recording.objectId, selectedAiring.objectId)) {
                                appState.library.deleteFile(recording.kind, recording.objectId,
                                        selectedAiring.objectId);
                                ai.state = DownloadState.NONE;
                                RecyclerView rv = getActivity().findViewById(R.id.recordings_recycler_view);
                                if (appState.offline) {
                                    airings.remove(ai);
                                    if (airings.size() >= 1) {
                                        rv.getAdapter().notifyDataSetChanged();
                                        seasonLabels.clear();
                                        seasonLabels.add("Season: All");
                                        airings.clear();
                                        ((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
                                        loadAirings();
                                    } else {
                                        appState.showList.shows.indexOf(recording);
                                        appState.showList.shows.remove(recording);
                                        ((TopActivity) getActivity()).filterRecordings(searchQuery);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                } else {
                                    rv.getAdapter().notifyDataSetChanged();
                                    ((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
                                }
                                Toast.makeText(getActivity(), "Download was deleted outside ota2GO!",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (appState.isContentUri(localPath)) {
                                intent.setDataAndTypeAndNormalize(Uri.parse(localPath), "video/*");
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                                                transaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown)
                                                        .add(R.id.topContainer, settingsFragment)
                                                        .addToBackStack("settings")
                                                        .commit();
                                            }
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Can't Use External Player")
                                            .setMessage("On Android 11 and later, previously downloaded files that are stored with ota2GO can not be played using an external video player.  Only videos downloaded to a Public Folder that you pick may be played with an external player" +
                                                    "\n\nPlease go to Settings to either select your folder and then download again, or change your external player preferences.")
                                            .setNegativeButton("Cancel", null)
                                            .setPositiveButton("Settings", dialogClickListener);
                                    builder.create();
                                    builder.show();
                                    return;
                                }
                                File f = new File(localPath);
                                intent.setDataAndTypeAndNormalize(
                                        FileProvider.getUriForFile(getContext(),
                                                "com.fenvidex.fileprovider", f), "video/*");
                            }
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            SettingsFragment settingsFragment = SettingsFragment.newInstance("abc", "123");
                                            transaction.setCustomAnimations(R.anim.scaleup, R.anim.scaledown, R.anim.scaleup, R.anim.scaledown)
                                                    .add(R.id.topContainer, settingsFragment)
                                                    .addToBackStack("settings")
                                                    .commit();
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("No External Player Found")
                                        .setMessage("No external video player was found that can play this video." +
                                        "\n\nPlease go to Settings to get the recommended external player, or directly get another player such as VLC or MX from the Google Play Store.")
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Settings", dialogClickListener);
                                builder.create();
                                builder.show();
                            }
                            // Ends the click after the external player has been started or its
                            // dialog shown.
                            return;
                        }
                        Bundle transportSettings = new Bundle();
                        transportSettings.putString("link", localPath);
                        transportSettings.putString("videoid", "rec-" + recording.objectId + "-air-" + selectedAiring.objectId);
                        transportSettings.putString(TranscodeService.EXTRA_RECORDED_ITEM, recording.toString());
                        transportSettings.putString(TranscodeService.EXTRA_AIRING_ITEM, selectedAiring.toString());
                        transportSettings.putString(TranscodeService.EXTRA_SEEK_MAP, appState.library.getSeekMap(recording.kind, recording.objectId, selectedAiring.objectId));
                        if (!appState.library.isComSkipped(recording.kind, recording.objectId, selectedAiring.objectId)) {
                            transportSettings.putString(TranscodeService.EXTRA_CUT_LIST, appState.library.getCutList(recording.kind, recording.objectId, selectedAiring.objectId));
                        }
                        Intent tswIntent = new Intent(getActivity(), TSWatchFullscreenActivity.class);
                        tswIntent.putExtras(transportSettings);
                        tswIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tswIntent);
                    } else {
                        View airingItemView = (View) view.getTag();
                        airingItemView.findViewById(R.id.pbStartAiringWait).setVisibility(View.VISIBLE);
                        airingItemView.findViewById(R.id.ivAiringPlay).setVisibility(View.INVISIBLE);
                        airingItemView.findViewById(R.id.pbStartAiringWaitInHeader).setVisibility(View.VISIBLE);
                        airingItemView.findViewById(R.id.ivAiringPlayInHeader).setVisibility(View.INVISIBLE);
                        airingItemView.findViewById(R.id.ivSnapshot).setEnabled(false);
                        airingItemView.findViewById(R.id.ivSnapshot).setAlpha(0.5f);
                        requestWatchLink(recording, selectedAiring);
                    }
                }
			} else if (view.getId() == R.id.ivDelete) {
				// Delete reads the AiringItem from the row view like the other buttons.
				AiringItem ai = (AiringItem) ((View) view.getTag()).getTag();
				selectedAiring = ai.airing;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Only the library's copy is removed; the server's recording is not
							// touched.
							appState.library.deleteFile(recording.kind, recording.objectId,
									selectedAiring.objectId);
							ai.state = DownloadState.NONE;
							// This is the recordings list in the activity, not the airings list,
							// and it is refreshed too.
							RecyclerView rv = getActivity().findViewById(R.id.recordings_recycler_view);
							if (appState.offline) {
								airings.remove(ai);
								if (airings.size() >= 1) {
									rv.getAdapter().notifyDataSetChanged();
									seasonLabels.clear();
									seasonLabels.add("Season: All");
									airings.clear();
									((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
									loadAirings();
								} else {
									appState.showList.shows.indexOf(recording);
									appState.showList.shows.remove(recording);
									((TopActivity) getActivity()).filterRecordings(searchQuery);
									getActivity().getSupportFragmentManager().popBackStack();
								}
							} else {
								rv.getAdapter().notifyDataSetChanged();
								((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
							}
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The dialog names the airing by its title, or by its recording window when the
				// title is an empty string.
				builder.setTitle("Really delete file?")
						.setMessage("This download of " + recording.title + " " +
								(selectedAiring.title.equals("") ?
										selectedAiring.recordingWindow : selectedAiring.title) +
								" will be deleted from your device.  Nothing will be deleted on your Tablo.")
						.setPositiveButton("Delete", dialogClickListener)
						.setNegativeButton("Cancel", null);
				builder.create();
				builder.show();
			}
		}
	};
	/**
	 * Maps the spinner label to a filter string: "Season: 03" becomes "03", "Season: ??" becomes
	 * "??" and "Season: All" becomes "all", which AiringsFilter reads.
	 */
	private final AdapterView.OnItemSelectedListener seasonListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent,
								   View view, int pos, long id) {
			String season = parent.getItemAtPosition(pos).toString();
			// Everything after the first space is kept and lower-cased.
			season = season.substring(season.indexOf(' ') + 1).toLowerCase();
			((AiringsAdapter) airingsRecycler.getAdapter()).getFilter().filter(season);
		}

		// An empty filter string lists every airing, the same as "all".
		public void onNothingSelected(AdapterView<?> parent) {
			((AiringsAdapter) airingsRecycler.getAdapter()).getFilter().filter("");
		}
	};

	/**
	 * The show travels as a JSON string in the fragment arguments, so it survives re-creation;
	 * onCreate parses it back into recording.
	 */
	public static AiringsFragment newInstance(String recordedItem) {
		AiringsFragment fragment = new AiringsFragment();
		Bundle args = new Bundle();
		args.putString("RECORDED_ITEM", recordedItem);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns the play, snapshot and download controls of the row whose tag equals the given
	 * airing to their idle look; if the list or the row is not found, nothing changes.
	 */
	public void resetStartButtons(ShowRecords.Recording airing) {
		RecyclerView rv = rootView.findViewById(R.id.airings_recycler_view);
		if (rv != null) {
			RelativeLayout rowView = rv.findViewWithTag(airing);
			if (rowView != null) {
				rowView.findViewById(R.id.pbStartAiringWait).setVisibility(View.INVISIBLE);
				rowView.findViewById(R.id.ivAiringPlay).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.pbStartAiringWaitInHeader).setVisibility(View.INVISIBLE);
				rowView.findViewById(R.id.ivAiringPlayInHeader).setVisibility(View.VISIBLE);
				rowView.findViewById(R.id.ivSnapshot).setEnabled(true);
				rowView.findViewById(R.id.ivSnapshot).setAlpha(1f);
				rowView.findViewById(R.id.ivDownload).setEnabled(true);
				rowView.findViewById(R.id.ivDownload).setAlpha(1f);
			}
		}
	}

	/**
	 * Builds a short label from seconds: 3725 gives hours 1 and minutes 2, so "1h 2m"; 3600 gives
	 * "1h"; 1800 gives "30m"; anything under 60 gives an empty string.
	 */
	public String formatDuration(long secs) {
		int hours = (int) Math.floor(secs / 60 / 60);
		int mins = (int) Math.floor((secs % (60 * 60)) / 60);
		// The space appears only when both hours and minutes are shown.
		String time = (hours > 0 ? hours + "h" : "") + (mins > 0 ? (hours > 0 ? " " : "") + mins + "m" : "");
		return time;
	}

	/**
	 * Header image: from the local TabImages PNG when appState.offline, otherwise from the server on
	 * port 8885, and only if an image id is set.
	 */
	public void bindHeader(View headerView) {
		// The header layout holds these views; the airing row layout has other ids, so only the
		// header is bound here.
		ImageView ivBackground = headerView.findViewById(R.id.ivAiringsBackground);
		TextView tvTitle = headerView.findViewById(R.id.tvTitle);
		TextView tvDescription = headerView.findViewById(R.id.tvDescription);
		TextView tvYearRatingRuntime = headerView.findViewById(R.id.tvYearRatingRuntime);
		RatingBar rbQuality = headerView.findViewById(R.id.rbQuality);
		TextView tvCast = headerView.findViewById(R.id.tvCast);
		LinearLayout llCast = headerView.findViewById(R.id.llRecordingCast);

		if (appState.offline) {
			// getDir creates the private TabImages directory if it is missing; saveThumbnails
			// writes its PNGs into the same place.
			File storageDir = getContext().getDir("TabImages", Context.MODE_PRIVATE);
			String storagePath = storageDir.getPath();
			File imagePath = new File(storagePath, recording.backgroundImageId + ".png");
			// clearOnDetach lets Glide clear the request when the image view is detached from the
			// window.
			Glide.with(this)
					.load(imagePath)
					.transition(DrawableTransitionOptions.withCrossFade())
					.apply(RequestOptions.centerCropTransform().override(imageSize, imageSize))
					.into(ivBackground)
					.clearOnDetach();
		} else {
			if (recording.backgroundImageId.length() > 0) {
				Glide.with(this).load("http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/images/" + recording.backgroundImageId)
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(RequestOptions.centerCropTransform().placeholder(R.drawable.snapshot_blank_texture).override(imageSize, imageSize))
						.into(ivBackground)
						.clearOnDetach();
			}
		}

		tvTitle.setText(recording.title);

		// Cast names are joined with ", ", for example three names give "A, B, C"; an empty cast
		// list hides the whole cast row.
		if (recording.cast.size() > 0) {
			llCast.setVisibility(View.VISIBLE);
			String cast = "";
			for (int i = 0; i < recording.cast.size(); ++i) {
				if (i > 0) cast += ", ";
				cast = cast + recording.cast.get(i);
			}
			tvCast.setText(cast);
		} else {
			llCast.setVisibility(View.GONE);
		}

		// An empty description hides the text view; the checks at the end of the method can hide
		// it too.
		if (recording.description.length() > 0) {
			tvDescription.setText(recording.description);
		} else {
			tvDescription.setVisibility(View.GONE);
		}

		// Only the sport branch can throw JSONException; it is ignored and leaves the description
		// as already set.
		try {
			// For a movie with release date "1999", rating "pg" and runtime 5400 seconds the line
			// reads "1999  PG  Runtime 1h 30m".
			if (recording.kind.equals("movie")) {
				String details = "";
				if (recording.releaseDate.length() > 0) details = recording.releaseDate + "  ";
				if (recording.filmRating.length() > 0) {
					// A rating stored as the text "null" is left out.
					if (!recording.filmRating.equalsIgnoreCase("null")) {
						details += recording.filmRating.toUpperCase() + "  ";
					}
				}
				if (recording.runtime > 0) details = details + "Runtime " + formatDuration(recording.runtime);
				if (details.length() > 0) {
					tvYearRatingRuntime.setText(details);
					tvYearRatingRuntime.setVisibility(View.VISIBLE);
				} else {
					tvYearRatingRuntime.setVisibility(View.GONE);
				}

                // The rating appears to be on a ten-point scale shown as five stars in half steps,
                // so a value of 7 shows 3.5 stars.
                if (recording.qualityRating > 0) {
                    rbQuality.setNumStars(5);
                    rbQuality.setRating(recording.qualityRating / 2F);
                    rbQuality.setStepSize(0.5F);
                    rbQuality.setVisibility(View.VISIBLE);
                } else {
                    rbQuality.setVisibility(View.GONE);
                }
			} else if (recording.kind.equals("series")) {
				String details = "";
				// For a series the line reads like "Premiered <date>  PG  Episodes 30m each" when
				// runtime is 1800 seconds.
				if (recording.releaseDate.length() > 0) details = "Premiered " + recording.releaseDate + "  ";
				if (recording.filmRating.length() > 0) {
					if (!recording.filmRating.equalsIgnoreCase("null")) {
						details += recording.filmRating.toUpperCase() + "  ";
					}
				}
				if (recording.runtime > 0) details = details + "Episodes " + formatDuration(recording.runtime)  + " each";
				if (details.length() > 0) {
					tvYearRatingRuntime.setText(details);
					tvYearRatingRuntime.setVisibility(View.VISIBLE);
				} else {
					tvYearRatingRuntime.setVisibility(View.GONE);
				}
				rbQuality.setVisibility(View.GONE);
			} else if (recording.kind.equals("sport")) {
				// Sport uses the description inside the "event" object of the show's raw JSON; a
				// missing key throws and is ignored.
				JSONObject event = recording.json;
				event = event.getJSONObject("event");
				tvDescription.setText(event.getString("description"));
			} else {
				// Any other kind clears the description, so the check below hides it.
				tvDescription.setText("");
			}
		} catch (JSONException e) {}
		// Hides the description when it is empty or is the literal text "null".
		if (tvDescription.getText().length() == 0 || tvDescription.getText().toString().equalsIgnoreCase("null")) {
			tvDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks from the given view up through its parents, the view itself included, and returns the
	 * first one with the id, or null once the top of the hierarchy is passed.
	 */
	public View findAncestorById(View view, int id) {
		if (view.getId() == id) {
			return view;
		} else {
			View parent = (View) view.getParent();
			return parent == null ? null : findAncestorById(parent, id);
		}
	}

	/**
	 * Rebuilds the list from the local library after a 250 ms delay on the main thread; used when
	 * appState.offline and after a local file is deleted.
	 */
	public void loadAirings() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Clearing airings and pointing visibleItems back at it drops any filtered copy
				// that an earlier season filter left in the adapter.
				if (getActivity().findViewById(R.id.airings_recycler_view) != null) {
					airings.clear();
					((AiringsAdapter) airingsRecycler.getAdapter()).visibleItems = airings;
				}
				// The loading spinner is hidden even when the library has no airings for this
				// show.
				ProgressBar pbl = getActivity().findViewById(R.id.pbWaitForAiringsList);
				if (pbl != null) pbl.setVisibility(View.GONE);
				// Builds the list from the local library when appState.offline. Each new season gets
				// a spinner label.
				for (ShowRecords.Recording airing : appState.library.getAiringItems(recording)) {
					// Each library airing is added at most once, matched by objectId; a failure on
					// one airing is printed and the loop goes on.
					try {
						Boolean found = false;
						for (AiringItem ai : airings) {
							if (airing.objectId.equals(ai.airing.objectId)) found = true;
						}
						if (!found) {
							airings.add(new AiringItem(airing));
							try {
								((AiringsAdapter) airingsRecycler.getAdapter()).notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
							String seasonCode;
							// Seasons above 0 get a two-digit code, so season 3 gives "Season:
							// 03"; 0 or less gives "Season: ??".
							int seasonInt = airing.seasonNumber;
							if (seasonInt > 0) {
								seasonCode = String.format("Season: %02d", seasonInt);
							} else {
								seasonCode = "Season: ??";
							}
							// A new label goes in and the list is sorted in reverse order, for
							// example ["Season: All", "Season: ??", "Season: 02", "Season: 01"],
							// which keeps "Season: All" first.
							if (!seasonLabels.contains(seasonCode)) {
								seasonLabels.add(seasonCode);
								Collections.sort(seasonLabels, Collections.reverseOrder());
								Spinner spin = rootView.findViewById(R.id.spinSeasons);
								// More than two labels means at least two distinct seasons besides
								// "Season: All"; with one season the spinner stays hidden.
								if (seasonLabels.size() > 2) {
									if (spin != null) {
										spin.setVisibility(View.VISIBLE);
										// The spinner adapter object is used as a lock around the
										// refresh; AiringAddedCallback refreshes under the same
										// lock.
										synchronized (spin.getAdapter()) {
											((ArrayAdapter<?>) spin.getAdapter()).notifyDataSetChanged();
										}
										// Laid out at once, the spinner posts the selection that new labels bring
										// rather than sending it while the list lays out.
										spin.setSelection(seasonLabels.indexOf("Season: All"), false);
									}
								} else {
									if (spin != null) spin.setVisibility(View.GONE);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 250);
	}

	/**
	 * Saves the show's thumbnail, its background and, when present, the airing's image as PNGs in
	 * TabImages, named by image id, for use when appState.offline.
	 */
	public void saveThumbnails(ShowList.Show show, ShowRecords.Recording air) {
		// The three loads are independent; a load that fails simply writes no file.
		Glide.with(this)
				.asBitmap()
				.load("http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/images/" + show.thumbnailImageId)
				.into(
						new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								// The directory comes from the context field, which was set in
								// onCreate.
								File storageDir = context.getDir("TabImages", Context.MODE_PRIVATE);
								String storagePath = storageDir.getPath();
								File imageFile = new File(storagePath, show.thumbnailImageId + ".png");
								try {
									OutputStream ostream = new FileOutputStream(imageFile);
									// PNG is lossless, so the quality value of 100 has no effect
									// on the result.
									resource.compress(Bitmap.CompressFormat.PNG, 100, ostream);
									ostream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
				);
		Glide.with(this)
				.asBitmap()
				.load("http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/images/" + show.backgroundImageId)
				.into(
						new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								File storageDir = context.getDir("TabImages", Context.MODE_PRIVATE);
								String storagePath = storageDir.getPath();
								File imageFile = new File(storagePath, show.backgroundImageId + ".png");
								try {
									OutputStream ostream = new FileOutputStream(imageFile);
									resource.compress(Bitmap.CompressFormat.PNG, 100, ostream);
									ostream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
				);
		// An airing image id stored as the text "null" means the airing has no image, so none is
		// saved.
		if (!air.imageId.equals("null")) {
			Glide.with(this)
					.asBitmap()
					.load("http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/images/" + air.imageId)
					.into(
							new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
								@Override
								public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
									File storageDir = context.getDir("TabImages", Context.MODE_PRIVATE);
									String storagePath = storageDir.getPath();
									File imageFile = new File(storagePath, air.imageId + ".png");
									try {
										OutputStream ostream = new FileOutputStream(imageFile);
										resource.compress(Bitmap.CompressFormat.PNG, 100, ostream);
										ostream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
					);
		}
	}

	/**
	 * Requests the list of airing URLs for the show from the server; the path segment follows
	 * recording.kind, for example a series with objectId 42 uses "/recordings/series/42/episodes".
	 */
	public synchronized void fetchAirings() {
	    // When appState.offline, airings come from the library through loadAirings and no server
	    // request is made.
	    if (appState.offline) return;
		String url;
		try {
			if (recording.kind.equals("series")) {
				url = "http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/recordings/series/" + recording.objectId + "/episodes";
			} else if (recording.kind.equals("movie")) {
				url = "http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/recordings/movies/" + recording.objectId + "/airings";
			} else if (recording.kind.equals("sport")) {
				url = "http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/recordings/sports/" + recording.objectId + "/events";
			} else if (recording.kind.equals("program")) {
				url = "http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/recordings/programs/" + recording.objectId + "/airings";
            } else {
				// An unknown kind leaves the list as it is and makes no request.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The rows are cleared only when the airings list view can be found in the activity.
		if (getActivity().findViewById(R.id.airings_recycler_view) != null) {
			airings.clear();
		}

		// A Volley GET whose JSON array reply goes to EntriesResponseListener and whose errors go
		// to ErrorListener.
		Request<JSONArray> jar = new JsonArrayRequest(
				url,
				new EntriesResponseListener(),
				new ErrorListener()
		);
		// appState.offline is checked again after the request is built, so no request is queued if
		// the state changed meanwhile.
		if (appState.offline) return;
		// Volley can cancel every queued request carrying this tag as a group.
		jar.setTag("tag_ota");
		// Gives the request a 50-second timeout. The retry value of 50000 comes from the same
		// policy, and the retry hook gives up at once.
		jar.setRetryPolicy(new RetryPolicy() {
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
		// Nothing more happens here; rows arrive later, batch by batch, through
		// AiringAddedCallback.
		appState.requestQueue.add(jar);
	}

	/**
	 * Asks the server for a playlist link to download one airing. The path follows recording.kind
	 * rather than show.kind; for a series airing with objectId 123 it is
	 * "/recordings/series/episodes/123/watch".
	 */
	public synchronized void requestDownloadLink(ShowList.Show show, ShowRecords.Recording air) {
		String url;
		if (recording.kind.equals("series")) {
			url = "/recordings/series/episodes/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for episode from POST to " + url);
		} else if (recording.kind.equals("movie")) {
			url = "/recordings/movies/airings/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for movie from POST to " + url);
		} else if (recording.kind.equals("sport")) {
			url = "/recordings/sports/events/" + air.objectId + "/watch";

			Log2.log("ota2GO", "Requesting watch link for sport from POST to " + url);
		} else if (recording.kind.equals("program")) {
			url = "/recordings/programs/airings/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for program from POST to " + url);
		} else {
			// An unknown kind makes no request.
			return;
		}
		// Returns before the OtaJsonFetcher is created, so no network call is made when
		// appState.offline.
		if (appState.offline) return;
		try {
			// The fetcher is not kept; its reply reaches DownloadLinkCallback together with the
			// same show and airing.
			new OtaJsonFetcher(
					appState.servers.get(appState.serverIndex),
					url,
					show,
					air,
					new DownloadLinkCallback()
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same paths as requestDownloadLink; only the callback differs, and WatchLinkCallback
	 * plays the link instead of downloading it.
	 */
	public synchronized void requestWatchLink(ShowList.Show show, ShowRecords.Recording air) {
		String url;
		if (recording.kind.equals("series")) {
			url = "/recordings/series/episodes/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for episode from POST to " + url);
		} else if (recording.kind.equals("movie")) {
			url = "/recordings/movies/airings/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for movie from POST to " + url);
		} else if (recording.kind.equals("sport")) {
			url = "/recordings/sports/events/" + air.objectId + "/watch";

			Log2.log("ota2GO", "Requesting watch link for sport from POST to " + url);
		} else if (recording.kind.equals("program")) {
			url = "/recordings/programs/airings/" + air.objectId + "/watch";
			Log2.log("ota2GO", "Requesting watch link for program from POST to " + url);
		} else {
			return;
		}
		if (appState.offline) return;
		try {
			// Exceptions from creating the fetcher are only printed, and the row's wait spinners
			// stay until something rebinds it.
			new OtaJsonFetcher(
					appState.servers.get(appState.serverIndex),
					url,
					show,
					air,
					new WatchLinkCallback()
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement AiringsListener; any other host makes attach fail with
		// a RuntimeException.
		if (context instanceof AiringsListener) {
			listener = (AiringsListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The activity is kept before super.onCreate and is later used for service starts and file
        // paths.
        context = getActivity();
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			try {
				// A bad or missing JSON argument leaves recording null.
				recording = new ShowList.Show(new JSONObject(getArguments().getString("RECORDED_ITEM")));
			} catch (Exception e) {
				recording = null;
			}
		}
		// The labels start with "Season: All" so that index of "All" is always found when the
		// spinner is reset.
		seasonLabels.clear();
		seasonLabels.add("Season: All");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
	    // The library is reloaded so that hasFile and the other lookups in the binds see current
	    // files.
	    appState.library.reload();
		// The search item is hidden while this screen shows; its current text is kept in
		// searchQuery.
		if (appState.menu != null) {
			MenuItem menuItem = appState.menu.findItem(R.id.action_search);
			if (menuItem != null) {
				menuItem.setVisible(false);
				final SearchView searchView = (SearchView) menuItem.getActionView();
				// Saves the current search text so it can be restored when leaving. searchRestored
				// keeps onResume from restoring it a second time.
				searchQuery = searchView.getQuery().toString();
				searchRestored = true;
				// After 500 ms the saved text is written back to the hidden search view and
				// submitted.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							searchView.setQuery(searchQuery, true);
						} catch (Exception e) {}
					}
				}, 500);
			}
		}
		View view = inflater.inflate(R.layout.fragment_airings, container, false);
		rootView = view;
		final RecyclerView rv = view.findViewById(R.id.airings_recycler_view);
		((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
		// Speed is 75 / densityDpi milliseconds per pixel; at 480 dpi that is about 0.156 ms per
		// pixel, so a 1000-pixel scroll takes about 156 ms.
		smoothScroller = new LinearSmoothScroller(getContext()) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {return super.computeScrollVectorForPosition(targetPosition);}
			// Snap the target item to the top of the list
			@Override
			protected int getVerticalSnapPreference() {return SNAP_TO_START;}
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {return 75f / displayMetrics.densityDpi;}
		};
		// The adapter is given the airings list itself, so rows added to airings reach the adapter
		// once it is notified.
		rv.setAdapter(new AiringsAdapter(context, airings));
		// The same view as rv; the rest of the class reaches the list through this field.
		airingsRecycler = view.findViewById(R.id.airings_recycler_view);

		if (listener != null) {
			// The title shown before this screen is saved so onPause can put it back.
			toolbarTitle = listener.getActionBarTitle();
		}

		// Loads only on a fresh creation. The 100 ms delay lets the view be attached before getActivity() is
		// searched for views.
		if (savedInstanceState == null) {
			Handler handler = new Handler();
			// After 100 ms, library data is used when appState.offline and the server otherwise.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (appState.offline) {
						loadAirings();
					} else {
						fetchAirings();
					}
				}
			}, 100);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener makes onPause and onResume skip the title updates once detached.
		listener = null;
	}

	// Leaving the screen: stop polling, restore the previous title and the search box
	@Override
	public void onPause() {
		// Stops the service polling that onResume started.
		pollTimer.cancel();
		// Puts back the title saved in onCreateView.
		if (listener != null) {
			listener.setTitle(toolbarTitle);
		}
		if (appState.menu != null) {
			MenuItem menuItem = appState.menu.findItem(R.id.action_search);
			if (menuItem != null) {
				menuItem.setVisible(true);
				SearchView searchView = (SearchView) menuItem.getActionView();
				// A saved query is shown in the expanded search box without submitting; an empty
				// one is submitted as empty.
				if (searchQuery.length() > 0) {
					menuItem.expandActionView();
					searchView.setIconified(false);
					searchView.setQuery(searchQuery, false);
				} else {
					searchView.setQuery("", true);
				}
			}
		}
		// Unregisters the receiver that onResume registered, keeping the pair balanced across show and
		// leave.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
		// super.onPause runs after the receiver is unregistered.
		super.onPause();
	}

	/**
	 * Binds one airing row. Download state, library data and appState.offline decide which badges,
	 * buttons and images are shown.
	 */
	public void bindAiringItem(AiringViewHolder holder, Context cont, AiringItem airingItem) {
		// The season and episode code is shown only for airings with a season above 0.
		ShowRecords.Recording air = airingItem.airing;
		if (air.seasonNumber > 0) {
			holder.seasonEpisodeText.setText(air.episodeCode);
			holder.seasonEpisodeText.setVisibility(View.VISIBLE);
		} else {
			holder.seasonEpisodeText.setText("");
			holder.seasonEpisodeText.setVisibility(View.GONE);
		}

		// An empty title or the text "null" falls back to the channel label.
		if (airingItem.airing.title.length() > 0 && !airingItem.airing.title.equalsIgnoreCase("null")) {
			holder.titleText.setText(airingItem.airing.title);
		} else {
			holder.titleText.setText(airingItem.airing.channelLabel);
		}

		holder.timesText.setText(airingItem.airing.recordingWindow);
		// "ac3" audio shows the "((5.1))" label; other formats show nothing.
		holder.audioText.setText((airingItem.airing.audioFormat.equalsIgnoreCase("ac3")) ? "((5.1))" : "");
		holder.badgesLayout.setVisibility(View.VISIBLE);
		boolean comGone,comCut,surround,stereo;
		comGone = false;
		comCut = false;
		surround = false;
		stereo = false;
		// When appState.offline, a com-skipped file gets the coms-gone badge, and otherwise a file
		// with a cut list gets the comskip badge.
		if (appState.offline && appState.library.isComSkipped(recording.kind, recording.objectId, airingItem.airing.objectId)) {
			comGone = true;
		} else if (appState.offline && appState.library.getCutList(recording.kind, recording.objectId, airingItem.airing.objectId) != null) {
			comCut = true;
		}
		// When not appState.offline, the comskip badge follows the server's comskip state.
		if (!appState.offline && airingItem.airing.comskipState.equalsIgnoreCase("ready")) {
			comCut = true;
		}
		if (airingItem.airing.audioFormat.equalsIgnoreCase("ac3")) {
			surround = true;
		} else {
			stereo = true;
		}
		// At most one commercial badge shows, and coms-gone wins over comskip.
		if (comGone) {
			holder.comsGoneBadge.setVisibility(View.VISIBLE);
			holder.comskipBadge.setVisibility(View.GONE);
		} else if (comCut) {
			holder.comsGoneBadge.setVisibility(View.GONE);
			holder.comskipBadge.setVisibility(View.VISIBLE);
		} else {
			holder.comsGoneBadge.setVisibility(View.GONE);
			holder.comskipBadge.setVisibility(View.GONE);
		}
		if (surround) {
			holder.surroundBadge.setVisibility(View.VISIBLE);
			holder.stereoBadge.setVisibility(View.GONE);
		} else {
			holder.surroundBadge.setVisibility(View.GONE);
			holder.stereoBadge.setVisibility(View.VISIBLE);
		}
		int thisHeight = airingItem.airing.height;
		// When appState.offline, the height recorded in the local library replaces the value from
		// the airing record.
		if (appState.offline) thisHeight = appState.library.getHeight(recording.kind, recording.objectId, airingItem.airing.objectId);
		if (thisHeight > 0) {
			String res;
			// Thresholds run from the top: 2160 gives "4K UHD 2160", 1080 gives "FHD 1080", 720
			// gives "HD 720" and 480 gives "SD 480".
			if (thisHeight >= 4320) {
				res = "8K UHD " + String.valueOf(thisHeight);
			} else if (thisHeight >= 2160) {
				res = "4K UHD " + String.valueOf(thisHeight);
			} else if (thisHeight >= 1080) {
				res = "FHD " + String.valueOf(thisHeight);
			} else if (thisHeight >= 720) {
				res = "HD " + String.valueOf(thisHeight);
			} else {
				res = "SD " + String.valueOf(thisHeight);
			}
			holder.resolutionBadge.setText(res);
			holder.resolutionBadge.setVisibility(View.VISIBLE);
		} else {
			holder.resolutionBadge.setVisibility(View.GONE);
		}

		holder.descriptionText.setText(airingItem.airing.description);
		// The description is hidden when empty.
		if (airingItem.airing.description.length() == 0) {
			holder.descriptionText.setVisibility(View.GONE);
		}
		// The bar runs from 0 to the airing's videoDuration.
		holder.headerWatchProgress.setMax(airingItem.airing.videoDuration);
		// The stored value is cast to int and then divided by 1000, so a stored 90000 gives a
		// progress of 90; the bar shows only when progress is above 10.
		holder.headerWatchProgress.setProgress((int) appState.longPrefs.getLong("rec-" + recording.objectId + "-air-" + airingItem.airing.objectId) / 1000);
		if (holder.headerWatchProgress.getProgress() > 10) {
			holder.headerWatchProgress.setVisibility(View.VISIBLE);
		} else {
			holder.headerWatchProgress.setVisibility(View.GONE);
		}
		// Bytes are shown as gigabytes: 2147483648 gives "Size on Tablo: 2.00 GB".
		holder.sizeOnTabloText.setText(String.format("Size on Tablo: %.2f GB", (airingItem.airing.size / 1024. / 1024. / 1024.)));
		// The row root is found by climbing from the title view, so the bind works on the row's
		// own controls.
		View airingItemView = findAncestorById(holder.titleText, R.id.item_airings);

		if (appState.offline) {
			// An image id of "null" leaves whatever image the snapshot view already holds.
			if (!airingItem.airing.imageId.equals("null")) {
				File storageDir = getContext().getDir("TabImages", Context.MODE_PRIVATE);
				String storagePath = storageDir.getPath();
				File imagePath = new File(storagePath, airingItem.airing.imageId + ".png");
				Glide.with(cont)
						.load(imagePath)
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(RequestOptions.noTransformation().placeholder(R.drawable.snapshot_blank_texture).override(imageSize, imageSize))
						.into(holder.snapshotImage);

			}
		} else {
			if (!airingItem.airing.imageId.equals("null")) {
				Glide.with(cont).load("http://" + appState.servers.get(appState.serverIndex).getCurrent_address() + ":8885/images/" + airingItem.airing.imageId)
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(RequestOptions.noTransformation().placeholder(R.drawable.snapshot_blank_texture).override(imageSize, imageSize))
						.into(holder.snapshotImage);
			}
		}

		holder.watchProgress.setMax(airingItem.airing.videoDuration);
		holder.watchProgress.setProgress((int) appState.longPrefs.getLong("rec-" + recording.objectId + "-air-" + airingItem.airing.objectId) / 1000);
		if (holder.watchProgress.getProgress() > 10) {
			holder.watchProgress.setVisibility(View.VISIBLE);
		} else {
			holder.watchProgress.setVisibility(View.GONE);
		}
        // A file in the library overrides any other state and marks the row DOWNLOADED.
        if (appState.library.hasFile(recording.kind, recording.objectId, airingItem.airing.objectId)) {
			airingItem.state = DownloadState.DOWNLOADED;
		}

		// The outline shows the state: downloaded, in progress (requesting, analyzing,
		// downloading) or none; only in-progress rows get the progress text.
		if (airingItem.state == DownloadState.DOWNLOADED) {
			airingItem.progressText = "";
			airingItemView.findViewById(R.id.item_airings).setBackgroundResource(R.drawable.background_rounded_outline_downloaded);
		} else if (airingItem.state == DownloadState.DOWNLOADING ||
				airingItem.state == DownloadState.ANALYZING ||
				airingItem.state == DownloadState.REQUESTING) {
			airingItemView.findViewById(R.id.item_airings).setBackgroundResource(R.drawable.background_rounded_outline_downloading);
			TextView percent = airingItemView.findViewById(R.id.tvDownloadPercent);
			percent.setText(airingItem.progressText);
		} else {
			airingItemView.findViewById(R.id.item_airings).setBackgroundResource(R.drawable.background_rounded_outline);
		}

		// Tagging the row root with its AiringItem is what lets the click listener find the item
		// from any of its buttons.
		airingItemView.setTag(airingItem);
		airingItemView.findViewById(R.id.item_airings).setTag(airingItem);

		if (airingItem.state == DownloadState.DOWNLOADED) {
			// Shows the local file size in gigabytes, computed as for the server size.
			holder.sizeOnDeviceText.setText(String.format("Size on Device: %.2f GB", (appState.library.getFileSize(recording.kind, recording.objectId,  airingItem.airing.objectId) / 1024. / 1024. / 1024.)));
			holder.sizeOnDeviceText.setVisibility(View.VISIBLE);
		} else {
			holder.sizeOnDeviceText.setVisibility(View.GONE);
		}

		// Each control gets the row root as its tag and the shared click listener.
		airingItemView.findViewById(R.id.llAiringHeader).setTag(airingItemView);
		airingItemView.findViewById(R.id.llAiringHeader).setOnClickListener(itemClickListener);

		airingItemView.findViewById(R.id.ivDownload).setTag(airingItemView);
		airingItemView.findViewById(R.id.ivDownload).setOnClickListener(itemClickListener);
		airingItemView.findViewById(R.id.ivDownload).setEnabled(true);
		// The percent text starts hidden; the ANALYZING and DOWNLOADING cases show it again.
		airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.INVISIBLE);
		airingItemView.findViewById(R.id.ivAiringPlayInHeader).setBackgroundResource(R.drawable.button_dark_rounded);

		// Chooses which of delete, download, percent and the wait spinner show; the header play
		// button's background also marks progress and downloaded rows.
		switch (airingItem.state) {
			case REQUESTING:
				airingItemView.findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.VISIBLE);
				break;
			case ANALYZING:
				airingItemView.findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.VISIBLE);
				airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivAiringPlayInHeader).setBackgroundResource(R.drawable.button_accent_rounded);
				break;
			case DOWNLOADING:
				airingItemView.findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.VISIBLE);
				airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivAiringPlayInHeader).setBackgroundResource(R.drawable.button_accent_rounded);
				break;
			case DOWNLOADED:
				airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivDelete).setVisibility(View.VISIBLE);
				airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.ivAiringPlayInHeader).setBackgroundResource(R.drawable.button_downloaded_rounded);
				break;
			default:
				airingItemView.findViewById(R.id.ivDelete).setVisibility(View.INVISIBLE);
				airingItemView.findViewById(R.id.tvDownloadPercent).setVisibility(View.INVISIBLE);
				// When appState.offline the download button's visibility is not set in this case.
				if (!appState.offline) {
					// With methodIndex 1, an "ac3" airing has no download button and the
					// size-on-device line explains why instead.
					if (appState.settings.methodIndex == 1 && airingItem.airing.audioFormat.equalsIgnoreCase("ac3")) {
						airingItemView.findViewById(R.id.ivDownload).setVisibility(View.INVISIBLE);
						airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.INVISIBLE);
						holder.sizeOnDeviceText.setVisibility(View.VISIBLE);
						holder.sizeOnDeviceText.setText("SpaceSaver does not support 5.1 downloads");
					} else {
						airingItemView.findViewById(R.id.ivDownload).setVisibility(View.VISIBLE);
						airingItemView.findViewById(R.id.pbStartDownloadWait).setVisibility(View.INVISIBLE);
					}
				}
				break;
		}
		// Every bind returns the play and snapshot controls to their idle look, so a rebind clears
		// a streaming wait state.
		airingItemView.findViewById(R.id.pbStartAiringWait).setVisibility(View.INVISIBLE);
		airingItemView.findViewById(R.id.ivAiringPlay).setVisibility(View.VISIBLE);
		airingItemView.findViewById(R.id.pbStartAiringWaitInHeader).setVisibility(View.INVISIBLE);
		airingItemView.findViewById(R.id.ivAiringPlayInHeader).setVisibility(View.VISIBLE);
		airingItemView.findViewById(R.id.ivSnapshot).setEnabled(true);
		airingItemView.findViewById(R.id.ivSnapshot).setAlpha(1f);
		airingItemView.findViewById(R.id.ivDownload).setEnabled(true);
		airingItemView.findViewById(R.id.ivDownload).setAlpha(1f);
		airingItemView.findViewById(R.id.ivDelete).setTag(airingItemView);
		airingItemView.findViewById(R.id.ivDelete).setOnClickListener(itemClickListener);
		airingItemView.findViewById(R.id.ivDelete).setEnabled(true);
		airingItemView.findViewById(R.id.ivAiringPlay).setTag(airingItemView);
		airingItemView.findViewById(R.id.ivAiringPlay).setOnClickListener(itemClickListener);
		airingItemView.findViewById(R.id.ivAiringPlayInHeader).setTag(airingItemView);
		airingItemView.findViewById(R.id.ivAiringPlayInHeader).setOnClickListener(itemClickListener);

		// The expanded flag, toggled by the header click, decides whether the detail panel and
		// collapse icon show.
		if (airingItem.expanded) {
			holder.detailLayout.setVisibility(View.VISIBLE);
			holder.collapseIcon.setVisibility(View.VISIBLE);
			holder.expandIcon.setVisibility(View.GONE);
		} else {
			holder.detailLayout.setVisibility(View.GONE);
			holder.collapseIcon.setVisibility(View.GONE);
			holder.expandIcon.setVisibility(View.VISIBLE);
		}
	}

	// Showing the screen: poll the transcode service for progress and hide the search box
	@Override
	public void onResume() {
		// The old timer is cancelled and replaced, since a cancelled Timer cannot take new tasks.
		pollTimer.cancel();
		pollTimer = new Timer();
		TimerTask pollingTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's thread: asks TranscodeService for an "UPDATE", which answers
				// with broadcasts for the receiver, then advances the dot frame.
				Intent transcodeIntent = new Intent(context, TranscodeService.class);
				transcodeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				transcodeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				transcodeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				transcodeIntent.setAction("UPDATE");
				context.startService(transcodeIntent);
				dotsFrame++;
				// The modulo keeps dotsFrame at 0, 1 or 2.
				dotsFrame %= 3;
			}
		};
		// First poll after 500 ms, then every 1500 ms while the screen is resumed.
		pollTimer.scheduleAtFixedRate(pollingTask, 500, 1500);

		if (listener != null) {
			// The toolbar shows the show's title while this screen is showing.
			listener.setTitle(recording.title);
		}

		if (appState.menu != null) appState.menu.close();
		// When onCreateView did not already do it (a resume without re-creation), the search item
		// is hidden, the query is re-applied and the rows are rebound.
		if (!searchRestored && appState.menu != null) {
			MenuItem menuItem = appState.menu.findItem(R.id.action_search);
			if (menuItem != null) {
				menuItem.setVisible(false);
				final SearchView searchView = (SearchView) menuItem.getActionView();
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							searchView.setQuery(searchQuery, true);
						} catch (Exception e) {}
					}
				}, 1);
			}
			// Any failure finding or refreshing the list is printed and ignored.
			try {
				((AiringsAdapter) ((RecyclerView) getActivity().findViewById(R.id.airings_recycler_view)).getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared so the next onResume without an onCreateView restores the search box itself.
		searchRestored = false;
		// The receiver listens for "UPDATE_AIRING" until onPause unregisters it.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver((updateReceiver),
				new IntentFilter("UPDATE_AIRING")
		);
		super.onResume();
	}

	/**
	 * Implemented by the host activity: setTitle changes the toolbar and getActionBarTitle returns
	 * the current one.
	 */
	public interface AiringsListener {
		void setTitle(String title);
		String getActionBarTitle();
	}

    /**
     * Row download states: NONE until a click sets REQUESTING, broadcasts then give ANALYZING or
     * DOWNLOADING, and completion gives DOWNLOADED or NONE; a file in the library forces
     * DOWNLOADED at bind time.
     */
    public enum DownloadState {
        NONE,
        REQUESTING,
        ANALYZING,
        DOWNLOADING,
        DOWNLOADED
    }

    /**
     * One list row: the airing record plus the UI state that survives rebinding.
     */
    protected class AiringItem {
        public ShowRecords.Recording airing = null;
        DownloadState state = DownloadState.NONE;
        public boolean expanded = false;
        /**
         * Adapter position from the last bind, used as the scroll target; -1 until the row has
         * been bound.
         */
        public int position = -1;
        /**
         * Text for the percent view: dots while analyzing, "NN%" while downloading, empty
         * otherwise.
         */
        public String progressText = "";

        public AiringItem(ShowRecords.Recording airing) {
            this.airing = airing;
        }
    }

    /**
     * Used for both the header and the airing rows; the header is bound only through itemView.
     */
    public class AiringViewHolder extends RecyclerView.ViewHolder {
		final View itemView;
		final TextView seasonEpisodeText;
		final TextView titleText;
		final TextView timesText;
		final TextView audioText;
		final TextView comsGoneBadge;
		final TextView comskipBadge;
		final TextView surroundBadge;
		final TextView stereoBadge;
		final TextView resolutionBadge;
		final LinearLayout badgesLayout;
		final ImageView collapseIcon;
		final ImageView expandIcon;
		final RelativeLayout detailLayout;
		final TextView descriptionText;
		final ImageView snapshotImage;
		final ProgressBar watchProgress;
		final ProgressBar headerWatchProgress;
		final TextView durationText;
		final TextView sizeOnTabloText;
		final TextView sizeOnDeviceText;
		final TextView storedAtText;

		/**
		 * Ids that the inflated layout lacks leave their fields null, which is the case for most
		 * fields in a header holder.
		 */
		AiringViewHolder(View v) {
			super(v);
			itemView = v;
			seasonEpisodeText = v.findViewById(R.id.tvSeasonEpisode);
			titleText = v.findViewById(R.id.tvTitle);
			timesText = v.findViewById(R.id.tvTimes);
			audioText = v.findViewById(R.id.tvAudio);
			comskipBadge = v.findViewById(R.id.tvBadgeComskip);
			comsGoneBadge = v.findViewById(R.id.tvBadgeComsGone);
			surroundBadge = v.findViewById(R.id.tvBadgeSurround);
			stereoBadge = v.findViewById(R.id.tvBadgeStereo);
			resolutionBadge = v.findViewById(R.id.tvBadgeResolution);
			badgesLayout = v.findViewById(R.id.llBadges);
			collapseIcon = v.findViewById(R.id.ivCollapse);
			expandIcon = v.findViewById(R.id.ivExpand);
			detailLayout = v.findViewById(R.id.clAiringDetail);
			descriptionText = v.findViewById(R.id.tvDescription);
			snapshotImage = v.findViewById(R.id.ivSnapshot);
			watchProgress = v.findViewById(R.id.pbWatchPointInHeader);
			headerWatchProgress = v.findViewById(R.id.pbWatchPointInHeader);
			durationText = v.findViewById(R.id.tvRecordedDuration);
			sizeOnTabloText = v.findViewById(R.id.tvSizeOnTablo);
			sizeOnDeviceText = v.findViewById(R.id.tvSizeOnDevice);
			storedAtText = v.findViewById(R.id.tvStoredAt);
		}
	}

	/**
	 * Adapter with the show header at position 0 and one row per visible airing after it, plus a
	 * season filter.
	 */
	public class AiringsAdapter extends RecyclerView.Adapter<AiringViewHolder> implements Filterable {

		private final Context context;
		/**
		 * The same list object as the fragment's airings.
		 */
		public final ArrayList<AiringItem> sourceItems;
		/**
		 * What is drawn: the source list itself until a filter publishes a new list, and again
		 * after loadAirings resets it.
		 */
		public ArrayList<AiringItem> visibleItems;
		private final Filter filter;
        private LayoutInflater mInflater;

		public AiringsAdapter(Context context, ArrayList<AiringItem> items) {
			super();
            this.context = context;
			sourceItems = items;
			visibleItems = items;
			filter = new AiringsFilter();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			// Position 0, the header, gets id -1, and airing rows get ids from 0.
			return position - 1;
		}

		@Override
		public int getItemViewType(int position) {
            // Type 1 is the header and type 2 is an airing row.
            if (position == 0) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the header, so an empty list still shows it.
            return visibleItems.size() + 1;
        }

		@Override
		public AiringViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		    if (viewType == 1) {
                View headerView = mInflater.inflate(R.layout.header_airingslistview, viewGroup, false);
                AiringViewHolder avh =  new AiringViewHolder(headerView);
                Spinner seasonSpinner = headerView.findViewById(R.id.spinSeasons);
                seasonSpinner.setClickable(true);
                // The spinner adapter is built only once, over seasonLabels itself, so later label
                // changes only need notifyDataSetChanged.
                if (seasonSpinner.getAdapter() == null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_item,
                            seasonLabels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // This second call replaces the drop-down layout set just before.
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    seasonSpinner.setAdapter(adapter);
                    seasonSpinner.setOnItemSelectedListener(seasonListener);
                }
                return avh;
            } else {
                View view = mInflater.inflate(R.layout.itemnew_airings, viewGroup, false);
                return new AiringViewHolder(view);
            }
		}

		@Override
		public void onBindViewHolder(AiringViewHolder avh, int i) {
		    // The holder's adapter position is used rather than the index argument; index 1 maps
		    // to visibleItems[0].
		    if (avh.getAdapterPosition() == 0) {
		        bindHeader(avh.itemView);
            } else {
                visibleItems.get(avh.getAdapterPosition()-1).position = avh.getAdapterPosition();
                bindAiringItem(avh, context, visibleItems.get(avh.getAdapterPosition()-1));
            }
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

        /**
         * Filters by season: "" or "all" keeps every airing, "??" keeps airings with season 0 or
         * less, and a number keeps that season.
         */
        private class AiringsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString();
                int season = -1;
                if (filterString.length() == 0 || filterString.equalsIgnoreCase("all")) {
                    season = -1;
                } else if (filterString.equalsIgnoreCase("??")) {
                    season = 0;
                } else {
                    // "03" parses to 3; a value that is not a number throws, and the filter
                    // publishes nothing.
                    season = Integer.parseInt(filterString);
                }

                FilterResults results = new FilterResults();
                // Android runs performFiltering on a worker thread, which reads the shared source
                // list from there.
                final ArrayList<AiringItem> list = sourceItems;

                int count = list.size();
                final ArrayList<AiringItem> filtered = new ArrayList<AiringItem>(count);

                AiringItem airingItem;
                for (int i = 0; i < count; i++) {
                    airingItem = list.get(i);
                    if (season == -1) {
                        filtered.add(airingItem);
                    } else if (season == 0 && airingItem.airing.seasonNumber <= 0) {
                        filtered.add(airingItem);
                    } else if (season == airingItem.airing.seasonNumber) {
                        filtered.add(airingItem);
                    }
                }

                // The filtered list is a new ArrayList, so sourceItems is never changed.
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the main thread and swaps in the new list before
				// redrawing.
				visibleItems = (ArrayList<AiringItem>) results.values;
				notifyDataSetChanged();
            }
        }
	}

	/**
	 * Handles the watch-link reply: restores the row's controls, then opens the playlist in the
	 * built-in player or an external one.
	 */
	public class WatchLinkCallback implements OtaJsonFetcher.JsonResultListener {
		@Override
		public void onResult(JSONObject response, ShowList.Show show, ShowRecords.Recording air) {
            // Link results are ignored when appState.offline.
            if (appState.offline) return;
            try {
                // The row is looked up by a tag equal to the airing; errors here are printed and
                // playback still proceeds.
                RecyclerView rv = rootView.findViewById(R.id.airings_recycler_view);
                if (rv != null) {
                    RelativeLayout rowView = rv.findViewWithTag(air);
                    if (rowView != null) {
                        rowView.findViewById(R.id.pbStartAiringWait).setVisibility(View.INVISIBLE);
                        rowView.findViewById(R.id.ivAiringPlay).setVisibility(View.VISIBLE);
                        rowView.findViewById(R.id.pbStartAiringWaitInHeader).setVisibility(View.INVISIBLE);
                        rowView.findViewById(R.id.ivAiringPlayInHeader).setVisibility(View.VISIBLE);
						rowView.findViewById(R.id.ivSnapshot).setEnabled(true);
						rowView.findViewById(R.id.ivSnapshot).setAlpha(1f);
						rowView.findViewById(R.id.ivDownload).setEnabled(true);
						rowView.findViewById(R.id.ivDownload).setAlpha(1f);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // playlist_url is required; without it the whole reply is dropped after printing
                // the exception.
                String playlistUrl = response.getString("playlist_url");
                String cutlist = "";
                // A cut list is read only when comskipState is "ready"; a missing one is logged
                // and the cut list stays empty.
                if (air.comskipState.equalsIgnoreCase("ready")) {
                    try {
                        cutlist = response.getJSONObject("cutlist").toString();
                        Log2.log("ota2GO", "Got cutlist " + cutlist);
                        // A cut list that serializes to "null" becomes empty.
                        if (cutlist.equalsIgnoreCase("null")) cutlist = "";
                    } catch (Exception e) {
                        Log2.log("ota2GO", "No cutlist, even though state of comskip was ready");
                        e.printStackTrace();
                    }
                }
				// With legacyFlag set, the playlist URL is also written to a text file in the
				// chosen folder; write errors are ignored.
				if (appState.settings.legacyFlag) {
					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(appState.settings.path + "/m3u0watch.txt", false);
						fout.write(playlistUrl.getBytes());
					} catch (Exception e) {
					} finally {
						try { fout.close(); } catch (Exception e) {}
					}
				}
                // Same bundle keys as local playback, with the streamed playlist as the link.
                Bundle bundle = new Bundle();
                bundle.putString("link", playlistUrl);
                bundle.putString("videoid", "rec-" + show.objectId + "-air-" + air.objectId);
                bundle.putString(TranscodeService.EXTRA_RECORDED_ITEM, show.toString());
                bundle.putString(TranscodeService.EXTRA_AIRING_ITEM, air.toString());
				bundle.putString(TranscodeService.EXTRA_CUT_LIST, cutlist.toString());
				// The player choice follows the same audio-format rule as for local files.
				boolean playInternal = true;
                if (air.audioFormat.equalsIgnoreCase("ac3") && appState.settings.externalPlayerForSurround) {
                    playInternal = false;
                }
                if (!air.audioFormat.equalsIgnoreCase("ac3") && appState.settings.externalPlayerForStereo) {
                    playInternal = false;
                }
                if (playInternal) {
                    Intent intent = new Intent(getActivity(), TSWatchFullscreenActivity.class);
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    resetStartButtons(air);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The external player gets the playlist URL with "&v3" appended.
                    intent.setDataAndType(Uri.parse(playlistUrl + "&v3"), "video/*");
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        resetStartButtons(air);
                        startActivity(intent);
                    } else {
                        // The controls are reset in every case, including when no player is found.
                        resetStartButtons(air);
                        Toast.makeText(getActivity(), "No External Player Found", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Handles the download-link reply: reads the playlist URL and cut list, then fetches that
	 * playlist text with PlaylistCallback.
	 */
	public class DownloadLinkCallback implements OtaJsonFetcher.JsonResultListener {
		@Override
		public void onResult(JSONObject response, ShowList.Show show, ShowRecords.Recording air) {
            if (appState.offline) return;
            try {
				String playlistUrl = response.getString("playlist_url");
				String cutlist = "";
				if (air.comskipState.equalsIgnoreCase("ready")) {
					try {
						cutlist = response.getJSONObject("cutlist").toString();
						Log2.log("ota2GO", "Got cutlist " + cutlist);
						if (cutlist.equalsIgnoreCase("null")) cutlist = "";
					} catch (Exception e) {
						Log2.log("ota2GO", "No cutlist, even though state of comskip was ready");
						e.printStackTrace();
					}
				}
				if (appState.settings.legacyFlag) {
					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(appState.settings.path + "/m3u0dl.txt", false);
						fout.write(playlistUrl.getBytes());
					} catch (Exception e) {
					} finally {
						try { fout.close(); } catch (Exception ex) {}
					}
				}
				// The fetcher is not kept; the playlist text, the show, the airing and the cut
				// list all reach PlaylistCallback.
				new OtaStringFetcher(
						null,
						playlistUrl,
						show,
						air,
						cutlist,
						new PlaylistCallback()
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads playlist text from the server. A master playlist starts one fetch per variant listed;
	 * a media playlist is saved to a temp file and handed to TranscodeService.
	 */
	public class PlaylistCallback implements OtaStringFetcher.StringResultListener {
		@Override
		public void onResult(String prefix, String m3u, ShowList.Show show, ShowRecords.Recording air, String cutlist) {

            if (appState.offline) return;
		    try {
                // The full playlist text is added to the crash log.
                FirebaseCrashlytics.getInstance().log("M3u: " + m3u);
                // Master playlist: fetch each variant playlist it lists
                if (m3u.contains("#EXT-X-STREAM-INF:")) {
					if (appState.settings.legacyFlag) {
						FileOutputStream fout = null;
						try {
							fout = new FileOutputStream(appState.settings.path + "/lastm3u.txt", false);
							fout.write((prefix + "\n\n").getBytes());
							fout.write(m3u.getBytes());
						} catch (Exception e) {
						} finally {
							try { fout.close(); } catch (Exception e) {}
						}
					}
					BufferedReader reader = new BufferedReader(new StringReader(m3u));
                    String line;
                    // Each non-empty line that does not start with "#" is a variant URI.
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 0 && !line.trim().startsWith("#")) {
                            // A line without "//" is relative and gets the prefix in front: with
                            // prefix P, "a.m3u8" becomes P + "a.m3u8", while a line containing
                            // "//" is used as is.
                            if (!line.contains("//")) {
                                line = prefix + line;
                            }
                            String m3uUrl = line;
                            try {
                                // Each variant gets its own fetch and its own callback, so every
                                // media playlist that comes back starts the service separately.
                                new OtaStringFetcher(
                                        null,
                                        m3uUrl,
                                        show,
                                        air,
										cutlist,
                                        new PlaylistCallback()
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                // Media playlist: hand it to the transcode service
                } else if (m3u.contains("#EXTINF:")) {
					if (appState.settings.legacyFlag) {
						FileOutputStream fout = null;
						try {
							fout = new FileOutputStream(appState.settings.path + "/segm3u.txt", false);
							fout.write((prefix + "\n\n").getBytes());
							fout.write(m3u.getBytes());
						} catch (Exception e) {
						} finally {
							try { fout.close(); } catch (Exception e) {}
						}
					}
					try {
                        // The playlist goes into a temp file named "ota...mmm" in the cache
                        // directory, and the service is given the file's path.
                        File mmmTmp = File.createTempFile("ota", "mmm", context.getCacheDir());
                        // try-with-resources closes the stream before the path is passed on.
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(mmmTmp))) {
                            os.write(m3u.getBytes());
                        }
                        Intent transcodeIntent = new Intent(context, TranscodeService.class);
                        transcodeIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        transcodeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        transcodeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The chosen folder is sent both as an extra and as the intent data, along
                        // with the base URL for relative segment URIs.
                        transcodeIntent.putExtra(TranscodeService.EXTRA_OUTPUT_PATH,
                                appState.settings.path);
                        transcodeIntent.setData(Uri.parse(appState.settings.path));
                        transcodeIntent.putExtra(TranscodeService.EXTRA_BASE_URL, prefix);
                        transcodeIntent.putExtra(TranscodeService.EXTRA_M3U8_FILE, mmmTmp.getAbsolutePath());
                        transcodeIntent.putExtra(TranscodeService.EXTRA_DURATION, air.videoDuration);
                        transcodeIntent.putExtra(TranscodeService.EXTRA_TABLO_SIZE, air.size);
						transcodeIntent.putExtra(TranscodeService.EXTRA_RECORDED_ITEM, show.toString());
						transcodeIntent.putExtra(TranscodeService.EXTRA_AIRING_ITEM, air.toString());
                        // The cut list is sent only for upgraded use outside demoMode.
                        if (!appState.settings.demoMode && !appState.settings.demoMode && appState.settings.upgraded) {
							transcodeIntent.putExtra(TranscodeService.EXTRA_CUT_LIST, cutlist);
						}
                        transcodeIntent.setAction("START");
                        // The running flag is set and any earlier cancel request is cleared before
                        // START is sent.
                        TranscodeService.running = true;
                        appState.cancelRequested = false;
                        context.startService(transcodeIntent);
                        // The row's play and download controls return to idle once the service has
                        // been started.
                        resetStartButtons(air);
                    } catch (IOException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Called once per fetched airing record; adds it as a row, registers its season and keeps the
	 * current season filter applied.
	 */
	public class AiringAddedCallback implements OtaBatchFetcher.EntryListener {
		@Override
		public void onEntry(String origUrl, JSONObject jo) {
            if (appState.offline) return;
		    try {
                RecyclerView rv = getActivity().findViewById(R.id.airings_recycler_view);
                ProgressBar pbl = getActivity().findViewById(R.id.pbWaitForAiringsList);
                // The loading spinner is hidden as soon as the first record arrives.
                pbl.setVisibility(View.GONE);
                ShowRecords.Recording airing = new ShowRecords.Recording(jo);
                // Airings whose videoState is "failed" are never listed.
                if (airing.videoState.equalsIgnoreCase("failed")) {
                    return;
                }
                String seasonCode;
                Boolean found = false;
                for (AiringItem ai : airings) {
                    if (airing.objectId.equals(ai.airing.objectId)) {
                        found = true;
                        break;
                    }
                }
                // A record whose objectId is already listed is ignored, so repeated fetches do not
                // duplicate rows.
                if (found) return;
                airings.add(new AiringItem(airing));
                ((AiringsAdapter) rv.getAdapter()).notifyDataSetChanged();
				// The season code follows the same rule as in loadAirings.
				seasonCode = "Season: ??";
				int seasonInt = airing.seasonNumber;
				if (seasonInt > 0) {
					seasonCode = String.format("Season: %02d", seasonInt);
				}
				Spinner spin = rootView.findViewById(R.id.spinSeasons);
                // A new label is added and sorted the same way as in loadAirings; with more than
                // two labels the spinner is shown and reset to "Season: All".
                if (!seasonLabels.contains(seasonCode)) {
                    seasonLabels.add(seasonCode);
                    Collections.sort(seasonLabels, Collections.reverseOrder());
                    if (seasonLabels.size() > 2) {
                        if (spin != null) {
                            spin.setVisibility(View.VISIBLE);
							synchronized(spin.getAdapter()) {
								((ArrayAdapter<?>) spin.getAdapter()).notifyDataSetChanged();
							}
							// Laid out at once, the spinner posts the selection that new labels bring
							// rather than sending it while the list lays out. It sends none when
							// "Season: All" was already selected, so the rows are filtered again here.
							spin.setSelection(seasonLabels.indexOf("Season: All"), false);
							((AiringsAdapter) airingsRecycler.getAdapter()).getFilter().filter("all");
						}
                    } else {
                        if (spin != null) spin.setVisibility(View.GONE);
                    }
                } else {
					// For a known label, the spinner's current selection is applied again, because
					// a new row enters sourceItems and a filtered visibleItems would not include
					// it.
					String season = spin.getSelectedItem().toString();
					season = season.substring(season.indexOf(' ') + 1).toLowerCase();
					((AiringsAdapter) airingsRecycler.getAdapter()).getFilter().filter(season);
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Splits the reply's item URLs into batches for OtaBatchFetcher; each fetched entry reaches
	 * AiringAddedCallback.
	 */
	private class EntriesResponseListener implements Response.Listener<JSONArray> {
		@Override
		public void onResponse(JSONArray response) {
			JSONArray bulk = new JSONArray();
			for (int i = 0; i < response.length(); ++i) {
				try {
					String itemUrl = response.getString(i);
					bulk.put(itemUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A batch is sent at index 11 and each later multiple of 11, and at the last
				// index: 30 URLs give batches of 12, 11 and 7; an empty reply sends none.
				if (i == response.length()-1 || (i > 0 && i % 11 == 0)) {
					new OtaBatchFetcher(
							appState.servers.get(appState.serverIndex),
							bulk,
							new AiringAddedCallback(),
							true
					);
					// A fresh array starts the next batch.
					bulk = new JSONArray();
				}
			}
		}
	}

	/**
	 * Errors are only logged; the list and its loading spinner are left as they are.
	 */
	private class ErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
            Log2.log("ota2GO", "Volley error " + error.getMessage());
		}
	}
}
