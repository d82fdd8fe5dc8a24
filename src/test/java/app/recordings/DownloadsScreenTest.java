/*
 * Tests the downloads screen with no recorder running: setUp writes files into the picked folder
 * through the document provider and stores matching TAB-Downloads entries, as a finished copy
 * would leave them, plus two thumbnail images. Each test then launches the app, which builds its
 * show grid and airing rows from those entries. One test deletes airings through the row's delete
 * button and checks that file, row and show go; the other removes a file on disk and checks that
 * playing it drops the entry. Library.load supplies the show and airing objects the entries hold.
 */
package app.recordings;

import static app.recordings.DownloadTest.*;
import static com.fenvidex.tablogo.App.row;
import static com.fenvidex.tablogo.App.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import app.state.AppState;

import com.fenvidex.tablogo.App;
import com.fenvidex.tablogo.R;
import com.fenvidex.tablogo.TopActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import recorder.Library;
import storage.FolderDocumentsProvider;

/** The downloads screen, with downloads a copy left in the picked folder, and no recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DownloadsScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    final Context app = RuntimeEnvironment.getApplication();
    SharedPreferences.Editor downloads;
    /**
     * Used only as a source of show and airing JSON; no server is started.
     */
    Library library;

    @Before
    public void setUp() throws Exception {
        pickable(temp);
        library = Library.load();
        downloads = app.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).edit();
        // Three downloads: two Harbor Lights episodes of different seasons and the movie;
        // jsonextra's height and commercial fields drive the labels and badges asserted later.
        download("series-1001-2001-", "/recordings/series/1001", "/recordings/series/episodes/2001", "Fog_Warning.mp4", "{\"height\":480,\"comsremoved\":true}");
        download("series-1001-2004-", "/recordings/series/1001", "/recordings/series/episodes/2004", "New_Season.mp4",
                "{\"height\":1080,\"comsremoved\":false,\"cutlist\":{\"nc\":1,\"cuts\":[{\"ts\":60,\"te\":90}]}}");
        download("movie-1002-2101-", "/recordings/movies/1002", "/recordings/movies/airings/2101", "The_Long_Crossing.mp4", "{\"height\":720,\"comsremoved\":false}");
        // Committed once after all puts, before the app is launched and reads them.
        downloads.commit();
        File images = app.getDir("TabImages", Context.MODE_PRIVATE);
        // Thumbnails are saved for ids 3001 and 3003 only.
        for (String image : new String[] {"3001", "3003"})
            try (InputStream png = getClass().getResourceAsStream("/recorder/image.png")) {
                Files.copy(png, new File(images, image + ".png").toPath());
            }
    }

    /** Shows with saved thumbnails, airings of two seasons with badges from the library; delete asks, then removes file, row and show. */
    @Test
    public void showsDownloadsAndDeletesThem() throws Exception {
        TopActivity activity = launch();
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "The Long Crossing") != null, 30000));
        ImageView thumb = row(activity, R.id.recordings_recycler_view, "Harbor Lights").findViewById(R.id.ivThumb);
        // Waits until the thumbnail is a bitmap 160 wide, the saved image rather than a
        // placeholder.
        assertTrue(waitFor(() -> width(thumb.getDrawable()) == 160, 5000));

        row(activity, R.id.recordings_recycler_view, "Harbor Lights").performClick();
        assertTrue(waitFor(() -> row(activity, R.id.airings_recycler_view, "New Season") != null, 5000));
        assertTrue(shown(activity, R.id.spinSeasons));
        View fog = row(activity, R.id.airings_recycler_view, "Fog Warning");
        View season2 = row(activity, R.id.airings_recycler_view, "New Season");
        // comsremoved true shows the removed badge; a cut list with comsremoved false shows the
        // other one, and heights 480 and 1080 read "SD 480" and "FHD 1080".
        assertTrue(shown(fog, R.id.tvBadgeComsGone) && !shown(fog, R.id.tvBadgeComskip) && App.texts(fog).contains("SD 480"));
        assertTrue(shown(season2, R.id.tvBadgeComskip) && !shown(season2, R.id.tvBadgeComsGone) && App.texts(season2).contains("FHD 1080"));

        season2.findViewById(R.id.ivDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really delete file?", shadowOf(ask).getTitle().toString());
        // Confirming removes the file on disk and its library entry, while the other season's row
        // stays.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> row(activity, R.id.airings_recycler_view, "New Season") == null
                && row(activity, R.id.airings_recycler_view, "Fog Warning") != null, 5000));
        assertFalse(new File(FolderDocumentsProvider.folder, "New_Season.mp4").exists());
        assertFalse(AppState.library.hasFile("series", "1001", "2004"));

        // Deleting the show's last airing removes the show from the grid, leaving only the movie's
        // file.
        row(activity, R.id.airings_recycler_view, "Fog Warning").findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "The Long Crossing") != null
                && row(activity, R.id.recordings_recycler_view, "Harbor Lights") == null, 5000));
        assertEquals(1, FolderDocumentsProvider.folder.listFiles().length);
    }

    /** A download whose file was removed outside the app is found missing when played, dropped and said so. */
    @Test
    public void fileRemovedOutsideAppIsDroppedAndSaidSo() throws Exception {
        app.getSharedPreferences("TAB-Prefs", Context.MODE_PRIVATE).edit().putBoolean("bExternalPlayerForStereo", true).commit();
        TopActivity activity = launch();
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "The Long Crossing") != null, 30000));
        row(activity, R.id.recordings_recycler_view, "The Long Crossing").performClick();
        assertTrue(waitFor(() -> row(activity, R.id.airings_recycler_view, "HD 720") != null, 5000));

        // Removed on disk after its row is shown, so the app still lists it.
        assertTrue(new File(FolderDocumentsProvider.folder, "The_Long_Crossing.mp4").delete());
        row(activity, R.id.airings_recycler_view, "HD 720").findViewById(R.id.ivAiringPlay).performClick();

        // The toast is read right after the click, so the missing file is found during the play
        // click itself.
        assertEquals("Download was deleted outside ota2GO!", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> row(activity, R.id.recordings_recycler_view, "The Long Crossing") == null
                && row(activity, R.id.recordings_recycler_view, "Harbor Lights") != null, 5000));
        // Dropping the download removes its keys from TAB-Downloads, not just the row.
        assertFalse(app.getSharedPreferences("TAB-Downloads", Context.MODE_PRIVATE).getAll().containsKey("movie-1002-2101-airingitem"));
    }

    static int width(Drawable drawable) {
        // Anything but a bitmap answers -1, so the wait keeps polling.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    /** Leaves what a finished copy leaves: the file in the picked folder and its library entries. */
    void download(String key, String show, String airing, String name, String extra) throws Exception {
        // Created through DocumentFile over the provider, so the stored filename is a content Uri,
        // as the service saves it.
        DocumentFile file = DocumentFile.fromTreeUri(app, FolderDocumentsProvider.treeUri()).createFile("video/mp4", name);
        try (OutputStream out = app.getContentResolver().openOutputStream(file.getUri())) {
            // The tests never read the bytes; the file only has to exist.
            out.write(new byte[4096]);
        }
        downloads.putString(key + "filename", file.getUri().toString())
                .putString(key + "recordeditem", library.object(show).toString())
                .putString(key + "airingitem", library.object(airing).toString())
                .putString(key + "jsonextra", extra);
    }
}
