package mp4;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.state.AppState;
import com.fenvidex.tablogo.androidtranscoder.engine.InvalidOutputFormatException;
import com.fenvidex.tablogo.androidtranscoder.format.OutputFormatUnavailableException;
import hls.HlsTranscoder;
import media.m3u8.M3U8DataSource;
import space.SpaceEstimate;

/**
 * Transcodes an HLS media playlist, as M3U8DataSource presents it (cuts left out, demo limits
 * applied), into an MP4 file: the video is decoded and encoded again as H.264 at the settings'
 * resolution and quality, the audio is copied as it is. Jobs run one at a time on a background
 * thread; the callbacks arrive on the main thread.
 */
public class Mp4Transcoder {

    public interface Callback {
        void onStart();

        void onProgress(double progress);

        /**
         * remaining is the number of jobs still queued; height is the output's frame height.
         */
        void onComplete(int remaining, int height, Uri destination);

        void onFailed(Exception ex, int remaining);

        void onCanceled(int remaining);
    }

    // Output frame heights for AppState.settings.resolutionIndex 0..3.
    private static final int[] HEIGHTS = {360, 540, 720, 1080};

    /**
     * Each codec wait lasts at most 10 ms, so a pass of the loop never stalls long before the next
     * cancel check.
     */
    private static final long TIMEOUT_US = 10000;

    private static final Mp4Transcoder instance = new Mp4Transcoder();

    /**
     * A separate executor from HlsTranscoder's, so a copy and a transcode can run at the same
     * time.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
        Thread thread = new Thread(runnable, "Mp4Transcoder");
        thread.setDaemon(true);
        return thread;
    });

    public static Mp4Transcoder getInstance() {
        return instance;
    }

    /**
     * Queues a transcode of the playlist into destinationFile in outputPath (a folder, or a
     * content-URI folder tree). sizeEstimate, the bytes SpaceEstimate expects, bounds the video
     * bitrate. AppState.cancelRequested, set by a cancel, ends the job with onCanceled.
     */
    public Future<?> start(final String baseUrl, final String playlistText, final String outputPath, final String destinationFile, final Context context, final String cutList, final long sizeEstimate, final Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return executor.submit(() -> {
            handler.post(callback::onStart);
            Uri destination = null;
            try {
                M3U8DataSource source = new M3U8DataSource(baseUrl, playlistText, cutList);
                destination = HlsTranscoder.createDestination(context, outputPath, destinationFile);
                // run returns only after the muxer has stopped and the output is finished.
                final int height = new Job(context, source, destination, sizeEstimate, handler, callback).run();
                // A cancel makes M3U8DataSource end the stream early, which reads as a normal end.
                if (AppState.cancelRequested) {
                    throw new IOException("Operation Canceled");
                }
                final Uri result = destination;
                // Counted on the worker when this job ends, so it is the number of jobs still
                // waiting behind it.
                final int remaining = executor.getQueue().size();
                handler.post(() -> callback.onComplete(remaining, height, result));
            } catch (Exception e) {
                // destination is still null if creating it failed, so only a file this job made is
                // deleted.
                if (destination != null) {
                    HlsTranscoder.deleteDestination(context, destination);
                }
                final int remaining = executor.getQueue().size();
                // Any exception while a cancel is set, including the one thrown above, is reported
                // as onCanceled.
                if (AppState.cancelRequested) {
                    handler.post(() -> callback.onCanceled(remaining));
                } else {
                    handler.post(() -> callback.onFailed(e, remaining));
                }
            }
        });
    }

    /**
     * One transcode: extractor → video decoder → scaler → H.264 encoder → muxer, with the audio
     * samples going from the extractor straight to the muxer.
     */
    private static class Job {

        private final Context context;
        private final M3U8DataSource source;
        private final Uri destination;
        private final long sizeEstimate;
        private final Handler handler;
        private final Callback callback;

