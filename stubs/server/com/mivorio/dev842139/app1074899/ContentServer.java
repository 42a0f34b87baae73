/*
 * Stand-in for the radio and podcast hosts the app's track lists name (not part of the app).
 * Serves over loopback: sample audio files (generated tones), a live stream that counts its
 * listeners, the SHOUTcast-style status page /7.html computed from its own state, and a remote
 * M3U list of the sample files. Start it with: java <this file> PORT
 */
package com.mivorio.dev842139.app1074899;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ContentServer {
    static final int DEFAULT_PORT = 18642;
    static final String[] FILES = {"tone440.wav", "tone660.wav", "tone880.wav"};
    static final String[] SONGS = {"Morning Tone", "Noon Tone", "Evening Tone"};
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 128;

    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean streaming = true;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Content server on http://localhost:" + port + "/");
    }

    static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    private static ContentServer shared;

    /**
     * For tests: the one server on the port the track lists name, started on first use. Null
     * where another class loader's server already holds the port.
     */
    static synchronized ContentServer shared() throws IOException {
        if (shared == null) {
            try {
                shared = start(DEFAULT_PORT);
            } catch (java.net.BindException e) {
                return null;
            }
        }
        return shared;
    }

    private ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        streaming = false;
        server.stop(0);
    }

    synchronized int getCurrentListeners() {
        return currentListeners;
    }

    /** The song on air: the stream plays the sample songs in turn, ten seconds each. */
    String currentSong() {
        return SONGS[(int) ((System.currentTimeMillis() - started) / 10000 % SONGS.length)];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    status = currentListeners + "," + (streaming ? 1 : 0) + "," + peakListeners + ","
                            + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + currentSong();
                }
                send(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
            } else if (path.equals("/list.m3u")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (int i = 0; i < FILES.length; i++) {
                    m3u.append("#EXTINF:1,").append(SONGS[i]).append('\n').append(base).append("files/").append(FILES[i]).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", m3u.toString());
            } else if (path.startsWith("/files/") && indexOf(path.substring(7)) >= 0) {
                byte[] wav = tone(440 + 220 * indexOf(path.substring(7)), 1);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, wav.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(wav);
                }
            } else if (path.equals("/")) {
                send(exchange, 200, "text/html", "<html><body>Content server</body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static int indexOf(String file) {
        for (int i = 0; i < FILES.length; i++) {
            if (FILES[i].equals(file)) return i;
        }
        return -1;
    }

    /** Sends audio for as long as the listener stays connected, counting it meanwhile. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // A zero length makes HttpServer send a plain HTTP 200 with a chunked body. A
            // SHOUTcast v1 server answers with an ICY status line and one continuous stream,
            // whereas this one repeats a whole WAV file, header included, every second.
            exchange.sendResponseHeaders(200, 0);
            byte[] chunk = tone(440, 1);
            OutputStream out = exchange.getResponseBody();
            while (streaming) {
                out.write(chunk);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A mono 8 kHz 8-bit WAV sine tone. */
    static byte[] tone(int frequency, int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + samples);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16);
        writeShort(wav, 1);
        writeShort(wav, 1);
        writeInt(wav, rate);
        writeInt(wav, rate);
        writeShort(wav, 1);
        writeShort(wav, 8);
        writeAscii(wav, "data");
        writeInt(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xffff);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
