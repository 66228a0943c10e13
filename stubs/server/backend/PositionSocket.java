/* Backend stand-in: the TCP listener for the app's position messages (~…# frames such as GPSDU and KEEPR). */
package backend;

import backend.State.User;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PositionSocket {
    private final State st;
    private final boolean print;
    private final ServerSocket server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean running = true;

    PositionSocket(State st, int port, boolean print) throws IOException {
        this.st = st;
        this.print = print;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "position-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> read(s), "position-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("position socket: " + e);
                }
            }
        }
    }

    /** Reads frames from '~' to '#' until the peer closes; bytes outside a frame are dropped. */
    private void read(Socket s) {
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b == '~') {
                    frame = new ByteArrayOutputStream();
                    frame.write(b);
                } else if (frame != null) {
                    frame.write(b);
                    if (b == '#') {
                        handle(frame.toString(StandardCharsets.UTF_8));
                        frame = null;
                    }
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            open.remove(s);
        }
    }

    /** Keeps the message; a GPSDU message of a driver's phone moves that driver. */
    private void handle(String msg) {
        synchronized (st) {
            messages.add(msg);
            String[] f = msg.substring(1, msg.length() - 1).split("\\|");
            if (f.length >= 5 && f[0].contains("GPSDU")) {
                User d = st.byPhone(f[1].trim(), true);
                if (d != null) {
                    try {
                        double lng = Double.parseDouble(f[3].trim());
                        double lat = Double.parseDouble(f[4].trim());
                        d.lat = lat;
                        d.lng = lng;
                        int a = msg.indexOf("addr_str:");
                        int r = msg.indexOf(",radius:", Math.max(a, 0));
                        if (a >= 0 && r > a) {
                            String addr = msg.substring(a + 9, r).trim();
                            if (!addr.isEmpty() && !"null".equals(addr)) {
                                d.address = addr;
                            }
                        }
                    } catch (NumberFormatException ignored) {
                        // a malformed position is kept as a message only
                    }
                }
            }
        }
        if (print) {
            System.out.println("position " + msg);
        }
    }
}
