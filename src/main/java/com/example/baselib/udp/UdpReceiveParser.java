/*
 * Rebuilds JPEG frames from datagrams that start with a 4-byte header: byte 0 is a frame id, byte
 * 1 is 1 on the last packet, byte 2 is the packet count, and byte 3 is a button tag. parse appends
 * each payload after the header to frameBuffer. When the last packet arrives and the count kept
 * for this frame id equals byte 2, parse passes the whole buffer to onJpegData. The same tag byte
 * raises onTakePhoto or onRecord, limited in rate by time. parse and release are synchronized, so
 * they never change the buffer at the same time.
 */
package com.example.baselib.udp;

import com.example.baselib.utils.DDLog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class UdpReceiveParser {
    private volatile static UdpReceiveParser instance;
    /**
     * Starts at 100 KB capacity; parse clears it once more than 99 × 1024 = 101376 bytes are
     * readable.
     */
    private volatile ByteBuf frameBuffer = Unpooled.buffer(100 * 1024);
    private onParseResultListener parseResultListener;
    /**
     * 400 × 3 = 1200 ms, the shortest gap between two photo callbacks or two record callbacks.
     */
    private final int INTERVAL_TIME = 400 * 3;  //间隔

    private final byte FLAG_TAKE_PHOTO = (byte) 0x71;
    private final byte FLAG_RECORD = (byte) 0x73;


    private int frameId = 0;
    private int pkgNum = 0;
    private byte[] headData = null;


    private long firstTakePhotoTagTime = 0;
    private long firstRecordTagTime = 0;


    private UdpReceiveParser() {
    }

    public static UdpReceiveParser getInstance() {
        if (instance == null) {
            synchronized (UdpReceiveParser.class) {
                if (instance == null) {
                    instance = new UdpReceiveParser();
                    return instance;
                }

            }
        }
        return instance;
    }


    /**
     * a.每组数据都有标志
     * b.每次读取到第一组数据pkgNum是从1开始
     * 通过pkgNum和结束标志来判断是否一帧数据接收完成
     */
    public synchronized void parse(byte[] udpData) {
        try {
            // A new frame id starts a new frame. For example, after packets of id 5, a packet of
            // id 6 clears the buffer and the count restarts at 1. An incomplete frame is dropped
            // the same way.
            if (frameBuffer.readableBytes() > 99 * 1024 || frameId != udpData[0]) {
                frameBuffer.clear();
                pkgNum = 0;
            }
            pkgNum++;
            frameId = udpData[0];

            boolean isFinish = udpData[1] == 1;
            long nowTime = System.currentTimeMillis();
            // 第4字节的值为0x71代表拍照
            if (udpData[3] == (FLAG_TAKE_PHOTO) && nowTime - firstTakePhotoTagTime > INTERVAL_TIME) {
                firstTakePhotoTagTime = nowTime;
                if (parseResultListener != null) {
                    parseResultListener.onTakePhoto();
                }
            }

            // 第4字节的值为0x73代表录像
            if (udpData[3] == (FLAG_RECORD) && nowTime - firstRecordTagTime > INTERVAL_TIME) {
                firstRecordTagTime = nowTime;
                if (parseResultListener != null) {
                    parseResultListener.onRecord();
                }
            }

            // A datagram shorter than 4 bytes already throws at the header reads above, and that
            // is only logged.
            frameBuffer.writeBytes(udpData, 4, udpData.length - 4);

            // For example, with byte 2 = 3, the third packet of one id with the last flag set
            // completes the frame. If one packet was lost, the count is 2 and no frame is sent.
            if (isFinish && udpData[2] == pkgNum && parseResultListener != null) {
                byte[] jpegBytes = getWroteBytes();
                parseResultListener.onJpegData(jpegBytes, (short) 0);
            }

        } catch (Exception e) {
            DDLog.e("解析出错：" + e.getMessage());
        }
    }


    /**
     * Copies from index 0 up to writerIndex, whatever readerIndex is, and returns null when
     * nothing has been written.
     */
    private byte[] getWroteBytes() {
        if (frameBuffer.writerIndex() <= 0) {
            return null;
        }
        byte[] dst = new byte[frameBuffer.writerIndex()];
        frameBuffer.getBytes(0, dst);
        return dst;
    }


    public synchronized void release() {
        frameId = 0;
        frameBuffer.clear();
    }

    public void setParseResultListener(onParseResultListener jpegParseResultListener) {
        this.parseResultListener = jpegParseResultListener;
    }


    public interface onParseResultListener {
        void onJpegData(byte[] jpegBytes, short frameLength);

        void onLowPower();  //低电

        void onNormal();  //正常电量

        void onTakePhoto();  //拍照

        void onRecord();  //录像
    }
}
