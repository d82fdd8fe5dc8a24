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

import b3.e_2;

import c.d_2;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.n_2;
import com.google.android.exoplayer2.o_2;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.fenvidex.tablogo.service.TranscodeService;

import j4.g_2;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import app.util.Log2;

import m4.l_2;
import m4.m_2;

import media.MimeExtractorsFactory;

import n4.f0_2;

import app.video.events.q_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shows.ShowList;
import app.shows.ShowRecords;

import app.state.AppState;

import v3.c0_2;
import v3.k_2;

import y3.j_2;

public class TSWatchFullscreenActivity extends d_2 implements q_2, View.OnClickListener{

    private static final AppState settings= AppState.getInstance();
    private n_2 player;
    private SimpleExoPlayerView playerView;
    private SubtitleView subtitleView;

    /**
     * Start and end are in seconds, read from the "ts" and "te" fields of the cut JSON.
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
     * Draws each cut as a rectangle scaled across the bounds by scale, the recording duration.
     * With a duration of 3600 and a width of 1200 px, a cut from 600 to 900 covers x = 200 to 300.
     */
    public class CutPointsDrawable extends Drawable {
        private final Cut[] cuts;
        private final float scale;
        private final Paint paint;

        public CutPointsDrawable(Cut[] _cuts, int _scale) {
            cuts = _cuts;
            scale = _scale;
            paint = new Paint();
            paint.setColor(v.a_2.c(getBaseContext(), R.color.colorAccent));
            if (settings.settings.comSkipWatching)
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

            // Alpha is read again on each draw, so invalidating the view after comSkipWatching
            // changes is enough to dim or brighten the markers without rebuilding the drawable.
            if (settings.settings.comSkipWatching)
                paint.setAlpha(255);
            else
                paint.setAlpha(80);

            for (Cut c : cuts)
                canvas.drawRect(c.start * w / scale, 0, c.end * w / scale, h, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    private Cut[] cuts = null;

    private final Handler handler = new Handler();

    private View controlsView;
    private View contentView;
    private boolean controlsVisible;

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

    private final Runnable showControlsRunnable = new Runnable() {

        @Override
        public void run() {
            c.a_2 actionBar = J();
            if (actionBar != null) {
                actionBar.z();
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
        // Removing the pending callback first makes each touch restart the countdown, so controls
        // hide only after the delay with no further touches.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayTimer);
    }

    /**
     * Hide the screen controls
     * Set controlsVisible to false
     * so that the visibility state of the controls is tracked in this boolean.
     */
    private void hideControls() {
        c.a_2 actionBar = J();
        if (actionBar != null) { actionBar.m(); }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showControlsRunnable);
        // Hiding the system bars is delayed by 300 ms, and any pending show is removed, so a quick
        // hide after a show leaves the controls hidden.
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    private Timer positionTimer = new Timer();
    private String videoId = "";
    private String mimeType = "";
    private String cutsJson="";
    private long seekCooldown=-1;
    private int seekCooldownCount=0;
    private int saveCountdown=0;

    /**
     * Returns the end of the first cut containing pos, in milliseconds, or -1 when cuts is null or
     * pos lies in no cut. Cut bounds are in seconds, so a cut of 60.0 to 90.5 with pos 75000 gives
     * 90500. Both ends are inclusive, so a position exactly on a cut's end still matches it.
     */
    private long findCutEnd(Cut[] cuts, long pos) {
        if (cuts == null) return -1;
        for (Cut c : cuts)
            if (pos >= 1000.0f * c.start && pos <= 1000.0f * c.end)
                return (long)(c.end * 1000);

        return -1;
    }

    /**
     * Any running timer is cancelled first, so calling this again from onResume replaces the old
     * schedule instead of adding a second one that would save and seek twice as often.
     */
    private void startPositionTimer() {
        positionTimer.cancel();
        positionTimer = new Timer();

        // Runs on a timer thread, not the UI thread, every 500 ms after a 250 ms delay. Any
        // exception is caught and printed, so a single failing tick never stops later ticks.
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    final long pos = player.R();

                    saveCountdown--;
                    seekCooldownCount--;

                    // saveCountdown is reset to 6 after each save, so the resume position is
                    // written about every 3 seconds (6 ticks of 500 ms). A position of 0 is never
                    // stored, so an unstarted player leaves the saved value alone.
                    if (saveCountdown <= 0) {
                        if (pos > 0)
                            AppState.longPrefs.put(resumeKey, pos);
                        saveCountdown = 6;
                    }

                    long cutPos = findCutEnd(cuts, pos);

                    // The skip fires only when the previous tick was outside any cut (seekCooldown
                    // == -1) and this tick is inside one. Without that edge check, a position
                    // sitting inside a cut after a skip was turned off and on again would keep
                    // jumping forward.
                    if (seekCooldownCount <= 0) {
                        seekCooldownCount = 0;
                        if (seekCooldown == -1 && cutPos != -1 && settings.settings.comSkipWatching) {
                            // Seek forward to end of current cut
                            player.V(cutPos + 1L);
                            // Ten ticks of 500 ms block further automatic skips for about 5
                            // seconds after a seek, so the old position reported during the seek
                            // cannot start a second skip.
                            seekCooldownCount = 10;
                        }
                    }
                    // This is updated on every tick, even during cooldown, so the edge check above
                    // always compares against the last observed position.
                    seekCooldown = cutPos;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }, 250, 500);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        contentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        controlsVisible = true;
        // The pending bar-hiding runnable is removed so it cannot hide the system UI again just
        // after the controls were shown.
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
        switch(v.getId()){
            case R.id.ivCloseWatch:
                finish();
                break;
            case R.id.ivTabloGoPlayScreen:
                player.d(true);
                break;
            // The resume position is read from the same preference key that the timer writes,
            // keyed by the video id.
            case R.id.pbResume:
                // Set seek position from latest preferences and start play
                player.V(AppState.longPrefs.get(videoId));
                player.d(true);
                View resumeDialog = findViewById(R.id.llResumeDialog);
                if (resumeDialog!=null)
                    resumeDialog.setVisibility(View.INVISIBLE);
                break;
            case R.id.pbPlayFromStart:
                // Just start playing at the beginning
                AppState.longPrefs.put(videoId,0);
                AppState.longPrefs.remove(videoId);
                player.d(true);
                View resumeDialog2 = findViewById(R.id.llResumeDialog);
                if (resumeDialog2!=null)
                    resumeDialog2.setVisibility(View.INVISIBLE);
                break;
            case R.id.ibClosedCaptions:
                if (settings.settings == null)
                    break;
                boolean visible = subtitleView.getVisibility() == View.VISIBLE;
                if (visible) {
                    subtitleView.setVisibility(View.INVISIBLE);
                    v.setAlpha(0.5f);
                    settings.settings.showCc = false;
                    settings.settings.save();
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    v.setAlpha(1.0f);
                    settings.settings.showCc = true;
                    settings.settings.save();
                }
                break;
            case R.id.ibComSkip:
                if (settings.settings == null)
                    break;
                if (settings.settings.comSkipWatching) {
                    v.setAlpha(0.5f);
                    settings.settings.comSkipWatching = false;
                    settings.settings.save();
                } else {
                    v.setAlpha(1.0f);
                    settings.settings.comSkipWatching = true;
                    settings.settings.save();

                    // When skipping is turned on while the playhead is already inside a cut, the
                    // skip happens right away instead of waiting for the timer's edge check.
                    final long pos = player.R();
                    long cutPos = findCutEnd(cuts, pos);
                    if (cutPos != -1 && settings.settings.comSkipWatching) {
                        Log2.log("WatchActivity", "Seeking forward " + (cutPos - pos));
                        player.V(cutPos + 1L);
                        seekCooldownCount = 10;
                    }
                }
                {
                    // Invalidating the marker view makes the drawable redraw with the new alpha.
                    View iv = playerView.findViewById(R.id.ivCutPoints);
                    iv.invalidate();
                }
                break;
        }
    }

    @Override
    public void F(e3.d_2 decoderCounters) {

    }

    @Override
    public void l(String s, long l, long l1) {

    }

    @Override
    public void k(b3.h_2 format) {

    }

    @Override
    public void K(int i, long l) {

    }

    @Override
    public void c(int i, int i1, int i2, float v) {

    }

    @Override
    public void z(Surface surface) {

    }

    @Override
    public void M(e3.d_2 decoderCounters) {

    }

    private ShowList.Show programInfo = null;
    private ShowRecords.Recording recordingInfo = null;
    private String resumeKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_fullscreen);

        if (settings.settings != null)
            if (settings.settings.wakelock)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);
        // controlsVisible is set to true just before this call, so the initial hide runs the full
        // hide path and ends with the state tracked as hidden.
        hideControls();

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        j4.c_2 trackSelector = new j4.c_2();
        trackSelector.J(trackSelector.v().i()
                .c(true)
                .a());

