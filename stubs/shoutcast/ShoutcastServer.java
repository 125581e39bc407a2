package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for a SHOUTcast server, used by the app's stream track, its track info and tests.
 * It serves an endless WAV tone at "/" and "/stream", the SHOUTcast v1 status line at "/7.html"
 * and an M3U playlist of its stream at "/playlist.m3u". It listens on this machine only.
 */
public class ShoutcastServer {

    private static final int SAMPLE_RATE = 8000;
    private static final int BITS = 16;
    private static final int BYTE_RATE = SAMPLE_RATE * BITS / 8;
    private static final int TONE_HZ = 440;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    // One second of the tone: a whole number of cycles, so it repeats without a click
    private final byte[] tone = new byte[BYTE_RATE];
    private int listeners;
    private int peakListeners;
    private volatile String songTitle = "Stand-in tone";

    public ShoutcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each listener holds a thread for as long as it stays connected
        server.setExecutor(executor);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/playlist.m3u", this::playlist);
        ByteBuffer samples = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE)));
        }
    }

    public static void main(String[] args) throws Exception {
        ShoutcastServer server = new ShoutcastServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        server.start();
        System.out.println("Streaming on http://127.0.0.1:" + server.getPort() + "/stream");
        // Runs until the process is killed
        Thread.currentThread().join();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/") && !path.equals("/stream")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            while (true) {
                out.write(tone);
                out.flush();
                // Sent at the pace it plays, as a live stream is
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // The client went away or the server stopped: it no longer counts as a listener
            exchange.close();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = String.format(Locale.US, "%d,1,%d,%d,%d,%d,%s", listeners, peakListeners, MAX_LISTENERS,
                    listenerAddresses.size(), bitrate(), songTitle);
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void playlist(HttpExchange exchange) throws IOException {
        // The Host header is this server's host and port as the client reached it
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream";
        send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + songTitle + "\n" + url + "\n");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The stream's bitrate in kbit/s, from the WAV format it sends.
     */
    private static int bitrate() {
        return BYTE_RATE * 8 / 1000;
    }

    /**
     * A mono 16-bit PCM header whose data size is the largest a WAV file can give.
     */
    private static byte[] wavHeader() {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTE_RATE);
        header.putShort((short) (BITS / 8)).putShort((short) BITS);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF - 36);
        return header.array();
    }
}
