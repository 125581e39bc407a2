/*
 * Cancels are recorded on the main thread as they arrive, while downloads run on IntentService's
 * single worker thread in arrival order. onStartCommand stamps a url in cancelTimes, and download
 * checks that stamp before connecting and again after each buffer read. Every broadcast is built
 * by result, which copies the request's url, path and autoplay extras so a receiver can match an
 * outcome to its request. download reads FROM_URI, TO_PATH and TIMESTAMP; ACCEPT_HEADER, OVERWRITE
 * and UNACCEPTABLE_MIME_TYPES are optional.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR as local broadcasts. The body goes to a ".part" file that
 * becomes TO_PATH only when it is complete, so a cancelled or failed download leaves nothing at
 * TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key, in requests and in result broadcasts alike, e.g. the url travels
     * under EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.obrevik.kumpulanlagufilmindia.extra.";
    /**
     * Each result action is this prefix plus an outcome, e.g. BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.obrevik.kumpulanlagufilmindia.FileDownloader.action.CANCEL";

    /**
     * Milliseconds between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Time of the latest CANCEL per url. It cancels every download of that url whose TIMESTAMP is
     * not later, whether running or still queued. Written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, then used from the worker thread by download.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL takes effect here at once, on the main thread; its queued intent is then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it covers every request of
            // that url stamped up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Every intent is passed on, so the service keeps count of its starts and can stop itself
        // once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private void download(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        // A missing TIMESTAMP reads as 0, so any recorded cancel of this url cancels the request.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        // Checked before connecting, so a request cancelled while still queued opens no
        // connection.
        if (isCancelled(url, timestamp)) {
            broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            return;
        }

        // Without OVERWRITE an existing file is kept and counts as downloaded.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
            return;
        }

        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads; a timeout throws an IOException, which the
            // catch below reports.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps the first digit: 206 / 100 is 2 and passes, 304 / 100 is 3
            // and is reported as an error.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }

            // Sent only after both the status and the content type have passed.
            broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));

            // getContentLengthLong gives -1 when the length is unknown; max turns that into 0, so
            // TOTAL_BYTES 0 means unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long received = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            // Both streams are closed before the rename or delete below, and also when an
            // IOException leaves the loop.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so a cancel stops the download within one
                // more buffer of at most 8192 bytes.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // Since lastProgress starts at 0, the first chunk always reports; e.g. chunks
                    // at 1000, 1200, 1400 and 1600 ms report at 1000 and 1600.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                    cancelled = isCancelled(url, timestamp);
                }
            }

            if (cancelled) {
                part.delete();
                broadcastManager.sendBroadcast(result(request, "CANCELLED"));
            } else if (part.renameTo(target)) {
                broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
            } else {
                part.delete();
                broadcastError(request, "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // Any failure to connect, read or write discards the partial body and reports the
            // exception's text.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel stamped 1000 stops requests stamped 1000 or 900 but not one stamped 1100, so a
        // download requested after the cancel still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Compares the media type alone, so "text/html; charset=utf-8" matches "text/html".
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        // With no content type or no list, nothing is rejected.
        if (contentType != null && unacceptable != null) {
            String mediaType = contentType.split(";")[0].trim();
            for (String type : unacceptable) {
                if (type.equalsIgnoreCase(mediaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A broadcast of the outcome, carrying the request's url, path, cache file and autoplay extras.
     */
    private static Intent result(Intent request, String outcome) {
        Intent intent = new Intent(BROADCAST + outcome);
        // Under Android's intent matching, a receiver's IntentFilter must list CATEGORY_DEFAULT to
        // receive these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT is
        // copied as null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

}
