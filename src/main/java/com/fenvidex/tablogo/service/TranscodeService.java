/*
 * Runs an Android started service that turns an HLS playlist into an MP4 file in an output folder,
 * using either HlsTranscoder or Mp4Transcoder as chosen by AppState.settings.methodIndex.
 * onStartCommand dispatches on the intent action. START reads and deletes the playlist file,
 * builds a file name, checks free space and hands the job to a transcoder together with an
 * anonymous callback. CANCEL, UPDATE and STOP act on the activeJobs map. The callbacks drive the
 * foreground and progress notifications and record the latest progress for UPDATE; on success they
 * call saveDownloadResult, which stores the download in AppState.library. Progress, success,
 * failure and user cancel reach the UI as local "UPDATE_AIRING" broadcasts.
 */
package com.fenvidex.tablogo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.Log2;
import app.shows.ShowList;
import app.shows.ShowRecords;
import app.state.AppState;
import hls.HlsTranscoder;
import mp4.Mp4Transcoder;
import space.SpaceEstimate;
import space.SpaceEstimator;

import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no binding, since onBind throws. Callers drive it only through startService intents whose
 * action is START, UPDATE, CANCEL or STOP.
 */
public class TranscodeService extends Service {

	/**
	 * Static, so other code can read it without a binding. Set true once START passes its checks,
	 * and set false in onDestroy or when a callback reports that no jobs remain.
	 */
	public static boolean running = false;
	/**
	 * Added to a completion base ID so that each finished or failed job gets its own notification
	 * rather than replacing the last one. It is incremented right after each such notify.
	 */
	private int notificationCount = 0;
	/**
	 * Used as the foreground and progress ID for the HlsTranscoder path, while the alt IDs below
	 * serve the Mp4Transcoder path, so each path cancels only its own progress notification.
	 */
	private int progressNotificationId = 5766787;
	private int completeNotificationId = 5766788;
	private int altProgressNotificationId = 6766787;
	private int altCompleteNotificationId = 6766788;
	/**
	 * Lets the anonymous callback classes pass the service as a Context without writing
	 * TranscodeService.this.
	 */
	private final Context context = this;
	/**
	 * Channel ID given to every Notification.Builder on API 26 and later. Older releases use the
	 * builder without a channel.
	 */
	public static String CHANNEL_ID = "com.fenvidex.tablogo";
	public static String CHANNEL_NAME = "ota2GO Notifications";
	/**
	 * Keys read from the START intent. The playlist path, show JSON and recording JSON are
	 * required there, since their values are dereferenced or parsed without null checks.
	 */
	public static String EXTRA_BASE_URL = "BaseUrl";
	public static String EXTRA_M3U8_FILE = "M3U8File";
	public static String EXTRA_SEEK_MAP = "SeekMap";
	public static String EXTRA_DURATION = "Duration";
	public static String EXTRA_TABLO_SIZE = "TabloSize";
	public static String EXTRA_OUTPUT_PATH = "OutputPath";
	public static String EXTRA_RECORDED_ITEM = "RecordedItem";
	public static String EXTRA_AIRING_ITEM = "AiringItem";
	public static String EXTRA_CUT_LIST = "CutList";
	/**
	 * Keys and values of the "UPDATE_AIRING" broadcast. MESSAGE_PROGRESS serves both as a message
	 * value and as the extra key under which the long percent is stored.
	 */
	public static String EXTRA_SUCCESS = "Success";
	public static String EXTRA_MESSAGE = "message";
	public static String MESSAGE_COMPLETE = "complete";
	public static String MESSAGE_PROGRESS = "progress";
	public static String MESSAGE_WATCHED = "watched";

	/**
	 * Keyed "rec-<show objectId>-air-<recording objectId>". An entry is put after the transcoder
	 * start call returns, removed in onComplete and onFailed, and cleared by CANCEL and STOP.
	 * START uses it to refuse duplicates, and UPDATE and CANCEL use it to broadcast once per
	 * queued job.
	 */
	HashMap<String, RecordingJob> activeJobs = new HashMap<>();
	private static final AppState appState = AppState.getInstance();
	/**
	 * The last job that reported progress, from either transcoder. UPDATE compares these IDs to
	 * decide which job receives a real percent.
	 */
	private String currentRecordedId = "";
	private String currentAiringId = "";
	/**
	 * Fraction from 0 to 1 as given to onProgress. For example, 0.42 is broadcast by UPDATE as 42.
	 */
	private double currentProgress = 0;
	private Future transcodeTask = null;

	/**
	 * Built once in onCreate and shared by every notification this service posts.
	 */
	Intent cancelIntent = null;
	PendingIntent cancelPendingIntent = null;
	Notification.Action cancelAction = null;
	Intent skipIntent = null;
	PendingIntent skipPendingIntent = null;
	Intent contentIntent = null;
	PendingIntent contentPendingIntent = null;
	Bitmap largeIconSource = null;
	Bitmap largeIcon = null;
	NotificationManager notificationManager = null;

