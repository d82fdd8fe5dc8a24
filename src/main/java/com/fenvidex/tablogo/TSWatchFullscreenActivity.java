/*
 * Plays one recording or download full screen with ExoPlayer. The link, video id, seek map, cut
 * list and show and recording JSON come from the launching intent's extras. onCreate builds the
 * player and a media source, styles captions from the settings, draws the cut list as marks over
 * the player, and either starts playback or shows a resume dialog when the stored position is past
 * five seconds. A half-second timer shares the cut array, lastCutEnd and the two tick counters
 * with the click handler and the player listener; it saves the position under resumeKey and jumps
 * past a cut on the first tick that playback enters one while skipping is enabled. onStop stops
 * the timer and broadcasts that the airing was watched, and onDestroy releases the player.
 */
package com.fenvidex.tablogo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.fenvidex.tablogo.service.TranscodeService;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import app.util.Log2;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import media.MimeExtractorsFactory;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import app.video.events.VideoRendererEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shows.ShowList;
import app.shows.ShowRecords;

import app.state.AppState;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Acts as its own click listener for the buttons it handles by id, and as the
 * VideoRendererEventListener that the analytics adapter at the end of onCreate forwards video
 * events to.
 */
public class TSWatchFullscreenActivity extends AppCompatActivity implements VideoRendererEventListener, View.OnClickListener{

    /**
     * Shared singleton. Several reads check its settings for null; when settings are null,
     * onCreate leaves the caption view unstyled and subtitleView unassigned.
     */
    private static final AppState appState= AppState.getInstance();
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Assigned only when settings exist. The caption click case returns early on null settings, so
     * that case never reads it while it is unset.
     */
    private SubtitleView subtitleView;

    /**
     * One commercial span in seconds. findCutEnd multiplies both ends by 1000 to compare them with
     * the player's millisecond position.
     */
    private class Cut {
        public float start = -1;
        public float end = -1;

        public Cut(float s, float e) {
            start = s;
            end = e;
        }
    }

    /**
     * Draws each cut as a 15 px outlined rectangle over the full height, placed along the width in
     * proportion to scale, the recording duration. With bounds 1000 px wide, scale 3600 and a cut
     * from 600 to 720, the rectangle runs from about 166.7 px to 200 px.
     */
    public class CutPointsDrawable extends Drawable {
        private final Cut[] cuts;
        private final float scale;
        private final Paint paint;

        /**
         * Colour comes from the accent resource. An alpha of 255 marks skipping as on and 80 marks
         * it as off.
         */
        public CutPointsDrawable(Cut[] _cuts, int _scale) {
            cuts = _cuts;
            scale = _scale;
            paint = new Paint();
            paint.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            if (appState.settings.comSkipWatching)
                paint.setAlpha(255);
            else
                paint.setAlpha(80);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(15);
        }
        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();

            // Alpha is read from the setting again on every draw, so invalidating the view after
            // the skip button toggles is enough to restyle the marks.
            if (appState.settings.comSkipWatching)
                paint.setAlpha(255);
            else
                paint.setAlpha(80);

            for (Cut c : cuts)
                canvas.drawRect(c.start * w / scale, 0, c.end * w / scale, h, paint);
        }

        /**
         * Alpha and colour filter requests have no effect here; the paint's alpha follows only the
         * comSkip setting.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent, in line with the alpha of 80 used when skipping is off.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Null until the cut JSON parses, and set back to null if parsing fails; findCutEnd treats
     * null as having no cuts.
     */
    private Cut[] cuts = null;

    /**
     * Created on the thread that builds the activity, the UI thread, so every runnable posted to
     * it runs there, including each position tick.
     */
    private final Handler handler = new Handler();

    private View controlsView;
    private View contentView;
    /**
     * Visibility state is tracked here instead of being read from the views; toggleControls
     * branches on it.
     */
    private boolean controlsVisible;

