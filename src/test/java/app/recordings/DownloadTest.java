package app.recordings;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import androidx.documentfile.provider.DocumentFile;
import java.io.File;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void scratch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.info());
        DocumentFile tree = DocumentFile.fromTreeUri(c, FolderDocumentsProvider.treeUri());
        DocumentFile f = tree.createFile("video/mp4", "a b.ts");
        System.out.println("created " + f.getUri());
        try (OutputStream o = c.getContentResolver().openOutputStream(f.getUri())) { o.write(new byte[1234]); }
        System.out.println("len " + f.length() + " type " + f.getType() + " exists " + f.exists() + " name " + f.getName());
        for (DocumentFile d : tree.listFiles()) System.out.println("child " + d.getUri() + " " + d.length());
        System.out.println("input " + c.getContentResolver().openInputStream(f.getUri()).available());
        DocumentFile s = DocumentFile.fromSingleUri(c, f.getUri());
        System.out.println("single exists " + s.exists() + " " + s.length());
        assertTrue(s.delete());
        System.out.println("after " + new File(FolderDocumentsProvider.folder, "a b.ts").exists() + " " + f.exists());
        tree.createFile("text/plain", "areyouthere.txt").delete();
        c.getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.treeUri(), 3);
        System.out.println("perms " + c.getContentResolver().getPersistedUriPermissions().size());
    }
}
