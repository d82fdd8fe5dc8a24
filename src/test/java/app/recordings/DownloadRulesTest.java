/*
 * Drives TranscodeService directly with START intents built from a local Recorder's playlists and
 * library objects, then checks the files written into a picked folder and the entries saved in the
 * library. setUp serves a temporary folder through FolderDocumentsProvider, starts the recorder,
 * resets the static AppState fields the service reads, and creates one service that each test
 * reuses. run hands intents to that service and pumps the main looper until
 * TranscodeService.running clears, so assertions read a finished state. The cases cover naming and
 * cut lists, duplicate refusal, free-space refusal, library pruning and the finish notification's
 * elapsed time.
 */
package app.recordings;

import static app.recordings.DownloadTest.*;
import static com.fenvidex.tablogo.service.TranscodeService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.shows.ShowRecords;
import app.state.AppState;

import com.fenvidex.tablogo.service.TranscodeService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import recorder.Recorder;
import storage.FolderDocumentsProvider;

/** The rules of TranscodeService's copy downloads, given START intents as the download button sends them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * One movie airing and two episodes of the same series; each serves both as a recorder URL
     * path and as the key for its object in the recorder's library.
     */
    static final String MOVIE = "/recordings/movies/airings/2101", FOG = "/recordings/series/episodes/2001", TIDE = "/recordings/series/episodes/2002";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    final Context app = RuntimeEnvironment.getApplication();
    List<Intent> updates;
    Recorder recorder;
    ServiceController<TranscodeService> service;
    String folder;

    @Before
    public void setUp() throws Exception {
        // Must run before treeUri is read, since it sets the folder the provider serves.
        pickable(temp);
        folder = FolderDocumentsProvider.treeUri().toString();
        recorder = new Recorder("127.0.0.1", "Den");
        recorder.start();
        // AppState is static, so every field the service reads is reset here; clearing library and
        // cancelRequested keeps an earlier test's downloads or cancel from carrying over.
        AppState.settings = new AppState.Settings(app.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE));
        AppState.settings.methodIndex = 0;
        AppState.settings.qualityIndex = 1;
        AppState.settings.resolutionIndex = 1;
        AppState.library = null;
        AppState.contentResolver = app.getContentResolver();
        AppState.cancelRequested = false;
        // Registered before the service exists, so no UPDATE_AIRING broadcast from the first job
        // is missed.
        updates = updates();
        // One controller for the whole test; run and the direct startCommand calls all go to this
        // instance.
        service = Robolectric.buildService(TranscodeService.class).create();
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    @Test
    public void fileIsNamedForItsAiringAndHoldsKeptSegments() throws Exception {
        // Each setting is set just before its intent runs and put back after, so each of the three
        // jobs sees a different combination.
        AppState.settings.demoMode = true;
        run(start(MOVIE, folder));
        AppState.settings.demoMode = false;
        AppState.settings.comSkipDownload = true;
        // The same TIDE cut list is attached to both episodes, but only this one runs with
        // comSkipDownload on.
        run(start(TIDE, folder).putExtra(EXTRA_CUT_LIST, cuts()));
        AppState.settings.comSkipDownload = false;
        run(start(FOG, folder).putExtra(EXTRA_CUT_LIST, cuts()));

        // Names come from show and episode titles with spaces turned into underscores; the movie's
        // name also carries channel and airing time.
        assertEquals(18 * SEGMENT, size("The_Long_Crossing-11.1_KSTV_FOX__Sat__13_Jan_2024___3_00-3_25_AM.mp4"));
        assertEquals(18 * SEGMENT, size("Harbor_Lights_s1e2-Low_Tide.mp4"));
        assertEquals(24 * SEGMENT, size("Harbor_Lights_s1e1-Fog_Warning.mp4"));
        // Library keys read type-show-airing-suffix, here series-1001-2002-jsonextra.
        JSONObject extra = new JSONObject(AppState.library.entries.get("series-1001-2002-jsonextra"));
        assertTrue(extra.getBoolean("comsremoved"));
        // The saved cut list holds two cuts, and it is saved only for the episode downloaded with
        // comSkipDownload on.
        assertEquals(2, extra.getJSONObject("cutlist").getInt("nc"));
        assertFalse(AppState.library.isComSkipped("series", "1001", "2001"));
    }

    @Test
    public void sameAiringIsRefusedWhileQueuedAndOtherAiringsQueue() throws Exception {
        // Both intents start before the looper runs, so the second arrives while the first is
        // still queued and is refused with a toast naming the airing.
        run(start(FOG, folder), start(FOG, folder));
        assertTrue(ShadowToast.showedToast("Harbor Lights Fog Warning already in queue."));
        run(start(TIDE, folder));
        // FOG and TIDE each leave one file, so the refused duplicate wrote nothing.
        assertEquals(2, FolderDocumentsProvider.folder.list().length);
    }

    @Test
    public void refusesWhenFreeSpaceIsShortForEitherMethod() throws Exception {
        // A plain filesystem path, whose free space the service can read, unlike the content Uri
        // in folder.
        String plain = temp.getRoot().getPath();
        // Under method 0 the size extra is what gets measured; Long.MAX_VALUE exceeds any free
        // space.
        service.withIntent(start(FOG, plain).putExtra(EXTRA_TABLO_SIZE, Long.MAX_VALUE)).startCommand(0, 1);
        AppState.settings.methodIndex = 1;
        // Under method 1 the duration extra is measured instead, maxed out for the same effect;
        // start ids 1 and 2 keep the two commands distinct.
        service.withIntent(start(TIDE, plain).putExtra(EXTRA_DURATION, Integer.MAX_VALUE)).startCommand(0, 2);
        // Refusals broadcast without running a job, so one idle pass is enough and run's wait is
        // not needed.
        ShadowLooper.idleMainLooper();
        // Exactly one failed update per refused intent, none for a started job.
        assertEquals(2, updates.size());
        for (Intent refused : updates)
            assertFalse(refused.getBooleanExtra(EXTRA_SUCCESS, true));
        assertTrue(ShadowToast.showedToast("Not enough free space to download Harbor Lights Low Tide.  Make some room or choose a lower quality Space Saver setting."));

        // A folder by content Uri has no size to read, so nothing is refused
        AppState.settings.methodIndex = 0;
        AppState.settings.qualityIndex = 1;
        AppState.settings.resolutionIndex = 1;
        run(start(FOG, folder).putExtra(EXTRA_TABLO_SIZE, Long.MAX_VALUE));
        // The maxed size is ignored here, so the FOG file is written.
        assertEquals(1, FolderDocumentsProvider.folder.list().length);
    }

    @Test
    public void libraryKeepsFiveEntriesPerDownloadAndPrunesThoseOfMissingFiles() throws Exception {
        // Both downloads finish before one file is deleted behind the library's back; reload then
        // drops every key of the missing file.
        run(start(FOG, folder), start(TIDE, folder));
        assertTrue(new File(FolderDocumentsProvider.folder, "Harbor_Lights_s1e1-Fog_Warning.mp4").delete());
        AppState.library.reload();

        // TreeSet sorts the keys so the string comparison below does not depend on preference map
        // order.
        TreeSet<String> kept = new TreeSet<>(app.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).getAll().keySet());
        assertEquals("[series-1001-2002-airingitem, series-1001-2002-filename, series-1001-2002-jsonextra, "
                + "series-1001-2002-recordeditem, series-1001-2002-seekmap]", kept.toString());
    }

    @Test
    @Config(instrumentedPackages = "com.fenvidex.tablogo.service")
    public void finishedNotificationTellsHowLongItTook() throws Exception {
        service.withIntent(start(FOG, folder)).startCommand(0, 1);
        // Runs the main looper one task at a time until the job posts its foreground notification,
        // sleeping when idle, so the clock jump lands after the job began and before it ended.
        while (shadowOf(service.get()).getLastForegroundNotification() == null)
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
            else
                Thread.sleep(5);
        // 5,430,000 ms is 90 min 30 s; the title shows "1h 30m", so leftover seconds are dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_430_000));
        // With no intents, run only waits for the started job to finish.
        run();
        List<Notification> shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        // Only the finished notification remains.
        assertEquals(1, shown.size());
        assertEquals("Demo downloaded in 1h 30m", title(shown.get(0)));
    }

    /** Starts each intent on the service, then runs the main looper until the service is done. */
    void run(Intent... intents) throws Exception {
        for (Intent intent : intents)
            service.withIntent(intent).startCommand(0, 1);
        // At most 600 rounds of 50 ms, about 30 s, before giving up on a job that keeps running.
        for (int i = 0; i < 600 && TranscodeService.running; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle pass delivers broadcasts and toasts posted as the service stopped.
        ShadowLooper.idleMainLooper();
    }

    long size(String name) {
        // File.length gives 0 for a missing file, so an absent download reads as size 0.
        return new File(FolderDocumentsProvider.folder, name).length();
    }

    String cuts() {
        // Always TIDE's cut list, whichever airing it is attached to.
        return recorder.getLibrary().readyCutlist(TIDE).toString();
    }

    /** The START intent the download button sends for an airing: its playlist, items, duration and size. */
    Intent start(String airing, String output) throws Exception {
        // The intent carries a local playlist path, so the recorder's playlist is first copied
        // into a cache file.
        File playlist = File.createTempFile("ota", "mmm", app.getCacheDir());
        try (InputStream in = new URL(recorder.baseUrl() + airing + "/hls/media.m3u8").openStream()) {
            Files.copy(in, playlist.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String json = recorder.getLibrary().object(airing).toString();
        ShowRecords.Recording recording = new ShowRecords.Recording(new JSONObject(json));
        // The show object matches the airing's kind: movie 1002 for movies, series 1001 otherwise.
        String show = airing.startsWith("/recordings/movies") ? "/recordings/movies/1002" : "/recordings/series/1001";
        return new Intent(app, TranscodeService.class).setAction("START").putExtra(EXTRA_OUTPUT_PATH, output)
                .putExtra(EXTRA_BASE_URL, "http://127.0.0.1").putExtra(EXTRA_M3U8_FILE, playlist.getPath())
                .putExtra(EXTRA_DURATION, recording.videoDuration).putExtra(EXTRA_TABLO_SIZE, recording.size)
                .putExtra(EXTRA_RECORDED_ITEM, recorder.getLibrary().object(show).toString()).putExtra(EXTRA_AIRING_ITEM, json);
    }
}