        private MediaExtractor extractor;
        private MediaCodec decoder;
        private MediaCodec encoder;
        private MediaMuxer muxer;
        private int width;
        private int height;
        private MediaFormat audioFormat;
        private int muxerVideoTrack = -1;
        private int muxerAudioTrack = -1;
        private boolean muxerStarted = false;
        private boolean encoderDone = false;
        // Audio read before the muxer can start (it waits for the encoder's output format).
        private final ArrayList<Sample> pendingAudio = new ArrayList<>();
        private final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
        /**
         * Shared by live audio writes and the replay of pendingAudio. Each use sets every field
         * first.
         */
        private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

        Job(Context context, M3U8DataSource source, Uri destination, long sizeEstimate, Handler handler, Callback callback) {
            this.context = context;
            this.source = source;
            this.destination = destination;
            this.sizeEstimate = sizeEstimate;
            this.handler = handler;
            this.callback = callback;
        }

        /**
         * Returns the output's frame height.
         */
        int run() throws IOException {
            extractor = new MediaExtractor();
            ParcelFileDescriptor descriptor = null;
            try {
                extractor.setDataSource(source);
                int videoTrack = -1;
                int audioTrack = -1;
                // Only the first video and the first audio track are selected; samples of other
                // tracks are never read.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (videoTrack < 0 && mime.startsWith("video/")) {
                        videoTrack = i;
                    } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                        audioTrack = i;
                    }
                }
                // A video track is required; audio is optional, and without one the MP4 has only
                // video.
                if (videoTrack < 0) {
                    throw new IOException("No video track in the stream");
                }
                MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
                extractor.selectTrack(videoTrack);
                if (audioTrack >= 0) {
                    audioFormat = extractor.getTrackFormat(audioTrack);
                    extractor.selectTrack(audioTrack);
                }

                // The settings' height, never above the source's; the width keeps the aspect ratio.
                // Both are even, as 4:2:0 frames need.
                int sourceWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                int sourceHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // A resolutionIndex outside 0..3 throws here. Example: a 1920x1080 source at index
                // 2 gives 720 and a width of 1920*720/1080 = 1280. A 1280x720 source at index 3
                // stays 720 high. The product is taken in long.
                height = Math.min(HEIGHTS[AppState.settings.resolutionIndex], sourceHeight) / 2 * 2;
                width = (int) ((long) sourceWidth * height / sourceHeight) / 2 * 2;
                // The encoder is made first: it needs width, height and the source's duration for
                // its bitrate.
                createEncoder();

                // Both codecs exchange frames as flexible YUV 4:2:0 Images, whatever layout
                // (planar or semi-planar) each uses inside.
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(videoFormat, null, null, 0);
                decoder.start();

