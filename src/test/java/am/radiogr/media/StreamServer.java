/*
 * Test HTTP server the media tests point station streams at. The constructor binds a free loopback
 * port and starts a daemon thread that accepts connections, handing each to its own thread running
 * serve. serve reads the request line and headers, then answers with a redirect, a 403, or the MP3
 * body with optional ICY metadata. title and frames are volatile so a test thread can change them
 * while serving threads read them; close stops accepting, and the acceptor then leaves its loop on
 * the IOException that accept throws.
 */
package am.radiogr.media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A radio station on 127.0.0.1: /live serves an MP3 stream of silent 128 kbit/s frames (as many as
 * frames says), with ICY metadata carrying the current title when the client asks for it; /moved
 * redirects to /forbidden, which (like any other path) answers 403.
 */
public class StreamServer implements AutoCloseable {
    /**
     * One ICY metadata block is inserted after every 8192 audio bytes, counted across frame
     * boundaries.
     */
    private static final int META_INTERVAL = 8192;
    private final ServerSocket server;
    public volatile String title = "First Song";
    public volatile int frames = 20000;

    public StreamServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; the socket listens on
        // loopback only with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // Daemon, so the accept loop never keeps the test JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve(Socket socket) {
        try (Socket client = socket; OutputStream out = new java.io.BufferedOutputStream(client.getOutputStream())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // A request line such as "GET /live HTTP/1.1" gives the path as its second word; an
            // empty or one-word request throws here and the catch below drops the connection.
            String path = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // The header must match exactly apart from case; any other spelling leaves
                // metadata off.
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            if (path.equals("/moved")) {
                // The Location is relative, so the client resolves it against this server and then
                // gets the 403 below.
                out.write("HTTP/1.0 302 Found\r\nLocation: /forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!path.equals("/live")) {
                out.write("HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // 417 bytes per frame: four header bytes, then zeros.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            int sinceMeta = 0;
            // frames is read at each check, so a test can shorten the stream while it is being
            // sent; at the default 20000 frames the body is 8,340,000 audio bytes.
            for (int sent = 0; sent < frames; sent++) {
                for (byte b : frame) {
                    out.write(b);
                    // The metadata block goes after audio bytes 8192, 16384 and so on, even in the
                    // middle of a frame.
                    if (icy && ++sinceMeta == META_INTERVAL) {
                        byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        // The length byte counts 16-byte blocks, rounded up: "StreamTitle='First
                        // Song';" is 25 bytes, giving 2 blocks, so 7 zero bytes of padding follow
                        // it.
                        int blocks = (meta.length + 15) / 16;
                        out.write(blocks);
                        out.write(meta);
                        out.write(new byte[blocks * 16 - meta.length]);
                        sinceMeta = 0;
                    }
                }
            }
        } catch (IOException | RuntimeException closed) {
            // the player went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