        player = com.google.android.exoplayer2.c_2.f(this, trackSelector, new e_2());


        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
        playerView.setPlayer(player);
        // These three arrays are indexed by ccStyleIndex, which must therefore be 0, 1 or 2. The
        // background alpha comes from ccBackground shifted into the top byte and added to the RGB
        // entry of b.
        int[] f = {0xFFFFFFFF, 0xFF000000, 0xFFFFFF55};
        int[] b = {0x00000000, 0x00FFFFFF, 0x00000000};
        int[] e = {0xAA000000, 0x88888888, 0xAA000000};

        if (settings.settings != null) {
            subtitleView = playerView.getSubtitleView();
            subtitleView.setApplyEmbeddedFontSizes(false);
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setStyle(
                    new a4.a_2(
                            f[settings.settings.ccStyleIndex],
                            0,
                            (b[settings.settings.ccStyleIndex] + (settings.settings.ccBackground << 24)),
                            2,
                            e[settings.settings.ccStyleIndex],
                            Typeface.DEFAULT));
            // The text size fraction grows linearly from 0.03, so ccSize 0 gives 0.03 and ccSize
            // 100 gives 0.08.
            subtitleView.d(0.03f + (float)settings.settings.ccSize * 0.05f / 100.0f, false);

            subtitleView.setVisibility(settings.settings.showCc ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.ibClosedCaptions).setClickable(true);
            findViewById(R.id.ibClosedCaptions).setOnClickListener(this);
            findViewById(R.id.ibClosedCaptions).setAlpha(settings.settings.showCc ? 1.0f : 0.5f);
        }

