/*
 * Drives AudioCacheService through its intents against a local HTTP server, then checks the cache
 * items, stored files, foreground notification and local broadcasts that result. setUp seeds the
 * body, starts the server on a free port and registers one receiver that records every cache
 * broadcast in heard. Requests go out through send, and ServiceHost.deliver or pump moves the
 * service on. The slow path uses the two latches to hold a download half done so it can be
 * cancelled mid-transfer. The last test calls AudioCacheMap's least-recently-used eviction
 * directly, without the service.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.obrevik.kumpulanlagufilmindia.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by the service's action, extra and broadcast names, e.g. P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.obrevik.kumpulanlagufilmindia.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they arrive, each cut to the text after its last dot, so
     * "...AudioCache.broadcast.DOWNLOADED" is kept as "DOWNLOADED".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Served for every /a/ path; setUp fills it from Random(7), so each run compares against the
     * same bytes.
     */
    private final byte[] body = new byte[5000];
    /**
     * stalled opens once the slow handler has sent its first 1000 bytes; release lets it send the
     * other 4000, or it goes on by itself after 10 seconds.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost.install();
        new Random(7).nextBytes(body);
        // "/a/..." serves the body ("slow" stalls after 1000 bytes until released); "/html/..." is
        // a web page; anything else is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // A path containing "slow" sends only 1000 of the 5000 bytes at first; any other /a/
            // path sends all 5000 at once.
            int head = exchange.getRequestURI().getPath().contains("slow") ? 1000 : body.length;
            out.write(body, 0, head);
            out.flush();
            if (head < body.length) {
                stalled.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, head, body.length - head);
            }
            exchange.close();
        });
        server.createContext("/html/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A 200 answer typed text/html, which the failure test expects to end in ERROR.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if all of its categories are in the filter, so this
        // admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = ServiceHost.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting on release, so its thread is not left blocked until
        // the 10-second timeout.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra." + extra, value));
    }

    private String download(String path) {
        send("DOWNLOAD", "FROM_URI", base + path);
        ServiceHost.pump();
        return base + path;
    }

    @Test
    public void downloadStoresTheFileInTheCacheFolder() throws Exception {
        String url = base + "/a/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        ServiceHost.deliver();
        // Checked between deliver and pump: the download runs with the service in the foreground
        // on the audio_cache channel, and pump ends that.
        assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
        ServiceHost.pump();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        CacheItem item = service.getCacheItem(url);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.stored);
        assertEquals(new File(service.getCachePath(), "song.mp3").getPath(), item.filePath);
        assertArrayEquals(body, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), heard);

        // asked again: it is there already, and nothing stays in the foreground
        send("DOWNLOAD", "FROM_URI", url);
        ServiceHost.pump();
        assertNull(shadowOf(service).getLastForegroundNotification());

        // another url with the same file name gets a numbered file
        download("/a/b/song.mp3");
        // /a/b/song.mp3 has the same last segment as the stored song.mp3, so its file gets a -1
        // before the extension.
        assertEquals("song-1.mp3", service.getItemName(base + "/a/b/song.mp3"));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameItems() {
        String url = "http://host/x.mp3";
        service.setItemState(url, PAUSED);
        service.setItemSize(url, 42);
        send("SAVE_CACHE", "FILENAME", "test.map");
        ServiceHost.pump();
        assertTrue(app.getFileStreamPath("test.map").isFile());
        assertNotNull(shadowOf(ServiceHost.service(AudioCacheSaver.class)).getLastForegroundNotification());
        AudioCacheMap live = AudioCacheService.getCacheMap("test.map");

        send("LOAD_CACHE", "FILENAME", "test.map");
        ServiceHost.pump();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test.map");
        // Loading puts a new map under the file name in place of the live one, yet it keeps the
        // state and size.
        assertNotSame(live, loaded);
        assertEquals(PAUSED, loaded.getState(url));
        assertEquals(42, loaded.getItem(url).size);

        send("LOAD_CACHE", "FILENAME", "missing.map");
        ServiceHost.pump();
        assertEquals(Arrays.asList("SAVED", "ERROR"), heard);
    }

    @Test
    public void theFirstFileKeepsTheItemsGatheredBeforeIt() {
        String url = "http://host/early.mp3";
        service.setItemState(url, PAUSED);
        // The map file is named only after PAUSED was set, and the item must carry over into it.
        service.setCurrentFile("first.map");
        ServiceHost.pump();
        assertEquals(PAUSED, service.getCacheItem(url).state);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String url = download("/a/del.mp3");
        String path = service.getItemPath(url);
        send("DELETE", "FROM_URI", url);
        ServiceHost.pump();
        assertFalse(new File(path).exists());
        // Deleting removes the file and puts the item back to READY, not stored.
        assertEquals(READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).stored);

        // once deleted, or never cached: nothing to do
        send("DELETE", "FROM_URI", url);
        send("DELETE", "FROM_URI", base + "/a/other.mp3");
        ServiceHost.pump();
        // Neither the repeat delete nor the never-cached URL broadcasts anything: one DELETED
        // follows the DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), heard);
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
        String missing = download("/missing.mp3");
        // A 404 and a text/html answer both end as ERROR, with one broadcast each.
        String page = download("/html/page.mp3");
        assertEquals(ERROR, service.getCacheItem(missing).state);
        assertEquals(ERROR, service.getCacheItem(page).state);
        assertEquals(Arrays.asList("ERROR", "ERROR"), heard);

        String slow = base + "/a/slow.mp3";
        send("DOWNLOAD", "FROM_URI", slow);
        ServiceHost.deliver();
        // Waits until the handler has sent 1000 bytes, so the cancel lands mid-transfer.
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        ServiceHost.deliver();
        // Release comes only after the cancel is delivered. The cancelled download must still
        // leave the cache folder empty and the service out of the foreground.
        release.countDown();
        ServiceHost.pump();
        assertEquals(CANCELLED, service.getCacheItem(slow).state);
        assertArrayEquals(new String[0], new File(service.getCachePath()).list());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionDeletesTheStoredFileOfTheLeastRecentlyUsedItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removal's key and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(app.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        map.setPath("old", file.getPath());
        map.setSaved("old", true);
        map.setState("plain", QUEUED);
        // Reading old marks it as most recently used, so plain becomes the eldest.
        map.getState("old");
        map.setState("new", QUEUED);
        // Adding new makes three items. plain, least recently used and never saved, is dropped
        // without a listener call.
        assertFalse(map.hasItem("plain"));
        assertTrue(deleted.isEmpty());
        map.setState("newer", QUEUED);
        // newer pushes out old, which is now the eldest. Because old was saved, its file is
        // deleted and the listener hears "old true".
        assertFalse(map.hasItem("old"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("old true"), deleted);
    }

}