	/**
	 * Asks the media scanner about the file in two ways: MediaScannerConnection.scanFile with no
	 * MIME type or callback, and the legacy ACTION_MEDIA_SCANNER_SCAN_FILE broadcast. Any
	 * exception is printed and swallowed, so a scan problem never fails the caller.
	 */
	public static void scanMediaFile(Context context, String forPath) {
		try {
			File file = new File(forPath);
			MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(uri);
			context.sendBroadcast(intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called from both transcoders' onComplete. It writes library entries keyed "<kind>-<show
	 * objectId>-<recording objectId>-<suffix>", with the suffixes filename, recordeditem,
	 * airingitem, seekmap and jsonextra; a show of kind "series" with ID 12 and a recording with
	 * ID 34 give "series-12-34-filename". It then saves the library, scans the file and broadcasts
	 * success.
	 */
	public void saveDownloadResult(ShowList.Show recordedItem, ShowRecords.Recording airingItem, String outputPath, String outputFileMp4, Uri destinationUri, int height, String seekMapJson, boolean comSkipEnabled, String cutListJson) {
		// Any analytics exception is ignored, so logging never stops the result from being stored.
		try
		{
			Bundle params = new Bundle();
			params.putString("content_type", "end download");
			params.putString("item_id", recordedItem.title);
			AppState.analytics.logEvent("select_content", params);
		}
		catch (Exception ignored)
		{
		}
		// For a content-URI output location, the entry holds the URI the transcoder reported. For
		// a plain directory, it holds the directory joined with the file name by "/".
		if (AppState.isContentUri(outputPath)) {
			AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-filename", destinationUri.toString());
		}
		else {
			AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-filename", outputPath + "/" + outputFileMp4);
		}
		AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-recordeditem", recordedItem.json.toString());
		AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-airingitem", airingItem.json.toString());
		// A null or empty seek map writes no entry. The Mp4Transcoder path always passes null, so
		// its downloads never get one.
		if (seekMapJson != null && seekMapJson.length() > 0) {
			AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-seekmap", seekMapJson);
		}

		// The extra JSON holds the height, whether commercials were removed, and the cut list when
		// its text is longer than one character. If the cut list is not valid JSON, the
		// JSONException is caught and the whole jsonextra entry is skipped, while the entries
		// above are still saved.
		JSONObject extra = new JSONObject();
		try {
			extra.put("height", height);
			extra.put("comsremoved", comSkipEnabled);
			if (cutListJson != null && cutListJson.length() > 1) {
				extra.put("cutlist", new JSONObject(cutListJson));
			}
			AppState.library.entries.put(recordedItem.kind + "-" + recordedItem.objectId + "-" + airingItem.objectId + "-jsonextra", extra.toString());
		}
		catch (Exception exMeta) {
			exMeta.printStackTrace();
		}

		// Called once, after every entry has been put.
		AppState.library.save();
		// The scan path is always the directory plus file name, even when the filename entry above
		// stored a content URI.
		scanMediaFile(context, outputPath + "/" + outputFileMp4);
		// Success is broadcast only after the library has been saved, so listeners that reload the
		// library see the new entry.
		Intent airingIntent = new Intent("UPDATE_AIRING");
		airingIntent.putExtra(EXTRA_RECORDED_ITEM, recordedItem.toString());
		airingIntent.putExtra(EXTRA_AIRING_ITEM, airingItem.toString());
		airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_COMPLETE);
		airingIntent.putExtra(EXTRA_SUCCESS, true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
	}

	@Override
    public IBinder onBind(Intent intent) {
		// Binding is refused. The service works only through intents sent to onStartCommand.
		throw new UnsupportedOperationException("Not yet implemented");
    }

	/**
	 * Prepares the shared notification parts once per service instance, before any START intent
	 * arrives.
	 */
	@Override
	public void onCreate() {
		Log2.info("TranscodeJobService", "Transcode Service Create");
		cancelIntent = new Intent(this, TranscodeService.class);
		cancelIntent.setAction("CANCEL");
		// Both the cancel and skip PendingIntents use request code 0. They stay distinct because
		// PendingIntent matching compares the intent action, which is "CANCEL" for one and "SKIP"
		// for the other.
		cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
		skipIntent = new Intent(this, TranscodeService.class);
		skipIntent.setAction("SKIP");
		skipPendingIntent = PendingIntent.getService(this, 0, skipIntent, PendingIntent.FLAG_IMMUTABLE);
		cancelAction = new Notification.Action.Builder(R.mipmap.ic_launcher_round, "Cancel", cancelPendingIntent).build();
		// Tapping a progress or failure notification opens TopActivity as a normal launch, with
		// bGoToDownloads set to false.
		contentIntent = new Intent(context, TopActivity.class);
		contentIntent.putExtra("bGoToDownloads", false);
		contentIntent.putExtra("iNotificationID", 0);
		contentIntent.setAction("android.intent.action.MAIN");
		contentIntent.addCategory("android.intent.category.LAUNCHER");
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
		// FLAG_IMMUTABLE is required on API 31 and later.
		contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		largeIconSource = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
		largeIcon = null;
		// decodeResource returns null when the resource cannot be decoded as a bitmap. In that
		// case the large icon stays null and the notifications show without one.
		if (largeIconSource != null) {
			largeIcon = Bitmap.createScaledBitmap(largeIconSource, 128, 128, false);
		}
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static flag so other code sees the service as stopped.
		running = false;
		Log2.debug("ForegroundService", "In service onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with no action carries no command, so the service returns without starting any
		// work.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		// Sets the shared cancelRequested flag, which also makes any later START stop at once. It
		// removes both progress notifications and broadcasts a failed completion for every queued
		// job. Only after that does it leave the foreground and forget the jobs, because the loop
		// needs the map's contents.
		if (intent.getAction().equals("CANCEL")) {
			AppState.cancelRequested = true;
			notificationManager.cancel(progressNotificationId);
			notificationManager.cancel(altProgressNotificationId);
			for (RecordingJob job : activeJobs.values()) {
				Intent airingIntent = new Intent("UPDATE_AIRING");
				airingIntent.putExtra(EXTRA_RECORDED_ITEM, job.recordedItem.toString());
				airingIntent.putExtra(EXTRA_AIRING_ITEM, job.airingItem.toString());
				airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_COMPLETE);
				airingIntent.putExtra(EXTRA_SUCCESS, false);
				LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
			}
			stopForeground(true);
			activeJobs.clear();
			stopSelf();
			return START_NOT_STICKY;
		}
		else if (intent.getAction().equals("UPDATE")) {
			for (RecordingJob job : activeJobs.values()) {
				Intent airingIntent = new Intent("UPDATE_AIRING");
				airingIntent.putExtra(EXTRA_RECORDED_ITEM, job.recordedItem.toString());
				airingIntent.putExtra(EXTRA_AIRING_ITEM, job.airingItem.toString());
				airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_PROGRESS);
				if (job.recordedItem.objectId.equals(currentRecordedId) && job.airingItem.objectId.equals(currentAiringId)) {
					airingIntent.putExtra(MESSAGE_PROGRESS, (long) (currentProgress * 100));
				}
				else {
					airingIntent.putExtra(MESSAGE_PROGRESS, (long) -1);
				}
				LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
			}
			return START_NOT_STICKY;
		}
		else if (intent.getAction().equals("START")) {
			if (AppState.settings == null) {
				SharedPreferences prefs = getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE);
				AppState.settings = new AppState.Settings(prefs);
				AppState.settings.load();
			}
			if (AppState.library == null) {
				AppState.library = new AppState.MediaLibrary(getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE), this);
				AppState.library.reload();
			}
			if (AppState.longPrefs == null) {
				SharedPreferences progress = getSharedPreferences("TAB-WatchProgress", Context.MODE_PRIVATE);
				AppState.longPrefs = new AppState.LongPrefs(progress);
			}
			// A cancel that is still pending makes every new START exit at once, without a
			// broadcast.
			if (AppState.cancelRequested) {
				stopForeground(true);
				stopSelf();
				return START_NOT_STICKY;
			}
			running = true;
			Log2.debug("ForegroundService", "Received Start Foreground Intent ");
			String baseUrl = intent.getStringExtra(EXTRA_BASE_URL);
			String m3u8File = intent.getStringExtra(EXTRA_M3U8_FILE);
			// Read as an int extra and widened to long; a missing extra gives 0. The value feeds
			// the size estimates below.
			long duration = intent.getIntExtra(EXTRA_DURATION, 0);
			// A missing size defaults to 10,000,000,000 bytes. It is used in the method 0
			// free-space check and in the Mp4Transcoder estimate.
			long tabloSize = intent.getLongExtra(EXTRA_TABLO_SIZE, 10000000000L);
			String outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH);
			String cutList = intent.getStringExtra(EXTRA_CUT_LIST);
			// Commercials are removed only when a cut list was supplied and the comSkipDownload
			// setting is on.
			boolean removeComs = cutList != null && AppState.settings.comSkipDownload;
			File fileM3U8 = null;
			BufferedReader inputStream = null;
			String playlistText = null;
			// Reads the whole playlist into playlistText, adding a newline back after each line.
			// On an IOException playlistText stays null and is passed to the transcoder as null.
			try {
				fileM3U8 = new File(m3u8File);
				inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(fileM3U8)));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = inputStream.readLine()) != null) {
					sb.append(line).append('\n');
				}
				playlistText = sb.toString();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally  {
				// The playlist file is closed and deleted whether or not it was read, so its
				// contents live on only in playlistText.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (fileM3U8 != null) {
						fileM3U8.delete();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			String outputFileMp4;

			ShowList.Show recordedItem = null;
			// A JSONException is printed, and the item is left null.
			try {
				recordedItem = new ShowList.Show(new JSONObject(intent.getStringExtra(EXTRA_RECORDED_ITEM)));
			}
			catch (JSONException jException) {
				jException.printStackTrace();
			}
			ShowRecords.Recording airingItem = null;
			try {
				airingItem = new ShowRecords.Recording(new JSONObject(intent.getStringExtra(EXTRA_AIRING_ITEM)));
			}
			catch (JSONException jException) {
				jException.printStackTrace();
			}

			// Builds "<show title>[_s<season>e<episode>]-<episode title or channel_window>.mp4",
			// then replaces each character other than letters, digits, '.' and '-' with '_'. For
			// example, "The News", season 3, episode 7, "Big Day!" becomes
			// "The_News_s3e7-Big_Day_.mp4".
			String currentOTA2GoDownloadTitle = recordedItem.title;
			// A season number of 0 or less leaves out the season and episode tag.
			if (airingItem.seasonNumber > 0) {
				currentOTA2GoDownloadTitle += "_s" + airingItem.seasonNumber + "e" + airingItem.episodeNumber;
			}
			currentOTA2GoDownloadTitle += "-";
			// An empty title, or the literal text "null" in any case, is replaced by the channel
			// label and the recording window.
			if (airingItem.title.length() == 0 || airingItem.title.equalsIgnoreCase("null")) {
				currentOTA2GoDownloadTitle += airingItem.channelLabel + "_" + airingItem.recordingWindow;
			}
			else {
				currentOTA2GoDownloadTitle += airingItem.title;
			}
			currentOTA2GoDownloadTitle += ".mp4";
			outputFileMp4 = currentOTA2GoDownloadTitle.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");

			// If the same show and recording pair is already queued, the user sees a toast and
			// nothing is broadcast or started.
			String jobKey = "rec-" + recordedItem.objectId + "-air-" + airingItem.objectId;
			String jobTitle = recordedItem.title + " " + airingItem.title;
			if (activeJobs.containsKey(jobKey)) {
				Toast.makeText(this, jobTitle + " already in queue.", Toast.LENGTH_LONG).show();
				return START_NOT_STICKY;
			}
			// getUsableSpace returns 0 when the path does not name a partition. The freeSpace > 0
			// guards then skip the check rather than refuse the job.
			long freeSpace = new File(outputPath).getUsableSpace();
			// Method 1 compares the free space with SpaceEstimator's estimate for the chosen
			// quality, resolution and duration. Method 0 compares it with the positive tabloSize.
			// For example, 3,000,000,000 bytes free against a tabloSize of 4,000,000,000 refuses
			// the job and broadcasts a failed completion.
			if ((AppState.settings.methodIndex == 1 && freeSpace > 0 && (freeSpace < SpaceEstimator.estimateSize(AppState.settings.qualityIndex, AppState.settings.resolutionIndex, duration)))
					|| (AppState.settings.methodIndex == 0 && freeSpace > 0 && tabloSize > 0 && freeSpace < tabloSize)){
				Toast.makeText(this, "Not enough free space to download " + jobTitle + ".  Make some room or choose a lower quality Space Saver setting.", Toast.LENGTH_LONG).show();
				Intent airingIntent = new Intent("UPDATE_AIRING");
				airingIntent.putExtra(EXTRA_RECORDED_ITEM, recordedItem.toString());
				airingIntent.putExtra(EXTRA_AIRING_ITEM, airingItem.toString());
				airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_COMPLETE);
				airingIntent.putExtra(EXTRA_SUCCESS, false);
				LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
				return START_NOT_STICKY;
			}

			// A progress value of -1 tells listeners that the job is queued, with no percent known
			// yet.
			Toast.makeText(this, "Analyzing " + jobTitle, Toast.LENGTH_SHORT).show();
			Log2.info("TranscodeJobService", "Submitting job for " + outputFileMp4);
			String destinationFile = outputFileMp4;

			Intent airingIntent = new Intent("UPDATE_AIRING");
			airingIntent.putExtra(EXTRA_RECORDED_ITEM, recordedItem.toString());
			airingIntent.putExtra(EXTRA_AIRING_ITEM, airingItem.toString());
			airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_PROGRESS);
			airingIntent.putExtra(MESSAGE_PROGRESS, (long) -1);
			LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);

			// Copies to final locals because the anonymous callback captures them. recordedItem
			// and airingItem are assigned twice, so they are not effectively final, while jobKey
			// and jobTitle are captured directly.
			if (AppState.settings.methodIndex == 0) {
				final ShowList.Show finalShow = recordedItem;
				final ShowRecords.Recording finalAiring = airingItem;
				final String finalPath = outputPath;
				final String finalFile = outputFileMp4;
				final String finalM3U8File = m3u8File;
				final boolean finalRemoveComs = removeComs;
				final String finalCutList = cutList;
				// The transcoder calls onStart, then onProgress repeatedly, then exactly one of
				// onComplete, onFailed or onCanceled. The remaining argument is logged as the jobs
				// still to go; when it reaches 0, the service leaves the foreground and stops
				// itself.
				HlsTranscoder.Callback transcoderCallback = new HlsTranscoder.Callback() {
					// Set in onStart and read in onComplete to compute the elapsed time shown in
					// the title.
					private long startTime = 0;

					@Override
					public void onStart() {
						Notification transcodeStartNotification = null;
						// The two branches build the same notification. Only the API 26 and later
						// branch sets a channel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Notification.Builder notificationBuilder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							transcodeStartNotification = notificationBuilder
									.setContentTitle("Analyzing")
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentIntent(contentPendingIntent)
									.setProgress(100, 0, false)
									.addAction(cancelAction)
									.setOngoing(true)
									.build();
						}
						else {
							Notification.Builder notificationBuilder = new Notification.Builder(context);
							transcodeStartNotification = notificationBuilder
									.setContentTitle("Analyzing")
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo )
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentIntent(contentPendingIntent)
									.setProgress(100, 0, false)
									.addAction(cancelAction)
									.setOngoing(true)
									.build();
						}
						startTime = System.currentTimeMillis();
						// Promotes the service to the foreground under the progress ID, which
						// onProgress then updates in place with notify.
						startForeground(progressNotificationId, transcodeStartNotification);
					}

					@Override
					public void onProgress(double percomplete) {
						// Stored for the UPDATE action so that a late listener can get this job's
						// percent.
						currentRecordedId = finalShow.objectId;
						currentAiringId = finalAiring.objectId;
						currentProgress = percomplete;
						Notification notification = null;
						Notification.Builder builder = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							builder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							// The fraction is truncated to an int percent, so 0.756 shows as 75.
							notification = builder.setProgress(100, (int) (percomplete * 100), false)
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentIntent(contentPendingIntent)
									.addAction( cancelAction )
									.setOngoing(true)
									.build();
						}
						else {
							builder = new Notification.Builder(context);
							notification = builder.setProgress(100, (int) (percomplete * 100), false)
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentIntent(contentPendingIntent)
									.addAction( cancelAction )
									.setOngoing(true)
									.build();
						}
						notificationManager.notify(progressNotificationId, notification);
						Intent airingIntent = new Intent("UPDATE_AIRING");
						airingIntent.putExtra(EXTRA_RECORDED_ITEM, finalShow.toString());
						airingIntent.putExtra(EXTRA_AIRING_ITEM, finalAiring.toString());
						airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_PROGRESS);
						airingIntent.putExtra(MESSAGE_PROGRESS, (long) (percomplete * 100));
						LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
					}

					@Override
					public void onComplete(int remaining, String seekMapJson, Uri destinationForIntent) {
						Log2.info("TranscodeJobService", "Transcode complete; to go: " + remaining);
						new File(finalM3U8File).delete();
						// Stores the result before the job is removed from activeJobs. The HLS
						// path takes the height from the recording, while the MP4 path takes the
						// height the transcoder reports.
						saveDownloadResult(finalShow, finalAiring, finalPath, finalFile, destinationForIntent, finalAiring.height, seekMapJson, finalRemoveComs, finalCutList);
						activeJobs.remove(jobKey);
						// stopForeground(false) leaves the progress notification in place, so it
						// is cancelled explicitly afterwards. The completion notification below
						// uses a different ID and stays visible.
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(progressNotificationId);
						}
						// Tapping the completion notification opens TopActivity in a fresh task
						// with bGoToDownloads set to true. The intent carries the output path as
						// its data, along with URI read and write grant flags.
						Intent contentIntent = new Intent(TranscodeService.this.context, TopActivity.class);
						contentIntent.putExtra("bGoToDownloads", true);
						contentIntent.putExtra("iNotificationID", completeNotificationId + notificationCount);
						contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						contentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						contentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						contentIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
						contentIntent.setData(Uri.parse(finalPath));
						PendingIntent extendedContentPendingIntent = PendingIntent.getActivity(TranscodeService.this.context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						String downloadTitle = null;
						long downloadDuration = System.currentTimeMillis() - startTime;

						// The title is "Downloaded" when upgraded and "Demo downloaded" otherwise.
						downloadTitle = (AppState.settings.upgraded ? "D" : "Demo d") + "ownloaded";
						// Elapsed time is added only above 100,000 ms. For example, 5,400,000 ms
						// gives floor(1.5) = 1 hour and (5,400,000 % 3,600,000) / 60,000 = 30
						// minutes, so the title reads "Downloaded in 1h 30m"; 150,000 ms reads "
						// in 2m".
						if (downloadDuration > 100000) {
							int hours = (int) Math.floor((double) downloadDuration / 1000 / 60 / 60);
							int minutes = (int) Math.floor((downloadDuration % (60 * 60 * 1000)) / (60 * 1000));
							downloadTitle += " in " + (hours > 0 ? hours + "h" : "") + (minutes > 0 ? (hours > 0 ? " " : "") + minutes + "m" : "");
						}

						Notification notification = null;
						Notification.Builder builder = null;
						// From API 26 the channel decides the notification sound, so the success
						// sound is played directly through AppState.soundPool. The sound field set
						// below takes effect on older releases.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (AppState.settings.soundOnDownload) {
								try {
									AppState.soundPool.play(appState.successSoundId, 1f, 1f, 0, 0, 1f);
								} catch (Exception ex) {
								}
							}
							builder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							notification = builder
									.setProgress(0, 0, false)
									.setContentTitle(downloadTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentText(jobTitle)
									.setContentIntent(extendedContentPendingIntent)
									.setOngoing(false)
									.build();
						}
						else {
							builder = new Notification.Builder(context);
							notification = builder
									.setProgress(0, 0, false)
									.setContentTitle(downloadTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentText(jobTitle)
									.setContentIntent(extendedContentPendingIntent)
									.setOngoing(false)
									.build();
						}
						if (AppState.settings.soundOnDownload) {
							notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.success);
						}
						// Uses a new ID each time, so earlier completion notifications are kept.
						notificationManager.notify(completeNotificationId + notificationCount, notification);
						notificationCount++;
					}

					@Override
					public void onFailed(Exception ex, int remaining) {
						Log2.info("TranscodeJobService", "Transcode Failed; to go: " + remaining);
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(progressNotificationId);
						}
						// The failing job is still in activeJobs at this point, so the
						// notification appears in the normal case. It is skipped when CANCEL or
						// STOP has already cleared the map.
						if (!activeJobs.isEmpty()) {
							String failDesc = "Download Failed";
							Notification notification = null;
							Notification.Builder builder = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								if (AppState.settings.soundOnFailure) {
									try {
										AppState.soundPool.play(appState.failSoundId, 1f, 1f, 0, 0, 1f);
									} catch (Exception cex) {
									}
								}
								builder = new Notification.Builder(context, CHANNEL_ID)
										.setChannelId(CHANNEL_ID);
								notification = builder
										.setProgress(0, 0, false)
										.setContentTitle(failDesc)
										.setSmallIcon(R.drawable.ic_stat_tablogo)
										.setLargeIcon(largeIcon)
										.setWhen(System.currentTimeMillis())
										.setShowWhen(true)
										.setContentText(jobTitle)
										.setContentIntent(contentPendingIntent)
										.setTicker(ex.getMessage())
										.setOngoing(false)
										.build();
							}
							else {
								builder = new Notification.Builder(context);
								notification = builder
										.setProgress(0, 0, false)
										.setContentTitle(failDesc)
										.setSmallIcon(R.drawable.ic_stat_tablogo)
										.setLargeIcon(largeIcon)
										.setWhen(System.currentTimeMillis())
										.setShowWhen(true)
										.setContentText(jobTitle)
										.setContentIntent(contentPendingIntent)
										.setTicker(ex.getMessage())
										.setOngoing(false)
										.build();
							}
							if (AppState.settings.soundOnFailure) {
								notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.fail);
							}
							notificationManager.notify(completeNotificationId + notificationCount, notification);
							notificationCount++;
						}
						try {
							// Deletes the partial output. File.delete returns false when the file
							// is absent, and any exception is ignored.
							new File(finalPath + "/" + finalFile).delete();
						}
						catch (Exception exDelete) {
						}
						// Called after the delete, and then a failed completion is broadcast.
						AppState.library.pruneMissing(context);
						Intent airingIntent = new Intent("UPDATE_AIRING");
						airingIntent.putExtra(EXTRA_RECORDED_ITEM, finalShow.toString());
						airingIntent.putExtra(EXTRA_AIRING_ITEM, finalAiring.toString());
						airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_COMPLETE);
						airingIntent.putExtra(EXTRA_SUCCESS, false);
						LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
						// Removed last, because the isEmpty check above needs this job to still be
						// present.
						activeJobs.remove(jobKey);
					}

					@Override
					public void onCanceled(int remaining) {
						Log2.info("TranscodeJobService", "Transcode canceled; to go: " + remaining);
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(progressNotificationId);
						}
						try {
							new File(finalPath + "/" + finalFile).delete();
						}
						catch (Exception exDelete) {
						}
						AppState.library.pruneMissing(context);
					}
				};

				Log2.info("TranscodeJobService", "Transcode started");
				// Passes the cut list only when commercial removal is on. The job is recorded
				// after start returns.
				transcodeTask = HlsTranscoder.getInstance().start(context, baseUrl, playlistText, outputPath, destinationFile, removeComs ? cutList : null, transcoderCallback);
				activeJobs.put(jobKey, new RecordingJob(recordedItem, airingItem));
			}
			else if (AppState.settings.methodIndex == 1) {
				final ShowList.Show finalShow = recordedItem;
				final ShowRecords.Recording finalAiring = airingItem;
				final String finalPath = outputPath;
				final String finalFile = outputFileMp4;
				final String finalM3U8File = m3u8File;
				final boolean finalRemoveComs = removeComs;
				final String finalCutList = cutList;
				Mp4Transcoder.Callback transcoderCallback = new Mp4Transcoder.Callback() {
					private long startTime = 0;

					@Override
					public void onStart() {
						Notification transcodeStartNotification = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Notification.Builder notificationBuilder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							transcodeStartNotification = notificationBuilder
									.setContentTitle("Analyzing")
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentIntent(contentPendingIntent)
									.setProgress(100, 0, false)
									.addAction(cancelAction)
									.setOngoing(true)
									.build();
						}
						else {
							Notification.Builder notificationBuilder = new Notification.Builder(context);
							transcodeStartNotification = notificationBuilder
									.setContentTitle("Analyzing")
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setContentIntent(contentPendingIntent)
									.setProgress(100, 0, false)
									.addAction(cancelAction)
									.setOngoing(true)
									.build();
						}
						startTime = System.currentTimeMillis();
						// Uses the alt foreground ID, so the CANCEL action and the remaining == 0
						// handling here affect the MP4 progress notification.
						startForeground(altProgressNotificationId, transcodeStartNotification);
					}

					@Override
					public void onProgress(double percomplete) {
						currentRecordedId = finalShow.objectId;
						currentAiringId = finalAiring.objectId;
						currentProgress = percomplete;
						Notification notification = null;
						Notification.Builder builder = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							builder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							notification = builder.setProgress(100, (int) (percomplete * 100), false)
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentIntent(contentPendingIntent)
									.addAction( cancelAction )
									.setOngoing(true)
									.build();
						}
						else {
							builder = new Notification.Builder(context);
							notification = builder.setProgress(100, (int) (percomplete * 100), false)
									.setContentText(jobTitle)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentIntent(contentPendingIntent)
									.addAction( cancelAction )
									.setOngoing(true)
									.build();
						}
						notificationManager.notify(altProgressNotificationId, notification);
						Intent airingIntent = new Intent("UPDATE_AIRING");
						airingIntent.putExtra(EXTRA_RECORDED_ITEM, finalShow.toString());
						airingIntent.putExtra(EXTRA_AIRING_ITEM, finalAiring.toString());
						airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_PROGRESS);
						airingIntent.putExtra(MESSAGE_PROGRESS, (long) (percomplete * 100));
						LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
					}

					@Override
					public void onComplete(int remaining, int height, Uri destinationForIntent) {
						Log2.info("TranscodeJobService", "Transcode complete; to go: " + remaining);
						new File(finalM3U8File).delete();
						saveDownloadResult(finalShow, finalAiring, finalPath, finalFile, destinationForIntent, height, null, finalRemoveComs, finalCutList);
						activeJobs.remove(jobKey);
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(altProgressNotificationId);
						}
						// Unlike the HLS path, this completion intent carries no data URI or grant
						// flags.
						Intent contentIntent = new Intent(TranscodeService.this.context, TopActivity.class);
						contentIntent.putExtra("bGoToDownloads", true);
						contentIntent.putExtra("iNotificationID", altCompleteNotificationId + notificationCount);
						contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						PendingIntent extendedContentPendingIntent = PendingIntent.getActivity(TranscodeService.this.context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						String downloadTitle = null;
						long downloadDuration = System.currentTimeMillis() - startTime;

						downloadTitle = (AppState.settings.upgraded ? "D" : "Demo d") + "ownloaded";
						// Same elapsed-time format as the HLS path; for example, 3,600,000 ms
						// gives " in 1h" with no minutes.
						if (downloadDuration > 100000) {
							int hours = (int) Math.floor((double) downloadDuration / 1000 / 60 / 60);
							int minutes = (int) Math.floor((downloadDuration % (60 * 60 * 1000)) / (60 * 1000));
							downloadTitle += " in " + (hours > 0 ? hours + "h" : "") + (minutes > 0 ? (hours > 0 ? " " : "") + minutes + "m" : "");
						}

						Notification notification = null;
						Notification.Builder builder = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if (AppState.settings.soundOnDownload) {
								try {
									AppState.soundPool.play(appState.successSoundId, 1f, 1f, 0, 0, 1f);
								} catch (Exception ex) {
								}
							}
							builder = new Notification.Builder(context, CHANNEL_ID)
									.setChannelId(CHANNEL_ID);
							notification = builder
									.setProgress(0, 0, false)
									.setContentTitle(downloadTitle)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentText(jobTitle)
									.setContentIntent(extendedContentPendingIntent)
									.setOngoing(false)
									.build();
						}
						else {
							builder = new Notification.Builder(context);
							notification = builder
									.setProgress(0, 0, false)
									.setContentTitle(downloadTitle)
									.setWhen(System.currentTimeMillis())
									.setShowWhen(true)
									.setSmallIcon(R.drawable.ic_stat_tablogo)
									.setLargeIcon(largeIcon)
									.setContentText(jobTitle)
									.setContentIntent(extendedContentPendingIntent)
									.setOngoing(false)
									.build();
						}
						if (AppState.settings.soundOnDownload) {
							notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.success);
						}
						// Completion and failure IDs on this path count up from the alt completion
						// base.
						notificationManager.notify(altCompleteNotificationId + notificationCount, notification);
						notificationCount++;
					}

					@Override
					public void onFailed(Exception ex, int remaining) {
						Log2.info("TranscodeJobService", "Transcode failed; to go: " + remaining);
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(altProgressNotificationId);
						}
						// The failing job is still in activeJobs here, so the notification is
						// skipped only when the map has already been cleared.
						if (!activeJobs.isEmpty()) {
							String failDesc = "Download Failed";
							Notification notification = null;
							Notification.Builder builder = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								if (AppState.settings.soundOnFailure) {
									try {
										AppState.soundPool.play(appState.failSoundId, 1f, 1f, 0, 0, 1f);
									} catch (Exception cex) {
									}
								}
								builder = new Notification.Builder(context, CHANNEL_ID)
										.setChannelId(CHANNEL_ID);
								notification = builder
										.setProgress(0, 0, false)
										.setContentTitle(failDesc)
										.setSmallIcon(R.drawable.ic_stat_tablogo)
										.setLargeIcon(largeIcon)
										.setWhen(System.currentTimeMillis())
										.setShowWhen(true)
										.setContentText(jobTitle)
										.setContentIntent(contentPendingIntent)
										.setTicker(ex.getMessage())
										.setOngoing(false)
										.build();
							}
							else {
								builder = new Notification.Builder(context);
								notification = builder
										.setProgress(0, 0, false)
										.setContentTitle(failDesc)
										.setSmallIcon(R.drawable.ic_stat_tablogo)
										.setLargeIcon(largeIcon)
										.setWhen(System.currentTimeMillis())
										.setShowWhen(true)
										.setContentText(jobTitle)
										.setContentIntent(contentPendingIntent)
										.setTicker(ex.getMessage())
										.setOngoing(false)
										.build();
							}
							if (AppState.settings.soundOnFailure) {
								notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.fail);
							}
							notificationManager.notify(altCompleteNotificationId + notificationCount, notification);
							notificationCount++;
						}
						try {
							new File(finalPath + "/" + finalFile).delete();
						}
						catch (Exception exDelete) {
						}
						AppState.library.pruneMissing(context);
						Intent airingIntent = new Intent("UPDATE_AIRING");
						airingIntent.putExtra(EXTRA_RECORDED_ITEM, finalShow.toString());
						airingIntent.putExtra(EXTRA_AIRING_ITEM, finalAiring.toString());
						airingIntent.putExtra(EXTRA_MESSAGE, MESSAGE_COMPLETE);
						airingIntent.putExtra(EXTRA_SUCCESS, false);
						LocalBroadcastManager.getInstance(context).sendBroadcast(airingIntent);
						activeJobs.remove(jobKey);
					}

					@Override
					public void onCanceled(int remaining) {
						Log2.info("TranscodeJobService", "Transcode canceled; to go: " + remaining);
						if (remaining == 0) {
							stopForeground(false);
							running = false;
							stopSelf();
							notificationManager.cancel(altProgressNotificationId);
						}
						try {
							new File(finalPath + "/" + finalFile).delete();
						}
						catch (Exception exDelete) {
						}
						AppState.library.pruneMissing(context);
					}
				};

				Log2.info("TranscodeJobService", "Transcode submitted");
				// The fifth estimate argument is the Tablo size read from the intent, or its
				// default when missing. The job is recorded after start returns.
				transcodeTask = Mp4Transcoder.getInstance().start(baseUrl, playlistText, outputPath, destinationFile, context, removeComs ? cutList : null, SpaceEstimate.estimate(AppState.settings.qualityIndex, AppState.settings.resolutionIndex, 2, duration, tabloSize), transcoderCallback);
				activeJobs.put(jobKey, new RecordingJob(recordedItem, airingItem));
			}
		}
		else if (intent.getAction().equals("STOP")) {
			Log2.debug("ForegroundService", "Received Stop Foreground Intent");
			notificationManager.cancelAll();
			stopForeground(true);
			activeJobs.clear();
			stopSelf();
		}
		// Every action returns START_NOT_STICKY, so the system does not recreate the service with
		// a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Pairs a show with its recording so that CANCEL and UPDATE can rebuild each job's broadcast
	 * from activeJobs.
	 */
	private class RecordingJob {
		public ShowList.Show recordedItem = null;
		public ShowRecords.Recording airingItem = null;

		RecordingJob(ShowList.Show recordedItem, ShowRecords.Recording airingItem) {
			this.recordedItem = recordedItem;
			this.airingItem = airingItem;
		}
	}
}
