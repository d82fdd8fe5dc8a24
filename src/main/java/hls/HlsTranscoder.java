package hls;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.state.AppState;
import media.m3u8.M3U8DataSource;

/**
 * Copies the segments of an HLS media playlist, as M3U8DataSource presents them (cuts left out,
 * demo limits applied), into one transport-stream file. Jobs run one at a time on a background
 * thread; the callbacks arrive on the main thread.
 */
public class HlsTranscoder {

    public interface Callback {
        void onStart();

        void onProgress(double progress);

        /**
         * remaining is the number of jobs still queued; seekMap is the file's seek map, one
         * "ms,offset" line per segment (M3U8DataSource.describeSegments), which
         * media.MimeExtractorsFactory reads.
         */
        void onComplete(int remaining, String seekMap, Uri destination);

        void onFailed(Exception ex, int remaining);

        void onCanceled(int remaining);
    }

    private static final int BUFFER_SIZE = 64 * 1024;

    private static final HlsTranscoder instance = new HlsTranscoder();

    /**
     * One thread and an unbounded queue, so jobs run strictly one after another in the order
     * queued. The daemon thread does not keep the process alive.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
        Thread thread = new Thread(runnable, "HlsTranscoder");
        thread.setDaemon(true);
        return thread;
    });

    public static HlsTranscoder getInstance() {
        return instance;
    }

    /**
     * Queues a copy of the playlist into destinationFile in outputPath (a folder, or a content-URI
     * folder tree). AppState.cancelRequested, set by a cancel, ends the job with onCanceled.
     */
    public Future<?> start(final Context context, final String baseUrl, final String playlistText, final String outputPath, final String destinationFile, final String cutList, final Callback callback) {
        // Posting through the main looper makes every callback run on the main thread, whichever
        // thread called start.
        final Handler handler = new Handler(Looper.getMainLooper());
        return executor.submit(() -> {
            handler.post(callback::onStart);
            Uri destination = null;
            try {
                M3U8DataSource source = new M3U8DataSource(baseUrl, playlistText, cutList);
                destination = createDestination(context, outputPath, destinationFile);
                long size = source.getSize();
                byte[] buffer = new byte[BUFFER_SIZE];
                // Starts at -1 so the first read always posts progress. After that, progress is
                // posted at most once per whole percent, 101 times at most.
                int lastPercent = -1;
                try (OutputStream out = AppState.isContentUri(destination.toString()) ? context.getContentResolver().openOutputStream(destination) : new FileOutputStream(destination.getPath())) {
                    long position = 0;
                    // A size of 0 skips the loop and completes with an empty file. A read of -1
                    // before size is reached becomes an IOException, so a short or cancelled
                    // stream never reaches onComplete.
                    while (position < size) {
                        // M3U8DataSource answers -1 once a cancel has set AppState.cancelRequested.
                        int read = source.readAt(position, buffer, 0, buffer.length);
                        if (read < 0) {
                            throw new IOException("Stream ended at " + position + " of " + size + " bytes");
                        }
                        out.write(buffer, 0, read);
                        position += read;
                        // size is above 0 here, because the loop ran. Example: 655,360 of
                        // 1,000,000 bytes gives 0.65536, posted as 65%.
                        final double progress = (double) position / size;
                        if ((int) (progress * 100) != lastPercent) {
                            lastPercent = (int) (progress * 100);
                            // Progress still queued when a cancel arrives is dropped, so it can't
                            // show the cancelled job as running again.
                            handler.post(() -> {
                                if (!AppState.cancelRequested) {
                                    callback.onProgress(progress);
                                }
                            });
                        }
                    }
                } finally {
                    source.close();
                }
                // The file holds the stream byte for byte, so the stream's segment table is the
                // file's seek map.
                final String seekMap = source.describeSegments();
                final Uri result = destination;
                // Counted on the worker when this job ends, so it is the number of jobs still
                // waiting behind it.
                final int remaining = executor.getQueue().size();
                handler.post(() -> callback.onComplete(remaining, seekMap, result));
            } catch (Exception e) {
                // destination is still null if creating it failed, so only a file this job made is
                // deleted.
                if (destination != null) {
                    deleteDestination(context, destination);
                }
                final int remaining = executor.getQueue().size();
                // Any exception while a cancel is set is reported as a cancel, not as a failure.
                if (AppState.cancelRequested) {
                    handler.post(() -> callback.onCanceled(remaining));
                } else {
                    handler.post(() -> callback.onFailed(e, remaining));
                }
            }
        });
    }

    /**
     * The Uri of the output file: a document created here in a content-URI folder tree, or a
     * file: Uri in a plain folder.
     */
    public static Uri createDestination(Context context, String outputPath, String destinationFile) throws IOException {
        if (AppState.isContentUri(outputPath)) {
            DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(outputPath)).createFile("video/mp4", destinationFile);
            if (document == null) {
                // createFile answers null when the provider could not make the document.
                throw new IOException("Unable to create " + destinationFile + " in " + outputPath);
            }
            return document.getUri();
        }
        // The file itself is created only when the output stream opens it.
        return Uri.fromFile(new File(outputPath, destinationFile));
    }

    /**
     * Removes a partial output made by createDestination.
     */
    public static void deleteDestination(Context context, Uri destination) {
        if (AppState.isContentUri(destination.toString())) {
            DocumentFile.fromSingleUri(context, destination).delete();
        } else {
            new File(destination.getPath()).delete();
        }
    }
}