    /**
     * Immersive sticky mode: status and navigation bars are hidden while the layout stays stable.
     * hideControls posts this 300 ms after it hides the controls.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    /**
     * Only shows the action bar. showControls posts this 300 ms later, and hideControls cancels it
     * if the hide comes first.
     */
    private final Runnable showControlsRunnable = new Runnable() {

        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            hideControls();
        }
    };

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            resetHideTimer(1000);
            return false;
        }
    };

    /**
     * delay milliseconds from now before triggering the
     * #hideControls() after enabling the controls
     * @param delayTimer
     */
    private void resetHideTimer(int delayTimer) {
        // Removing first keeps a single pending hide, so each call pushes the deadline back to
        // delayTimer ms from now.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayTimer);
    }

    /**
     * Hide the screen controls
     * Set controlsVisible to false
     * so that the visibility state of the controls is tracked in this boolean.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.hide(); }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        // Cancels an action-bar show still pending from showControls, so a quick hide after a show
        // does not bring the bar back.
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * startPositionTimer replaces this timer instead of reusing it, because a cancelled
     * java.util.Timer cannot take new tasks.
     */
    private Timer positionTimer = new Timer();
    private String videoId = "";
    private String seekMap = "";
    private String cutsJson="";
    /**
     * Cut end in milliseconds that the previous tick found, or -1 when that tick was outside every
     * cut; the skip edge check depends on it.
     */
    private long lastCutEnd=-1;
    /**
     * Ticks left before another automatic skip may fire. Any skip or seek sets it to 10, about
     * five seconds at 500 ms per tick.
     */
    private int seekCooldownCount=0;
    /**
     * Ticks left until the next position save. It starts at 0, so the first tick saves at once.
     */
    private int saveCountdown=0;

    /**
     * Returns the end of the first cut that contains pos, both bounds inclusive, in milliseconds,
     * or -1 when cuts is null or no cut contains pos. With a cut from 120.5 to 180 seconds and pos
     * 150000 it returns 180000; the caller seeks to 180001, just past the inclusive end, so the
     * next check finds no cut.
     */
    private long findCutEnd(Cut[] cuts, long pos) {
        if (cuts == null) return -1;
        for (Cut c : cuts)
            if (pos >= 1000.0f * c.start && pos <= 1000.0f * c.end)
                return (long)(c.end * 1000);

        return -1;
    }

    /**
     * Cancelling before replacing keeps only one timer running, since both onCreate and onResume
     * call this.
     */
    private void startPositionTimer() {
        positionTimer.cancel();
        positionTimer = new Timer();

        // The timer posts each tick to the UI thread (the player takes calls on no other) every
        // 500 ms after a 250 ms delay. Any
        // exception is caught and printed, so a single failing tick never stops later ticks.
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                try {
                    final long pos = player.getCurrentPosition();

                    // Both counters count ticks. Values below zero do no harm, because each is
                    // tested with <= 0.
                    saveCountdown--;
                    seekCooldownCount--;

                    // Saves on every sixth tick, about every three seconds. A zero position is not
                    // stored, so a tick before the resume seek cannot overwrite a saved resume
                    // point with 0.
                    if (saveCountdown <= 0) {
                        if (pos > 0)
                            AppState.longPrefs.putLong(resumeKey, pos);
                        saveCountdown = 6;
                    }

                    long cutPos = findCutEnd(cuts, pos);

                    // The skip fires only when the previous tick was outside any cut (lastCutEnd
                    // == -1) and this tick is inside one. Without that edge check, a position
                    // sitting inside a cut after a skip was turned off and on again would keep
                    // jumping forward.
                    if (seekCooldownCount <= 0) {
                        seekCooldownCount = 0;
                        if (lastCutEnd == -1 && cutPos != -1 && appState.settings.comSkipWatching) {
                            // Seek forward to end of current cut
                            player.seekTo(cutPos + 1L);
                            // Ten ticks of cooldown stop further skips while the player settles at
                            // the new position.
                            seekCooldownCount = 10;
                        }
                    }
                    // Updated on every tick, cooldown or not. A seek that lands inside a cut
                    // therefore leaves lastCutEnd set, and that cut is not skipped while playback
                    // stays in it.
                    lastCutEnd = cutPos;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        };
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(tick);
            }
        }, 250, 500);
    }

    /**
     * Drops the fullscreen and hide-navigation flags so the bars return, but keeps the layout
     * flags so the content stays laid out full screen beneath them. The action bar follows 300 ms
     * later, and controlsView is not made visible here.
     */
    @SuppressLint("InlinedApi")
    private void showControls() {
        contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        controlsVisible = true;
        // Cancels an immersive switch still pending from hideControls, so it cannot hide the bars
        // that were just restored.
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 300);
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The resume and play-from-start cases both dismiss
        // the resume dialog.
        switch(v.getId()){
            case R.id.ivCloseWatch:
                finish();
                break;
            case R.id.ivTabloGoPlayScreen:
                player.setPlayWhenReady(true);
                break;
            case R.id.pbResume:
                // Set seek position from latest preferences and start play
                player.seekTo(AppState.longPrefs.getLong(videoId));
                player.setPlayWhenReady(true);
                // onSeekProcessed and the ready state also hide this dialog, so whichever comes
                // first clears it.
                View resumeDialog = findViewById(R.id.llResumeDialog);
                if (resumeDialog!=null)
                    resumeDialog.setVisibility(View.INVISIBLE);
                break;
            case R.id.pbPlayFromStart:
                // Just start playing at the beginning
                AppState.longPrefs.putLong(videoId,0);
                // The stored entry for videoId is dropped. No seek is issued, so playback begins
                // where the player was prepared.
                AppState.longPrefs.remove(videoId);
                player.setPlayWhenReady(true);
                View resumeDialog2 = findViewById(R.id.llResumeDialog);
                if (resumeDialog2!=null)
                    resumeDialog2.setVisibility(View.INVISIBLE);
                break;
            case R.id.ibClosedCaptions:
                // Returns early without settings, which is the same case in which onCreate leaves
                // subtitleView unassigned.
                if (appState.settings == null)
                    break;
                // A button alpha of 1.0 means captions are on and 0.5 means off, matching the
                // initial alpha onCreate sets from showCc. Each change is saved through settings.
                boolean visible = subtitleView.getVisibility() == View.VISIBLE;
                if (visible) {
                    subtitleView.setVisibility(View.INVISIBLE);
                    v.setAlpha(0.5f);
                    appState.settings.showCc = false;
                    appState.settings.save();
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    v.setAlpha(1.0f);
                    appState.settings.showCc = true;
                    appState.settings.save();
                }
                break;
            case R.id.ibComSkip:
                if (appState.settings == null)
                    break;
                // Turning skipping off only changes the setting, because the timer reads
                // comSkipWatching on every tick.
                if (appState.settings.comSkipWatching) {
                    v.setAlpha(0.5f);
                    appState.settings.comSkipWatching = false;
                    appState.settings.save();
                } else {
                    v.setAlpha(1.0f);
                    appState.settings.comSkipWatching = true;
                    appState.settings.save();

                    // An immediate skip is needed here. If playback already sits inside a cut,
                    // lastCutEnd is already set, and the timer's edge check would not fire for
                    // that cut.
                    final long pos = player.getCurrentPosition();
                    long cutPos = findCutEnd(cuts, pos);
                    if (cutPos != -1 && appState.settings.comSkipWatching) {
                        Log2.log("WatchActivity", "Seeking forward " + (cutPos - pos));
                        player.seekTo(cutPos + 1L);
                        seekCooldownCount = 10;
                    }
                }
                {
                    // Redraws the cut marks so CutPointsDrawable picks up the new alpha, 255 when
                    // on and 80 when off.
                    View iv = playerView.findViewById(R.id.ivCutPoints);
                    iv.invalidate();
                }
                break;
        }
    }

    /**
     * These callbacks receive the video events that the dispatcher built at the end of onCreate
     * forwards from the analytics listener. Each body is empty, so the forwarded events change
     * nothing.
     */
    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onSurfaceRendered(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {

    }

    /**
     * Both are parsed from intent JSON and stay null if parsing fails. onStop broadcasts only when
     * both are set.
     */
    private ShowList.Show programInfo = null;
    private ShowRecords.Recording recordingInfo = null;
    /**
     * Preference key for the saved position, set equal to videoId in onCreate. The timer and
     * onSeekProcessed write under it, while the resume dialog and the resume button read videoId.
     */
    private String resumeKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_fullscreen);

        // The keep-screen-on flag is added only when the wakelock setting is on.
        if (appState.settings != null)
            if (appState.settings.wakelock)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // controlsView and contentView must be found before hideControls runs, because it hides
        // controlsView; hideControls then leaves controlsVisible false.
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);
        hideControls();

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        // Lets text tracks with no declared language be selected, so caption tracks without a
        // language tag can reach the subtitle view.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        trackSelector.setParameters(trackSelector.getParameters().buildUpon()
                .setSelectUndeterminedTextLanguage(true)
                .build());

        // Built once per activity and released in onDestroy.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();


        playerView = findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        // These three arrays are indexed by ccStyleIndex, which must therefore be 0, 1 or 2. The
        // background alpha comes from ccBackground shifted into the top byte and added to the RGB
        // entry of backgroundColors.
        int[] foregroundColors = {0xFFFFFFFF, 0xFF000000, 0xFFFFFF55};
        int[] backgroundColors = {0x00000000, 0x00FFFFFF, 0x00000000};
        int[] edgeColors = {0xAA000000, 0x88888888, 0xAA000000};

        if (appState.settings != null) {
            subtitleView = playerView.getSubtitleView();
            // Turning off the embedded sizes and styles lets the caption settings below take
            // effect instead of the stream's own.
            subtitleView.setApplyEmbeddedFontSizes(false);
            subtitleView.setApplyEmbeddedStyles(false);
            // With ccStyleIndex 0 and ccBackground 128 the background is 0x80000000,
            // half-transparent black. With index 1 and 255 it is 0xFFFFFFFF, opaque white.
            // ccBackground must lie between 0 and 255 to fill only the top byte.
            subtitleView.setStyle(
                    new CaptionStyleCompat(
                            foregroundColors[appState.settings.ccStyleIndex],
                            0,
                            (backgroundColors[appState.settings.ccStyleIndex] + (appState.settings.ccBackground << 24)),
                            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                            edgeColors[appState.settings.ccStyleIndex],
                            Typeface.DEFAULT));
            // The fraction is of the view's height: a ccSize of 0 gives 0.03, 50 gives 0.055 and
            // 100 gives 0.08.
            subtitleView.setFractionalTextSize(0.03f + (float)appState.settings.ccSize * 0.05f / 100.0f, false);

            subtitleView.setVisibility(appState.settings.showCc ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.ibClosedCaptions).setClickable(true);
            findViewById(R.id.ibClosedCaptions).setOnClickListener(this);
            findViewById(R.id.ibClosedCaptions).setAlpha(appState.settings.showCc ? 1.0f : 0.5f);
        }

        View closebutton = findViewById(R.id.ivCloseWatch);
        if (closebutton != null) {
            closebutton.setClickable(true);
            closebutton.setOnClickListener(this);
        }

        String link = null;
        Bundle data;

        // The show and recording JSON are parsed in separate try blocks, so either one can fail to
        // null without affecting the other or the link.
        data = getIntent().getExtras();
        if (data != null) {
            link = data.getString("link");
            videoId = data.getString("videoid");
            seekMap = data.getString(TranscodeService.EXTRA_SEEK_MAP);
            cutsJson = data.getString(TranscodeService.EXTRA_CUT_LIST);
            ShowList.Show show = null;
            ShowRecords.Recording rec = null;
            try {
                show = new ShowList.Show(new JSONObject(data.getString(TranscodeService.EXTRA_RECORDED_ITEM)));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                rec = new ShowRecords.Recording(new JSONObject(data.getString(TranscodeService.EXTRA_AIRING_ITEM)));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            programInfo = show;
            recordingInfo = rec;

            // The skip button stays hidden unless the cut JSON parses. Cuts are drawn against
            // recordingInfo.videoDuration, so a recording that failed to parse ends up in the catch
            // block below with no cuts.
            findViewById(R.id.ibComSkip).setVisibility(View.GONE);
            if (cutsJson != null && cutsJson != "") {
                try {
                    JSONObject cutpoints = new JSONObject(cutsJson);
                    int num = cutpoints.getInt("nc");
                    // The array takes the length of the "cuts" listed, whatever "nc" says.
                    JSONArray cutsArray = cutpoints.getJSONArray("cuts");
                    cuts = new Cut[cutsArray.length()];
                    for (int i = 0; i < cutsArray.length(); i += 1) {
                        JSONObject cut = cutsArray.getJSONObject(i);
                        cuts[i] = new Cut((float)cut.getDouble("ts"),(float)cut.getDouble("te"));
                    }
                    Drawable cutsDrawable = new CutPointsDrawable(cuts, recordingInfo.videoDuration);
                    ImageView iv = (ImageView)findViewById(R.id.ivCutPoints);
                    iv.setImageDrawable(cutsDrawable);
                    findViewById(R.id.ibComSkip).setVisibility(View.VISIBLE);
                    findViewById(R.id.ibComSkip).setClickable(true);
                    findViewById(R.id.ibComSkip).setOnClickListener(this);
                    // The initial alpha matches the drawable: full when skipping is on, half when
                    // it is off.
                    findViewById(R.id.ibComSkip).setAlpha(appState.settings.comSkipWatching ? 1.0f : 0.5f);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // Cleared so that a partly filled array, with null entries after the failing
                    // cut, never reaches findCutEnd or the timer.
                    cuts = null;
                }
            }
        }
        Uri uri;

        // The resume key is the video id, so a saved position carries over to later launches with
        // the same id.
        resumeKey = videoId;
        // An http or https link is treated as a network stream. Anything else is either a content
        // URI or a local file path.
        if (link.toLowerCase().startsWith("http")) {
            uri = Uri.parse(link);
            // Log to analytics
            try {
                // Analytics failures, including a show that failed to parse and left programInfo
                // null, are caught and ignored so they cannot stop playback.
                Bundle analytics_event = new Bundle();
                analytics_event.putString("item_id", videoId);
                analytics_event.putString("item_name", programInfo.title);
                analytics_event.putString("item_category", "from_tablo");
                appState.analytics.logEvent("view_item", analytics_event);
            } catch (Exception ignore) {
            }
        } else {
            // Content URIs are parsed as they are; a plain path becomes a file URI.
            if (appState.isContentUri(link))
                uri = Uri.parse(link);
            else {
                File file = new File(link);
                uri = Uri.fromFile(file);
            }

                try {
                    Bundle analytics_event = new Bundle();
                    analytics_event.putString("item_id", videoId);
                    analytics_event.putString("item_name", programInfo.title);
                    analytics_event.putString("item_category", "from_downloads");
                    appState.analytics.logEvent("view_item", analytics_event);
                } catch (Exception ignore) {
                }
        }

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        MimeExtractorsFactory extractorsFactory = new MimeExtractorsFactory(seekMap);

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource;

        // A seek map selects the custom extractors. Otherwise http links use the HlsMediaSource
        // factory and local files use ProgressiveMediaSource.
        if (seekMap != null && seekMap.length() > 0)
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
        else {
            if (link.toLowerCase().startsWith("http"))
                videoSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            else
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
        }
        // Prepare the player with the source.
        player.prepare(videoSource);

        // Held in a final local so the error handler can prepare the same source again.
        final MediaSource retrySource = videoSource;

        player.addListener(new Player.EventListener() {
            // Set by a retry, and cleared once playback runs again.
            private boolean retried = false;

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            // Shows the caption button when any selected track is CEA-608 or CEA-708 and hides it
            // otherwise. If no audio track is selected, the user is told that the recording's
            // audio format is unsupported. Exceptions are reported to Crashlytics and do not reach
            // the player.
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                try {
                    boolean has_captions = false;
                    boolean has_audio    = false;
                    for (TrackSelection selection : trackSelections.getAll())
                        if (selection != null) {
                            if (((ExoTrackSelection) selection).getSelectedFormat().sampleMimeType.contains("cea-608") || ((ExoTrackSelection) selection).getSelectedFormat().sampleMimeType.contains("cea-708")) {
                                findViewById(R.id.ibClosedCaptions).setVisibility(View.VISIBLE);
                                has_captions = true;
                            }
                            if (((ExoTrackSelection) selection).getSelectedFormat().sampleMimeType.contains("audio"))
                                has_audio = true;
                        }
                    if (! has_captions)
                        findViewById(R.id.ibClosedCaptions).setVisibility(View.GONE);

                    if (! has_audio) {
                        Toast.makeText(getApplicationContext(), "Audio format (" + recordingInfo.audioFormat + ") not supported", Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), "Use Settings to enable an external player.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignore) {
                    FirebaseCrashlytics.getInstance().recordException(ignore);
                    ignore.printStackTrace();
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {

            }

                @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                View playButton = findViewById(R.id.ivTabloGoPlayScreen);

                // When playback is running and ready, the retry flag is cleared so a later error
                // gets its own retry; the play button is hidden and any resume dialog is
                // dismissed.
                if (playWhenReady && state == Player.STATE_READY) {
                    // Started.
                    retried = false;
                    playButton.setVisibility(View.INVISIBLE);
                    if (appState.settings != null)
                        if (appState.settings.wakelock)
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            View resumeDialog = findViewById(R.id.llResumeDialog);
                            if (resumeDialog!=null)
                                resumeDialog.setVisibility(View.INVISIBLE);
                } else if (playWhenReady) {
                    if (state == Player.STATE_ENDED) {
                        // Playback ended: show the play button
                        playButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Paused past the first second, the play button shows and the screen may
                    // sleep. Below one second nothing changes, which covers the paused start while
                    // the resume dialog is waiting.
                    if (player.getCurrentPosition()>1000) {
                        playButton.setVisibility(View.VISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            // Every completed seek, whether from the user, the resume button or a skip, restarts
            // the skip cooldown, saves the new position at once and hides the resume dialog.
            @Override
            public void onSeekProcessed() {
                final long recent_pos = player.getCurrentPosition();
                seekCooldownCount = 10;
                try {
                    AppState.longPrefs.putLong(resumeKey, recent_pos);
                } catch (Exception ignore) {}

                View resumeDialog = findViewById(R.id.llResumeDialog);
                if (resumeDialog!=null)
                    resumeDialog.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // Unable to play --> Try again, once until playback runs again
                if (retried) {
                    Toast.makeText(getApplicationContext(), "Unable to play", Toast.LENGTH_LONG).show();
                    return;
                }
                retried = true;
                // Stops the player, prepares the same source again and resumes. If a second error
                // arrives before playback reaches ready, only the toast above is shown.
                player.stop();
                player.prepare(retrySource);
                player.setPlayWhenReady(true);
            }
        });

        // Starts the timer at creation; onResume restarts it right afterwards, which cancels this
        // first timer.
        startPositionTimer();

        try {
            // A stored position of five seconds or less plays at once; a larger one opens the
            // resume dialog and waits for a button. For example, 5430000 ms gives h 1 and m 30,
            // shown as "at 1h 30m?", while 30000 ms gives h 0 and m 0, so only the question mark
            // is added.
            if (AppState.longPrefs.getLong(videoId) <= 5000) {
                player.setPlayWhenReady(true);
            } else {
                int h = (int) Math.floor(AppState.longPrefs.getLong(videoId) / 1000 / 60 / 60);
                int m = (int) Math.floor((AppState.longPrefs.getLong(videoId) % (1000 * 60 * 60)) / (60 * 1000));
                TextView resumeFrom = (TextView) findViewById(R.id.tvResumeFrom);
                if (resumeFrom != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Resume video from most recent position");
                    if (h != 0 || m != 0)
                        sb
                                .append(" at ")
                                .append(h > 0 ? h + "h" : "")
                                .append(m > 0 ? ((h > 0 ? " " : "") + m + "m") : "")
                                .append("?");
                    else
                        sb.append("?");
                    resumeFrom.setText(sb.toString());
                }
                View resumeDialog = findViewById(R.id.llResumeDialog);
                if (resumeDialog!=null) {
                    resumeDialog.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                View playButton = findViewById(R.id.ivTabloGoPlayScreen);
                if (playButton!=null) {
                    playButton.setVisibility(View.INVISIBLE);
                    if (appState.settings != null)
                        if (appState.settings.wakelock)
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception ex) {
            // If reading the stored position throws, playback simply starts.
            player.setPlayWhenReady(true);
        }

        // Adapts ExoPlayer's analytics callbacks to the dispatcher, which targets this activity's
        // VideoRendererEventListener methods.
        final VideoRendererEventListener.EventDispatcher videoEvents = new VideoRendererEventListener.EventDispatcher(handler, this);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoEnabled(EventTime eventTime, DecoderCounters counters) {
                videoEvents.videoEnabled(counters);
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                videoEvents.decoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }

            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
                videoEvents.inputFormatChanged(format);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                videoEvents.droppedFrames(droppedFrames, elapsedMs);
            }

            @Override
            public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                videoEvents.videoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }

            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                videoEvents.surfaceRendered((Surface) output);
            }

            @Override
            public void onVideoDisabled(EventTime eventTime, DecoderCounters counters) {
                videoEvents.videoDisabled(counters);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        // Goes back to immersive mode when the activity returns to the foreground. The timer is
        // restarted because onStop cancelled it.
        hideControls();
        super.onResume();
        startPositionTimer();
    }

    @Override
    protected void onPause() {
        // Pausing keeps the player prepared at its current position. onResume does not restart
        // playback, so the play button or the player controls resume it.
        if (player != null)
            player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops saves and automatic skips while the activity is not visible.
        positionTimer.cancel();
        // Tells local listeners that the airing was watched, passing both items back as strings;
        // nothing is sent when either one failed to parse.
        if (recordingInfo != null && programInfo != null) {
            Intent i = new Intent("UPDATE_AIRING");
            i.putExtra(TranscodeService.EXTRA_RECORDED_ITEM, programInfo.toString());
            i.putExtra(TranscodeService.EXTRA_AIRING_ITEM, recordingInfo.toString());
            i.putExtra(TranscodeService.EXTRA_MESSAGE, TranscodeService.MESSAGE_WATCHED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        positionTimer.cancel();
        super.onDestroy();
        // Released after super, ending playback and freeing the player built in onCreate.
        player.release();
    }

}
