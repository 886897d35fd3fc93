/*
 * Records video by feeding I420 planes into a MediaCodec H.264 encoder and passing its output to a
 * MediaMuxer. Calls go startRecord, then addYuvData for each frame, then endRecord; all three are
 * synchronized. A null mediaCodec marks the idle state, so frame and end calls made before a start
 * or after a failure return at once. Timestamps come from SystemClock.elapsedRealtime at each
 * frame's arrival, not from FRAME_RATE. If a listener is set, it hears the start, progress in
 * whole seconds, size changes, errors and the end.
 */
package com.example.androidpcamera.helper;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import com.example.androidpcamera.exceptions.ColorFormatNotSupportException;
import com.example.androidpcamera.exceptions.ResolutionNotSupportException;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

import java.nio.ByteBuffer;

/**
 * 录像: encodes I420 frames with the phone's H.264 encoder and writes them into an .mp4.
 */
public class RecordManager {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 15;
    /**
     * 10000 µs, i.e. 10 ms, to wait for an input buffer, and for output while draining at the end.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    /**
     * Set when the encoder reports its output format; samples are not written until then.
     */
    private int trackIndex = -1;
    private boolean isMuxerStarted = false;
    private int width;
    private int height;
    /**
     * -1 until the first frame of a recording arrives; that frame's arrival time becomes
     * presentation time 0.
     */
    private long firstFrameTime;
    private long lastPtsUs;
    /**
     * Last whole second reported to OnRecordProgress, so each second is reported only once.
     */
    private int recordSeconds;
    private OnRecordingStateListener recordListener;

