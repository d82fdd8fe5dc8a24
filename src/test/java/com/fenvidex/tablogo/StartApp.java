package com.fenvidex.tablogo;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import recorder.Recorder;
import storage.FolderDocumentsProvider;

/**
 * The start command (README): a recorder stand-in on the home network, the folder picker's storage
 * stand-in, the app started by its launcher intent, and once it shows the recordings, the screen's
 * texts and a screenshot (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Recorder recorder = Lan.recorder(Lan.FIRST, "Living Room");
        // The storage behind the system folder picker, for downloads
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        try {
            TopActivity activity = App.start(null).get();
            // The run fails here if no recordings appear within 60 s.
            assertTrue("no recordings shown", App.waitFor(() -> App.showsRecordings(activity), 60000));
            // A plain 2 s pause before the capture; the result is ignored.
            App.waitFor(() -> false, 2000);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen texts:\n" + App.texts(root));
            // At w411dp-h820dp and xhdpi (2 px per dp) the screen is 822 by 1640 pixels; NATIVE
            // graphics mode lets draw() paint real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the test's working directory, and an existing file is
            // overwritten.
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            recorder.stop();
        }
    }
}