        View closebutton = findViewById(R.id.ivCloseWatch);
        if (closebutton != null) {
            closebutton.setClickable(true);
            closebutton.setOnClickListener(this);
        }

        String link = null;
        Bundle data;

        data = getIntent().getExtras();
        if (data != null) {
            link = data.getString("link");
            videoId = data.getString("videoid");
            mimeType = data.getString(TranscodeService.EXTRA_MIME_TYPE);
            cutsJson = data.getString(TranscodeService.EXTRA_CUTS);
            ShowList.Show show = null;
            ShowRecords.Recording rec = null;
            try {
                show = new ShowList.Show(new JSONObject(data.getString(TranscodeService.EXTRA_SHOW)));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                rec = new ShowRecords.Recording(new JSONObject(data.getString(TranscodeService.EXTRA_RECORDING)));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            programInfo = show;
            recordingInfo = rec;

            // The skip button stays hidden unless the cut JSON parses. Cuts are drawn against
            // recordingInfo.duration, so a recording that failed to parse ends up in the catch
            // block below with no cuts.
            findViewById(R.id.ibComSkip).setVisibility(View.GONE);
            if (cutsJson != null && cutsJson != "") {
                try {
                    JSONObject cutpoints = new JSONObject(cutsJson);
                    int num = cutpoints.getInt("nc");
                    // The array is sized by "nc", so a "cuts" array longer than nc overflows into
                    // the catch block, and a shorter one leaves null entries.
                    cuts = new Cut[num];
                    JSONArray c = cutpoints.getJSONArray("cuts");
                    for (int i = 0; i < c.length(); i += 1) {
                        JSONObject cc = c.getJSONObject(i);
                        cuts[i] = new Cut((float)cc.getDouble("ts"),(float)cc.getDouble("te"));
                    }
                    Drawable cutsView = new CutPointsDrawable(cuts, recordingInfo.duration);
                    ImageView iv = (ImageView)findViewById(R.id.ivCutPoints);
                    iv.setImageDrawable(cutsView);
                    findViewById(R.id.ibComSkip).setVisibility(View.VISIBLE);
                    findViewById(R.id.ibComSkip).setClickable(true);
                    findViewById(R.id.ibComSkip).setOnClickListener(this);
                    findViewById(R.id.ibComSkip).setAlpha(settings.settings.comSkipWatching ? 1.0f : 0.5f);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    cuts = null;
                }
            }
        }
        Uri uri;

        resumeKey = videoId;
        // An http or https link counts as a stream from the server, and anything else as a local
        // file or content URI. Analytics failures, such as a null programInfo, are ignored.
        if (link.toLowerCase().startsWith("http")) {
            uri = Uri.parse(link);
            // Log to analytics
            try {
                Bundle analytics_event = new Bundle();
                analytics_event.putString("item_id", videoId);
                analytics_event.putString("item_name", programInfo.title);
                analytics_event.putString("item_category", "from_tablo");
                settings.analytics.a("view_item", analytics_event);
            } catch (Exception ignore) {
            }
        } else {
            if (settings.isContentUri(link))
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
                    settings.analytics.a("view_item", analytics_event);
                } catch (Exception ignore) {
                }
        }