    public void setRecordListener(OnRecordingStateListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Needs GlobalState.supportFormat set to a color layout the encoder accepts. The encoder is
     * looked up by MIME type and size alone, before the color format and rates are added. If
     * creating, configuring or starting the codec fails, the codec is released and the caller gets
     * a plain Exception.
     */
    public synchronized void startRecord(String path, int width, int height) throws Exception {
        if (GlobalState.supportFormat == null) {
            throw new ColorFormatNotSupportException("no supported color format");
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        if (codecName == null) {
            throw new ResolutionNotSupportException(width + "x" + height);
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GlobalState.supportFormat.getFormat());
        // Four bits per pixel each second: 640x480 gives 1228800 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            mediaCodec = MediaCodec.createByCodecName(codecName);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            DDLog.e("编码器配置失败:" + e.getMessage());
            release();
            throw new Exception("not support");
        }
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.width = width;
        this.height = height;
        // Reset for each recording, so timing and progress start from zero.
        firstFrameTime = -1;
        recordSeconds = 0;
        if (recordListener != null) recordListener.OnRecordStart();
    }

    /**
     * Encodes one I420 frame; a frame of another size than the recording's is dropped.
     */
    public synchronized void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        if (mediaCodec == null) return;
        // Frames of another size are dropped and reported; the recording keeps going at its
        // original size.
        if (width != this.width || height != this.height) {
            if (recordListener != null) recordListener.onRecordResolutionChanged();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (firstFrameTime < 0) firstFrameTime = now;
        // Milliseconds since the first frame, times 1000: a frame 2500 ms in gets 2500000 µs.
        lastPtsUs = (now - firstFrameTime) * 1000;
        try {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            // With no free input buffer within the timeout this frame is dropped, but ready output
            // is still drained.
            if (index >= 0) {
                byte[] data = toSupportFormat(yuvY, yuvU, yuvV);
                ByteBuffer buffer = mediaCodec.getInputBuffer(index);
                buffer.clear();
                buffer.put(data);
                mediaCodec.queueInputBuffer(index, 0, data.length, lastPtsUs, 0);
            }
            // A non-blocking drain after each frame moves whatever output is ready into the muxer.
            drain(false);
        } catch (Exception e) {
            DDLog.e("录像出错:" + e);
            // An encode or mux error ends the recording: release nulls the codec, so later frames
            // return early. OnRecordEnd is not called on this path.
            release();
            if (recordListener != null) recordListener.onError("Record error: " + e.getMessage());
            return;
        }
        // Integer division: 2500000 µs is second 2. Progress fires only when the count grows.
        int seconds = (int) (lastPtsUs / 1000000);
        if (seconds > recordSeconds) {
            recordSeconds = seconds;
            if (recordListener != null) recordListener.OnRecordProgress(seconds);
        }
    }

    /**
     * Ends the stream, closes the file, then reports OnRecordEnd.
     */
    public synchronized void endRecord() {
        if (mediaCodec == null) return;
        try {
            // An empty buffer flagged end of stream, stamped with the last frame's time; the
            // blocking drain then runs until the encoder passes that flag out. If no buffer frees
            // within the timeout, nothing is drained and the file is closed as it is.
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                mediaCodec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
        } catch (Exception e) {
            DDLog.e("结束录像出错:" + e.getMessage());
        }
        // Runs even after an error, so the codec is freed and the muxer stopped before
        // OnRecordEnd.
        release();
        if (recordListener != null) recordListener.OnRecordEnd();
    }

    /**
     * I420 rearranged into the layout of GlobalState.supportFormat.
     */
    private byte[] toSupportFormat(byte[] y, byte[] u, byte[] v) {
        // The output holds y, then u and v in the order or interleave the format needs; with 4:2:0
        // planes, u and v are each a quarter of y, so the total is 1.5 times y.
        byte[] data = new byte[y.length + u.length + v.length];
        System.arraycopy(y, 0, data, 0, y.length);
        switch (GlobalState.supportFormat) {
            case YUV420:
                System.arraycopy(u, 0, data, y.length, u.length);
                System.arraycopy(v, 0, data, y.length + u.length, v.length);
                break;
            case YV12:
                System.arraycopy(v, 0, data, y.length, v.length);
                System.arraycopy(u, 0, data, y.length + v.length, u.length);
                break;
            // Semi-planar: u and v alternate after y, u first for NV12 (u0 v0 u1 v1) and v first
            // for NV21 (v0 u0 v1 u1).
            case NV12:
            case NV21:
                boolean uFirst = GlobalState.supportFormat == GlobalState.YUV_FORMAT.NV12;
                for (int i = 0; i < u.length; i++) {
                    data[y.length + 2 * i] = uFirst ? u[i] : v[i];
                    data[y.length + 2 * i + 1] = uFirst ? v[i] : u[i];
                }
                break;
        }
        return data;
    }

    /**
     * With endOfStream false, it takes each buffer that is already ready and returns when none is
     * left. With it true, each call waits up to TIMEOUT_US, and the loop runs until the
     * end-of-stream buffer comes out.
     */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = mediaCodec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the stream's setup data. A MediaMuxer may only start
                // after its track is added, and the encoder reports its format once per recording.
                trackIndex = mediaMuxer.addTrack(mediaCodec.getOutputFormat());
                mediaMuxer.start();
                isMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer out = mediaCodec.getOutputBuffer(index);
                // Codec config buffers are not written as samples; the muxer already has that data
                // from the output format.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && isMuxerStarted) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    mediaMuxer.writeSampleData(trackIndex, out, info);
                }
                // Every dequeued buffer goes back to the codec, written or not, or the encoder
                // runs out of output buffers.
                mediaCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    /**
     * Stops the muxer only if it started, because stopping an unstarted MediaMuxer throws. The
     * fields are cleared even if a step fails, so the instance is idle again and can start a new
     * recording.
     */
    private void release() {
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
            if (mediaMuxer != null) {
                if (isMuxerStarted) mediaMuxer.stop();
                mediaMuxer.release();
            }
        } catch (Exception e) {
            DDLog.e("释放录像出错:" + e.getMessage());
        }
        mediaCodec = null;
        mediaMuxer = null;
        isMuxerStarted = false;
    }
}
