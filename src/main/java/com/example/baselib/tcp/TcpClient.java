/*
 * connect starts a worker that opens one socket to GlobalState.IP_BK on the command port. The
 * worker then blocks, reading and passing each chunk to the listener until the stream ends or
 * fails, and after that it closes the socket and reports the disconnect. The socket field is the
 * shared state: it is claimed under lock before connecting and cleared only when that same socket
 * is closed, so an older link can't clear a newer one.
 */
package com.example.baselib.tcp;

import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton TCP command link to the BK camera. Connecting and reading run on a worker thread, so
 * listener callbacks arrive there.
 */
public class TcpClient {
    private volatile static TcpClient instance;
    /**
     * Guards socket. Java monitors are reentrant, so close() may call close(Socket) while holding
     * it.
     */
    private final byte[] lock = new byte[1];
    private Socket socket;
    private OnCustomSocketListener socketListener;
    /**
     * Cached pool: each connect gets a thread that lives as long as its link.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private TcpClient() {
    }

    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                }
            }
        }
        return instance;
    }

    public interface OnCustomSocketListener {
        void onConnected();

        void onDisconnected();

        void onReceivedData(byte[] data, int length);
    }

    public void setSocketListener(OnCustomSocketListener socketListener) {
        this.socketListener = socketListener;
    }

    /**
     * Does nothing while connected.
     */
    public void connect() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Socket s;
                synchronized (lock) {
                    if (socket != null) return;
                    s = new Socket();
                    // Claimed before connecting, so a connect call racing this one sees a socket
                    // and returns.
                    socket = s;
                }
                try {
                    DDLog.w("tcp connect:" + GlobalState.IP_BK + ":" + GlobalState.PORT_BK_CMD);
                    // Gives up after 3000 ms; that failure lands in the catch below and ends as a
                    // disconnect.
                    s.connect(new InetSocketAddress(GlobalState.IP_BK, GlobalState.PORT_BK_CMD), 3000);
                    if (socketListener != null) socketListener.onConnected();
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        // The buffer is reused on every read, so the listener gets its own copy of
                        // the first length bytes.
                        if (socketListener != null) socketListener.onReceivedData(Arrays.copyOf(buffer, length), length);
                    }
                } catch (IOException e) {
                    DDLog.e("tcp出错:" + e.getMessage());
                }
                // End of stream or an error: the link is closed.
                close(s);
                if (socketListener != null) socketListener.onDisconnected();
            }
        });
    }

    /**
     * Closing the socket makes the worker's blocked read throw, so the worker still reports
     * onDisconnected.
     */
    public void close() {
        synchronized (lock) {
            close(socket);
        }
    }

    private void close(Socket s) {
        synchronized (lock) {
            if (s == null) return;
            // Clears the field only if it still holds this socket, so a newer link stays recorded.
            if (socket == s) socket = null;
            try {
                s.close();
            } catch (IOException e) {
                DDLog.e("tcp关闭出错:" + e.getMessage());
            }
        }
    }
}
