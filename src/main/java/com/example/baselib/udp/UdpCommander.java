/*
 * connect starts the UDP link through UdpClient. Its listener sends the start command once
 * connected, passes connect and disconnect on to this class's OnConnectListener, and hands each
 * datagram to UdpReceiveParser. The TCP command link is started in the same call, without waiting
 * for UDP.
 */
package com.example.baselib.udp;

import com.example.baselib.tcp.TcpClient;
import com.example.baselib.utils.DDLog;

/**
 * Opens the BK camera's links: the UDP stream, whose datagrams go to UdpReceiveParser, and the TCP
 * command link.
 */
public class UdpCommander {
    private volatile static UdpCommander instance;
    /**
     * Sent once the UDP link is up; the camera streams to whoever sent it a datagram.
     */
    private static final byte[] CMD_START_STREAM = {0x01};
    private OnConnectListener connectListener;

    private UdpCommander() {
    }

    public static UdpCommander getInstance() {
        if (instance == null) {
            synchronized (UdpCommander.class) {
                if (instance == null) {
                    instance = new UdpCommander();
                }
            }
        }
        return instance;
    }

    public interface OnConnectListener {
        void onConnect();

        void onDisconnect();
    }

    public void setConnectListener(OnConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void connect() {
        UdpClient.getInstance().connect(new UdpClient.OnUdpSocketListener() {
            @Override
            public void onConnected() {
                // The command goes out before the listener hears of the connection.
                UdpClient.getInstance().sendData(CMD_START_STREAM);
                if (connectListener != null) connectListener.onConnect();
            }

            @Override
            public void onDisconnected() {
                if (connectListener != null) connectListener.onDisconnect();
            }

            @Override
            public void onReceivedData(byte[] data) {
                UdpReceiveParser.getInstance().parse(data);
            }

            @Override
            public void onSendData(byte[] data) {
                DDLog.i("udp sent " + data.length + " bytes");
            }
        });
        // Runs on TcpClient's own worker, independent of the UDP result, and returns at once if a
        // TCP link is already live.
        TcpClient.getInstance().connect();
    }

    /**
     * Releases only the UDP side and the parser; the TCP link ends through TcpClient.close.
     */
    public void disconnect() {
        UdpClient.getInstance().disConnect();
        UdpReceiveParser.getInstance().release();
    }
}