                // For a content URI the muxer writes through a descriptor opened read-write. The
                // descriptor is closed in finally, after the muxer is released.
                if (AppState.isContentUri(destination.toString())) {
                    descriptor = context.getContentResolver().openFileDescriptor(destination, "rw");
                    muxer = new MediaMuxer(descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } else {
                    muxer = new MediaMuxer(destination.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }

                // Sized once, from the audio track's largest sample when it gives one, else 256
                // KiB.
                ByteBuffer audioBuffer = ByteBuffer.allocate(audioFormat != null && audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
                long duration = source.getDuration();
                int lastPercent = -1;
                boolean inputDone = false;
                boolean decoderDone = false;
                // One pass feeds one sample, takes at most one decoded frame and drains the
                // encoder. The loop ends only when the encoder emits end of stream.
                while (!encoderDone) {
                    // Thrown so that start's catch deletes the partial file and reports
                    // onCanceled.
                    if (AppState.cancelRequested) {
                        throw new IOException("Operation Canceled");
                    }
                    if (!inputDone) {
                        int track = extractor.getSampleTrackIndex();
                        // Samples arrive interleaved in file order. A video sample waits for a
                        // free decoder buffer and is tried again on the next pass. Audio is never
                        // decoded.
                        if (track < 0 || track == videoTrack) {
                            int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                            if (index >= 0) {
                                // The stream ends with no track left or with a read of -1.
                                int size = track < 0 ? -1 : extractor.readSampleData(decoder.getInputBuffer(index), 0);
                                if (size < 0) {
                                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputDone = true;
                                } else {
                                    long timeUs = extractor.getSampleTime();
                                    decoder.queueInputBuffer(index, 0, size, timeUs, 0);
                                    extractor.advance();
                                    // Clamped to 0..100. Example: a sample at 30 s of a 120 s
                                    // stream gives 25%.
                                    int percent = (int) Math.min(100, Math.max(0, timeUs * 100 / duration));
                                    if (percent != lastPercent) {
                                        lastPercent = percent;
                                        handler.post(() -> callback.onProgress(percent / 100.0));
                                    }
                                }
                            }
                        } else {
                            int size = extractor.readSampleData(audioBuffer, 0);
                            // The extractor's sync flag becomes the muxer's key-frame flag.
                            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            audioInfo.set(0, size, extractor.getSampleTime(), flags);
                            if (muxerStarted) {
                                muxer.writeSampleData(muxerAudioTrack, audioBuffer, audioInfo);
                            } else {
                                // Copied out because audioBuffer is overwritten by the next audio
                                // sample.
                                byte[] data = new byte[size];
                                audioBuffer.position(0);
                                audioBuffer.get(data);
                                pendingAudio.add(new Sample(data, audioInfo.presentationTimeUs, flags));
                            }
                            extractor.advance();
                        }
                    }
                    // Once the decoder has ended it is not asked again. The loop keeps draining
                    // the encoder until it ends as well.
                    if (!decoderDone) {
                        decoderDone = decodeFrame();
                    }
                    drainEncoder();
                }
                // Finishes the MP4. On an exception it is skipped, and start deletes the partial
                // file.
                muxer.stop();
                return height;
            } finally {
                // Codecs and muxer are released before the descriptor the muxer writes to is
                // closed.
                extractor.release();
                if (decoder != null) {
                    decoder.release();
                }
                if (encoder != null) {
                    encoder.release();
                }
                if (muxer != null) {
                    muxer.release();
                }
                if (descriptor != null) {
                    descriptor.close();
                }
            }
        }

        private void createEncoder() throws IOException {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate());
            // Fixed rate hints for the encoder: 30 fps and a key frame every 2 s. Frame times come
            // from the decoder.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            // Asks for the first encoder matching the whole format, size and bitrate included;
            // null means none does.
            String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if (name == null) {
                throw new OutputFormatUnavailableException("No H.264 encoder for " + format);
            }
            encoder = MediaCodec.createByCodecName(name);
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (RuntimeException e) {
                // Turns a refused configuration into the library's format exception, which reaches
                // onFailed.
                throw new InvalidOutputFormatException("Encoder " + name + " refused " + format + ": " + e.getMessage());
            }
            encoder.start();
        }

        /**
         * The quality's bitrate for the settings' resolution, lowered when the size estimate over
         * the stream's duration allows less.
         */
        private int videoBitrate() {
            long bitrate = SpaceEstimate.videoBitrate(AppState.settings.qualityIndex, AppState.settings.resolutionIndex);
            double seconds = source.getDuration() / 1000000.0;
            if (sizeEstimate > 0 && seconds > 0) {
                // Example: an estimate of 150,000,000 bytes over 600 s allows 2,000,000 bit/s. A
                // quality rate of 4,000,000 is then lowered to that.
                bitrate = Math.min(bitrate, (long) (sizeEstimate * 8 / seconds));
            }
            return (int) bitrate;
        }

