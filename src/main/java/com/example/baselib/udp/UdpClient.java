/*
 * Keeps one UDP socket, shared as a singleton, connected to GlobalState.IP_BK on PORT_BK_STREAM,
 * and runs all socket work as tasks on a cached thread pool. connect opens the socket while
 * holding the lock; on success it starts a read loop that copies each datagram and passes it to
 * the listener's onReceivedData. sendData and disConnect are also queued on the pool. isConnected
 * and udpSocket are shared by these tasks: sendData does nothing until a connect has set
 * isConnected, and disConnect clears it and closes the socket, which ends the read loop.
 */
package com.example.baselib.udp;

import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.DDLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpClient {
    private volatile static UdpClient instance;
    private boolean isConnected = false;

    /**
     * One receive buffer is reused for every datagram, and 65535 is large enough for any UDP
     * payload, so each packet must be copied out before the next receive overwrites it.
     */
    private byte[] readBytes = new byte[65535]; //静态定义数组大小
    /**
     * Held by the connect and disconnect tasks so that opening and closing the socket never
     * overlap.
     */
    private final byte[] lock = new byte[1];
    private DatagramSocket udpSocket;
    private DatagramPacket sendPacket, receivePacket;
    private InetAddress ipAddress = null;

    private OnUdpSocketListener socketListener;
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private UdpClient() {
    }

    /**
     * Uses double-checked locking: the volatile field lets later callers skip the synchronized
     * block once the instance exists.
     */
    public static UdpClient getInstance() {
        if (instance == null) {
            synchronized (UdpClient.class) {
                if (instance == null) {
                    instance = new UdpClient();
                    return instance;
                }

            }
        }
        return instance;
    }

    public void connect(OnUdpSocketListener _socketListener) {
        // The listener is replaced even when the task below finds a connection already open and
        // returns.
        socketListener = _socketListener;

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (isConnected) {
                            return;
                        }

                        DDLog.w("connect:   " + GlobalState.IP_BK + ":" + GlobalState.PORT_BK_STREAM);
                        ipAddress = InetAddress.getByName(GlobalState.IP_BK);
                        // A null address creates an unbound socket; the connect call below binds
                        // it to a local port and limits it to the remote address.
                        udpSocket = new DatagramSocket(null);
                        udpSocket.connect(ipAddress, GlobalState.PORT_BK_STREAM);

                        // Connecting UDP sends no packet, so this only shows that the socket
                        // accepted the remote address, not that the device answers.
                        isConnected = udpSocket.isConnected();
                        if (isConnected) {
                            socketListener.onConnected();
                            DDLog.w("udp连接成功");

                            startRead();
                        } else {
                            udpSocket.close();
                            socketListener.onDisconnected();
                            DDLog.w("udp连接失败");

                        }

                    }
                } catch (Exception e) {
                    // Reached, for example, when the host name does not resolve or the socket
                    // cannot be created; any half-opened socket is closed and the listener is told
                    // the link is down.
                    isConnected = false;
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                    socketListener.onDisconnected();
                }
            }
        });
    }

    private void startRead() {

        threadPool.execute(new Runnable() {
            @Override
            public void run() {

                // Exceptions are logged and the loop goes on; clearing isConnected or a new
                // connect's socket ends it.
                final DatagramSocket socket = udpSocket;
                // The captured socket ends this loop once connect puts a different socket in
                // udpSocket, so an old loop never reads from the new socket.
                while (isConnected && socket == udpSocket) {
                    try {

                        receivePacket = new DatagramPacket(readBytes, readBytes.length);
                        // Blocks until a datagram comes in; closing the socket makes this throw,
                        // the exception is logged, and the loop condition then fails.
                        socket.receive(receivePacket);
                        if (receivePacket.getData() == null) {
                            DDLog.w("没有udp数据");
                            continue;
                        }

                        int readLength = receivePacket.getLength();
                        // For example, a 1400-byte datagram yields a 1400-byte array, apart from
                        // the shared 65535-byte buffer.
                        byte[] readData = Arrays.copyOf(readBytes, readLength);

                        socketListener.onReceivedData(readData);

                        Thread.sleep(1);
                    } catch (Exception e) {
                        DDLog.e("接收udp数据失败:" + e.getMessage());
                    }
                }
            }
        });
    }

    public void sendData(byte[] data) {
        if (!isConnected) {
            return;
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each send builds its own packet aimed at the resolved address; data is sent
                    // as given, with no copy.
                    sendPacket = new DatagramPacket(data, data.length, ipAddress, GlobalState.PORT_BK_STREAM);
                    udpSocket.send(sendPacket);
                    if(socketListener!=null)socketListener.onSendData(data);
                } catch (Exception e) {
                    DDLog.e("发送udp数据失败:" + e.getMessage());
                }
            }
        });
    }

    public void disConnect() {

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Cleared before the close, so the read loop stops at its next check and does
                    // not keep logging receive errors on the closed socket.
                    isConnected = false;
                    if (udpSocket != null) {
                        udpSocket.close();
                        udpSocket = null;
                    }
                    socketListener.onDisconnected();
                }
            }
        });
    }


    public interface OnUdpSocketListener {
        void onConnected();

        void onDisconnected();

        void onReceivedData(byte[] data);

        void onSendData(byte[] data);

    }

    public void setSocketListener(OnUdpSocketListener socketListener) {
        this.socketListener = socketListener;
    }
}
