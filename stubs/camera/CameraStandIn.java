// A plain stand-in for the BK Wi-Fi camera (a device), not the device's firmware.
// Streams JPEG files over UDP 11327 and sends key commands over TCP 11337.
// Run: java stubs/camera/CameraStandIn.java frame1.jpg frame2.jpg ...
// Stdin lines: photo | record (tag the next frame), 1 | 2 | 3 (send a command).
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraStandIn {
    static volatile SocketAddress target;
    static volatile Socket app;
    static final AtomicInteger tag = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        if (args.length == 0) { System.out.println("usage: CameraStandIn frame.jpg ..."); return; }
        byte[][] frames = new byte[args.length][];
        for (int i = 0; i < args.length; i++) frames[i] = Files.readAllBytes(Path.of(args[i]));
        InetAddress ip = InetAddress.getByName(System.getProperty("ip.bk", "127.0.44.1"));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 11327));
        ServerSocket tcp = new ServerSocket(11337, 50, ip);
        System.out.println("listening on " + ip.getHostAddress() + " udp 11327 tcp 11337");
        Thread stream = new Thread(() -> stream(udp, frames));
        new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    SocketAddress from = p.getSocketAddress();
                    System.out.println("datagram received from " + from);
                    if (!from.equals(target)) System.out.println("streaming " + frames.length + " files to " + from);
                    target = from;
                    if (!stream.isAlive()) stream.start();
                } catch (IOException e) { System.out.println("udp: " + e); }
            }
        }).start();
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = tcp.accept();
                    System.out.println("TCP accepted from " + s.getRemoteSocketAddress());
                    app = s;
                    Thread r = new Thread(() -> {
                        try (InputStream in = s.getInputStream()) { while (in.read() >= 0) {} } catch (IOException e) {}
                    });
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) { System.out.println("tcp: " + e); }
            }
        }).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("photo") || line.equals("record")) {
                tag.set(line.equals("photo") ? 0x71 : 0x73);
                System.out.println("tag " + line + " set for the next frame");
            } else if (line.matches("[123]")) {
                Socket s = app;
                if (s == null) { System.out.println("no app is connected"); continue; }
                try {
                    s.getOutputStream().write(new byte[] {(byte) (line.charAt(0) - '0'), 0});
                    System.out.println("command " + line + " sent to " + s.getRemoteSocketAddress());
                } catch (IOException e) { System.out.println("send failed: " + e); }
            }
        }
    }

    static void stream(DatagramSocket udp, byte[][] frames) {
        int id = 0;
        while (true) {
            for (byte[] f : frames) {
                int t = tag.getAndSet(0);
                id = (id + 1) & 0xff;
                for (int off = 0, n = 1; off < f.length; off += 1400, n++) {
                    int len = Math.min(1400, f.length - off);
                    byte[] p = new byte[4 + len];
                    p[0] = (byte) id;
                    p[1] = (byte) (off + len == f.length ? 1 : 0);
                    p[2] = (byte) n;
                    p[3] = (byte) t;
                    System.arraycopy(f, off, p, 4, len);
                    try { udp.send(new DatagramPacket(p, p.length, target)); } catch (IOException e) { System.out.println("udp send: " + e); }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }
    }
}