        /**
         * Hands one decoded frame, if there is one, to the encoder. Returns true at the decoder's
         * end of stream, which is passed on to the encoder.
         */
        private boolean decodeFrame() {
            int index = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
            if (index < 0) {
                return false;
            }
            boolean end = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Buffers with no data, such as a bare end-of-stream buffer, are released without
            // encoding.
            if (decoderInfo.size > 0) {
                int encoderIndex = dequeueEncoderInput();
                scale(decoder.getOutputImage(index), encoder.getInputImage(encoderIndex), width, height);
                // A 4:2:0 frame is a full-size Y plane plus quarter-size U and V. Example:
                // 1280x720 gives 1,382,400 bytes.
                encoder.queueInputBuffer(encoderIndex, 0, width * height * 3 / 2, decoderInfo.presentationTimeUs, 0);
            }
            // Released without rendering, since the decoder has no output surface.
            decoder.releaseOutputBuffer(index, false);
            if (end) {
                // The decoder's end is passed on as a separate empty buffer, after its last frame.
                encoder.queueInputBuffer(dequeueEncoderInput(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            return end;
        }

        // Waits for a free encoder input buffer, emptying the encoder's output meanwhile.
        private int dequeueEncoderInput() {
            int index;
            // Draining while waiting frees encoder output, which the encoder may need before it
            // gives back an input buffer.
            while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drainEncoder();
            }
            return index;
        }

        /**
         * Writes every encoded frame ready into the muxer. The encoder's output format, which
         * comes before its first frame, adds the tracks and starts the muxer.
         */
        private void drainEncoder() {
            while (!encoderDone) {
                // A timeout of 0, so draining never blocks.
                int index = encoder.dequeueOutputBuffer(encoderInfo, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This happens before the first frame, so all tracks are added before start,
                    // as the muxer requires. muxerAudioTrack stays -1 when there is no audio.
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioFormat != null) {
                        muxerAudioTrack = muxer.addTrack(audioFormat);
                    }
                    muxer.start();
                    muxerStarted = true;
                    // Audio held back so far is written in the order it was read, before any video
                    // frame.
                    for (Sample sample : pendingAudio) {
                        audioInfo.set(0, sample.data.length, sample.timeUs, sample.flags);
                        muxer.writeSampleData(muxerAudioTrack, ByteBuffer.wrap(sample.data), audioInfo);
                    }
                    pendingAudio.clear();
                } else if (index >= 0) {
                    // The codec config (SPS/PPS) already travels in the output format.
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoderInfo.size > 0) {
                        muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), encoderInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // The end-of-stream buffer ends this loop and the main loop in run.
                    encoderDone = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }
    }

    /**
     * Nearest-neighbour copy of the decoder's visible frame (its crop rectangle) onto the encoder's
     * width x height input frame, plane by plane: Y at full size, U and V at half size. The planes'
     * row and pixel strides cover both planar (I420) and semi-planar (NV12) layouts.
     */
    private static void scale(Image source, Image target, int width, int height) {
        Rect crop = source.getCropRect();
        for (int plane = 0; plane < 3; plane++) {
            // The U and V planes are half width and half height, so their sizes and crop edges are
            // halved.
            int shift = plane == 0 ? 0 : 1;
            ByteBuffer in = source.getPlanes()[plane].getBuffer();
            int inRowStride = source.getPlanes()[plane].getRowStride();
            int inPixelStride = source.getPlanes()[plane].getPixelStride();
            ByteBuffer out = target.getPlanes()[plane].getBuffer();
            int outRowStride = target.getPlanes()[plane].getRowStride();
            int outPixelStride = target.getPlanes()[plane].getPixelStride();
            int left = crop.left >> shift;
            int top = crop.top >> shift;
            int sourceWidth = crop.width() >> shift;
            int sourceHeight = crop.height() >> shift;
            int targetWidth = width >> shift;
            int targetHeight = height >> shift;
            for (int y = 0; y < targetHeight; y++) {
                // Integer nearest-neighbour mapping. Example: 1080 visible rows into 720 take
                // source row 150 for target row 100.
                int inRow = (top + y * sourceHeight / targetHeight) * inRowStride;
                int outRow = y * outRowStride;
                for (int x = 0; x < targetWidth; x++) {
                    // Absolute get and put, so neither buffer's position moves.
                    out.put(outRow + x * outPixelStride, in.get(inRow + (left + x * sourceWidth / targetWidth) * inPixelStride));
                }
            }
        }
    }

    /**
     * A copy of one audio sample, kept until the muxer has started.
     */
    private static class Sample {
        final byte[] data;
        final long timeUs;
        final int flags;

        Sample(byte[] data, long timeUs, int flags) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }
}
