/*
 * Checks that VideoRendererEventListener.EventDispatcher posts each renderer event to its
 * handler's thread rather than calling the listener directly. The events arrive there in the order
 * they were sent. A recording proxy stands in for the listener, and Robolectric's paused main
 * looper holds the posts until the test idles it.
 */
package app.video.events;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererEventListenerTest {

    @Test
    public void eachEventReachesTheListenerInOrderOnTheHandlerThread() throws InterruptedException {
        // The test thread owns the main looper, so a call seen on any other thread shows the event
        // skipped the handler.
        Thread main = Thread.currentThread();
        List<String> calls = new ArrayList<>();
        // The dynamic proxy logs each method name, appends the arguments when the first one is a
        // number, and tags any call made off the test thread.
        VideoRendererEventListener listener = (VideoRendererEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoRendererEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args[0] instanceof Number ? Arrays.toString(args) : "")
                            + (Thread.currentThread() == main ? "" : " off the handler thread"));
                    return null;
                });
        VideoRendererEventListener.EventDispatcher dispatcher =
                new VideoRendererEventListener.EventDispatcher(new Handler(Looper.getMainLooper()), listener);
        DecoderCounters counters = new DecoderCounters();

        // Events are sent from a separate thread, as a playback renderer would send them.
        Thread renderer = new Thread(() -> {
            dispatcher.videoEnabled(counters);
            dispatcher.decoderInitialized("decoder", 1, 2);
            dispatcher.inputFormatChanged(new Format.Builder().build());
            dispatcher.videoSizeChanged(640, 360, 0, 1f);
            dispatcher.droppedFrames(3, 40);
            dispatcher.surfaceRendered(null);
            dispatcher.videoDisabled(counters);
        });
        renderer.start();
        renderer.join();
        // The renderer thread has finished, yet nothing has been delivered, so every event was
        // queued.
        assertTrue(calls.isEmpty());

        // Idling runs the queued posts in order on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onVideoEnabled", "onVideoDecoderInitialized", "onVideoInputFormatChanged",
                "onVideoSizeChanged[640, 360, 0, 1.0]", "onDroppedFrames[3, 40]", "onSurfaceRendered", "onVideoDisabled"), calls);

        // Without a listener no handler is needed and events go nowhere.
        new VideoRendererEventListener.EventDispatcher(null, null).videoEnabled(counters);
    }
}
