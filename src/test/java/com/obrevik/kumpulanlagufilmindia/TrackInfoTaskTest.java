/*
 * Runs ShoutcastInfoTask and FileInfoTask as the screens do and checks the TrackMetadata each
 * hands its listener. The cases are the fields read from a live SHOUTcast server's status page, a
 * file's title tag, and the shared empty value. That empty value comes back for a server that
 * refuses connections, for a malformed status page and for a file the retriever rejects.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import shoutcast.ShoutcastServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Before
    public void setUp() {
        // Routes AsyncTask work to a thread pool whose tasks pump waits for.
        ServiceHost.install();
    }

    /**
     * Runs the task to its end, as the screens execute it, and returns what its listener got, once.
     */
    @SafeVarargs
    private static <S> TrackMetadata run(List<TrackMetadata> got, TrackInfoTask<S> task, S... sources) {
        // pump returns only when no task is busy and the main looper is idle, so the listener has
        // been called by then.
        task.execute(sources);
        ServiceHost.pump();
        assertEquals(1, got.size());
        // Removing the result leaves the shared list empty, so the next run on the same list can
        // again expect exactly one.
        return got.remove(0);
    }

    private static TrackMetadata streamInfo(String url) {
        List<TrackMetadata> got = new ArrayList<>();
        return run(got, new ShoutcastInfoTask(got::add), url);
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() throws Exception {
        // Port 0 lets the system pick a free port; getPort reports the one bound.
        ShoutcastServer server = new ShoutcastServer(0);
        server.start();
        server.setSongTitle("Artist, Song, Live");
        String url = "http://127.0.0.1:" + server.getPort() + "/stream";
        // The open stream is one connected listener, which is why the counts below read 1; it
        // stays open until the checks end.
        try (InputStream listener = new URL(url).openStream()) {
            TrackMetadata info = streamInfo(url);
            assertEquals(1, info.serverStatus);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
            // A title containing commas must come back whole.
            assertEquals("Artist, Song, Live", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downServerOrMalformedPageGivesTheEmptyMetadata() throws Exception {
        int closedPort;
        // Binding then closing leaves a port with nothing listening, so the task's connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // assertSame requires the one shared empty instance, not an equal copy.
        assertSame(TrackMetadata.empty(), streamInfo("http://127.0.0.1:" + closedPort + "/"));

        // Holds the body to serve; the handler reads it on the server's thread, and each case
        // swaps it.
        AtomicReference<String> page = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so the task's status request must land here for the bad bodies
        // to be tested.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The cases are too few fields (3 of 7), a non-number in a numeric field, and seven
            // fields without the html and body wrapper.
            for (String bad : new String[]{"<html><body>1,1,2</body></html>",
                    "<html><body>1,on,2,32,1,128,Song</body></html>", "1,1,2,32,1,128,Song"}) {
                page.set(bad);
                // Passing bad as the message names the page that failed.
                assertSame(bad, TrackMetadata.empty(), streamInfo(url));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileInfoReadsTheTitleTagAndAMissingFileGivesTheEmptyMetadata() {
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        // As on a device, the retriever rejects a path that does not exist
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/missing.mp3"),
                new IllegalArgumentException("/music/missing.mp3 does not exist"));
        List<TrackMetadata> got = new ArrayList<>();

        // The cast picks which FileInfoTask constructor receives the method reference.
        TrackMetadata tagged = run(got, new FileInfoTask((TrackInfoTask.Listener) got::add), "/music/tagged.mp3");
        assertEquals("Tagged Title", tagged.getSongTitle());
        // Metadata from a file leaves the server status at 0.
        assertEquals(0, tagged.serverStatus);
        // The retriever throws for this path, and the task answers with the shared empty value.
        assertSame(TrackMetadata.empty(), run(got, new FileInfoTask((TrackInfoTask.Listener) got::add), "/music/missing.mp3"));
    }
}
