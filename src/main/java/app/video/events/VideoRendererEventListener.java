/*
 * Declares callbacks for a video renderer's lifecycle: enable, decoder setup, input format
 * changes, first rendered surface, dropped frames, size changes and disable. It also holds a
 * dispatcher that delivers them. The renderer calls EventDispatcher methods from its own thread;
 * each one posts a lambda to the given Handler, so the listener runs on that handler's thread in
 * posting order. A dispatcher built with a null listener drops every event.
 */
package app.video.events;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.Assertions;

public interface VideoRendererEventListener {

    void onVideoEnabled(DecoderCounters decoderCounters);

    void onVideoDecoderInitialized(
            String decoderName,
            long initializedTimestampMs,
            long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onSurfaceRendered(Surface surface);

    void onDroppedFrames(int count, long elapsedMs);

    void onVideoDisabled(DecoderCounters decoderCounters);

    void onVideoSizeChanged(
            int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /**
     * Each public method captures its arguments in a lambda and posts it; the private dispatch
     * methods then run on the handler's thread and forward to the listener.
     */
    final class EventDispatcher {

        private final Handler handler;
        private final VideoRendererEventListener listener;

        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            // A handler is required only when a listener exists: Assertions.checkNotNull fails on
            // a null handler then. A null listener stores a null handler, which no method uses,
            // because each one checks the listener first.
            this.handler = listener != null ? Assertions.checkNotNull(handler) : null;
            this.listener = listener;
        }

        public void videoEnabled(final DecoderCounters decoderCounters) {
            if (listener != null) {
                // post only queues the call; the listener runs later on the handler's looper, not
                // before this method returns.
                handler.post(() -> dispatchVideoEnabled(decoderCounters));
            }
        }

        public void decoderInitialized(
                String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (listener != null) {
                handler.post(
                        () ->
                                dispatchDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
            }
        }

        public void inputFormatChanged(Format format) {
            if (listener != null) {
                handler.post(() -> dispatchInputFormatChanged(format));
            }
        }

        public void droppedFrames(int droppedFrameCount, long elapsedMs) {
            if (listener != null) {
                handler.post(() -> dispatchDroppedFrames(droppedFrameCount, elapsedMs));
            }
        }

        public void videoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (listener != null) {
                handler.post(
                        () -> dispatchSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
            }
        }

        public void surfaceRendered(Surface surface) {
            if (listener != null) {
                handler.post(() -> dispatchSurfaceRendered(surface));
            }
        }

        public void videoDisabled(final DecoderCounters counters) {
            if (listener != null) {
                handler.post(() -> dispatchVideoDisabled(counters));
            }
        }

        private void dispatchVideoEnabled(DecoderCounters decoderCounters) {
            listener.onVideoEnabled(decoderCounters);
        }

        private void dispatchDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void dispatchInputFormatChanged(Format format) {
            listener.onVideoInputFormatChanged(format);
        }

        private void dispatchDroppedFrames(int droppedFrameCount, long elapsedMs) {
            listener.onDroppedFrames(droppedFrameCount, elapsedMs);
        }

        private void dispatchSurfaceRendered(Surface surface) {
            listener.onSurfaceRendered(surface);
        }

        private void dispatchVideoDisabled(DecoderCounters decoderCounters) {
            // ensureUpdated runs on the handler's thread just before the listener reads the final
            // counters.
            decoderCounters.ensureUpdated();
            listener.onVideoDisabled(decoderCounters);
        }

        private void dispatchSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