        l_2 bandwidthMeter = new l_2();
        // Produces DataSource instances through which media data is loaded.
        m_2 dataSourceFactory = new m_2(this,
                f0_2.K(this, "exoplayer2example"), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        MimeExtractorsFactory extractorsFactory = new MimeExtractorsFactory(mimeType);

        // This is the MediaSource representing the media to be played.
        v3.m_2 videoSource;

        // A known MIME type selects the custom extractors. Otherwise http links use the j_2
        // factory and local files use k_2.
        if (mimeType != null && mimeType.length() > 0)
            videoSource = new k_2 (uri, dataSourceFactory, extractorsFactory, null, null);
        else {
            if (link.toLowerCase().startsWith("http"))
                videoSource = new j_2.b_2(dataSourceFactory)
                        .a(uri);
            else
                videoSource = new k_2.d_2(dataSourceFactory)
                        .a(uri);
        }
        // Prepare the player with the source.
        player.t0(videoSource);

        final v3.m_2 retrySource = videoSource;

        player.z(new com.google.android.exoplayer2.k_2.a_2() {
            @Override
            public void m(o_2 timeline, Object manifest, int reason) {

            }

            @Override
            public void q(c0_2 trackGroups, j4.h_2 trackSelections) {
                // The captions button is shown only when a selected track's format string mentions
                // CEA-608 or CEA-708. A selection with no audio track produces a warning about the
                // unsupported audio format.
                try {
                    boolean has_captions = false;
                    boolean has_audio    = false;
                    for (g_2 h : trackSelections.b())
                        if (h != null) {
                            if (h.h().p.contains("cea-608") || h.h().p.contains("cea-708")) {
                                findViewById(R.id.ibClosedCaptions).setVisibility(View.VISIBLE);
                                has_captions = true;
                            }
                            if (h.h().p.contains("audio"))
                                has_audio = true;
                        }
                    if (! has_captions)
                        findViewById(R.id.ibClosedCaptions).setVisibility(View.GONE);

                    if (! has_audio) {
                        Toast.makeText(getApplicationContext(), "Audio format (" + recordingInfo.audioFormat + ") not supported", Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), "Use Settings to enable an external player.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignore) {
                    com.google.firebase.crashlytics.a_2.a().d(ignore);
                    ignore.printStackTrace();
                }
            }

            @Override
            public void b(b3.k_2 parameters) {

            }

                @Override
            public void d(boolean playWhenReady, int state) {
                View ctrl = findViewById(R.id.ivTabloGoPlayScreen);

                // State 3 with playWhenReady means playback is running, and state 4 means it has
                // ended. A pause after more than one second of play shows the play button and lets
                // the screen sleep.
                if (playWhenReady && state == 3) {
                    // Started.
                    ctrl.setVisibility(View.INVISIBLE);
                    if (settings.settings != null)
                        if (settings.settings.wakelock)
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            View resumeDialog = findViewById(R.id.llResumeDialog);
                            if (resumeDialog!=null)
                                resumeDialog.setVisibility(View.INVISIBLE);
                } else if (playWhenReady) {
                    if (state == 4) {
                        // Playback ended: show the play button
                        ctrl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (player.R()>1000) {
                        ctrl.setVisibility(View.VISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }

            @Override
            public void g(int i) {

            }

            @Override
            public void e(boolean b) {

            }

            @Override
            public void E(boolean b) {

            }

            @Override
            public void p() {
                // This runs after a seek. It saves the new position right away and starts the
                // 10-tick skip cooldown, so a manual seek into a cut is not undone by an automatic
                // skip.
                final long recent_pos = player.R();
                seekCooldownCount = 10;
                try {
                    AppState.longPrefs.put(resumeKey, recent_pos);
                } catch (Exception ignore) {}

                View resumeDialog = findViewById(R.id.llResumeDialog);
                if (resumeDialog!=null)
                    resumeDialog.setVisibility(View.INVISIBLE);

            }

            @Override
            public void h(int i) {

            }

            @Override
            public void n(ExoPlaybackException e) {
                // Unable to play --> Try again
                player.W();
                player.t0(retrySource);
                player.d(true);
            }
        });

        startPositionTimer();

        try {
            // A saved position of 5 seconds or less starts playback directly. A longer one shows
            // the resume dialog with hours and minutes, for example 5400000 ms shown as "1h 30m".
            // Any exception, such as a missing saved value, falls back to plain play.
            if (AppState.longPrefs.get(videoId) <= 5000) {
                player.d(true);
            } else {
                int h = (int) Math.floor(AppState.longPrefs.get(videoId) / 1000 / 60 / 60);
                int m = (int) Math.floor((AppState.longPrefs.get(videoId) % (1000 * 60 * 60)) / (60 * 1000));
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
                View ctrl2 = findViewById(R.id.ivTabloGoPlayScreen);
                if (ctrl2!=null) {
                    ctrl2.setVisibility(View.INVISIBLE);
                    if (settings.settings != null)
                        if (settings.settings.wakelock)
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception ex) {
            player.d(true);
        }

        player.y0(this);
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
        hideControls();
        super.onResume();
        startPositionTimer();
    }

    @Override
    protected void onPause() {
        // Pausing here stops playback while the activity is hidden. Saving is handled by the
        // timer, which keeps running until onStop.
        if (player != null)
            player.d(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The timer is cancelled before the update broadcast is sent, so no further position
        // writes happen after the activity stops.
        positionTimer.cancel();
        if (recordingInfo != null && programInfo != null) {
            Intent i = new Intent("UPDATE_AIRING");
            i.putExtra(TranscodeService.EXTRA_SHOW, programInfo.toString());
            i.putExtra(TranscodeService.EXTRA_RECORDING, recordingInfo.toString());
            i.putExtra(TranscodeService.EXTRA_COMMAND, TranscodeService.COMMAND_UPDATE);
            p0.a_2.b(this).d(i);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        positionTimer.cancel();
        super.onDestroy();
        // The player is released last, after the timer is cancelled, so no timer tick can call
        // into a released player.
        player.v0();
    }

}
