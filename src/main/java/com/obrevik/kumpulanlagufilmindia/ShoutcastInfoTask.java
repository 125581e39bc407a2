package com.obrevik.kumpulanlagufilmindia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, "/7.html" on the stream's host and port. A
 * server that is down or a page that is not a status line gives TrackMetadata.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    // The waiting dialog stays up until the server answers
    private static final int TIMEOUT_MS = 15000;

    /**
     * The listener of the screens that remember a URL that gave a bad page: onError names the URL
     * and the failure (NOT_A_STATUS_PAGE, UNREACHABLE or HTTP_ERROR), then onSuccess hands the
     * fallback, TrackMetadata.empty().
     */
    interface DownloadListener {
        void onSuccess(TrackMetadata metadata);

        void onError(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int HTTP_ERROR = -3;

    private final DownloadListener downloadListener;
    private String url;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
        downloadListener = null;
    }

    ShoutcastInfoTask(DownloadListener listener) {
        super(null);
        downloadListener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metaData) {
        if (downloadListener == null) {
            super.onPostExecute(metaData);
            return;
        }
        if (errorCode != 0) {
            downloadListener.onError(url, errorCode);
        }
        downloadListener.onSuccess(metaData);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast v1 answers /7.html only to browsers, others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                errorCode = HTTP_ERROR;
                return TrackMetadata.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    page.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            TrackMetadata metaData = parse(page.toString("UTF-8"));
            if (metaData == TrackMetadata.empty()) {
                errorCode = NOT_A_STATUS_PAGE;
            }
            return metaData;
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return TrackMetadata.empty();
        }
    }

    /**
     * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE" from the page's body. The title is the rest of the line, commas included.
     */
    private static TrackMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.lastIndexOf("</body>");
        if (start < 0 || end < start) {
            return TrackMetadata.empty();
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metaData = new TrackMetadata(values[6]);
            metaData.currentListeners = Integer.parseInt(values[0].trim());
            metaData.serverStatus = Integer.parseInt(values[1].trim());
            metaData.peakListeners = Integer.parseInt(values[2].trim());
            metaData.maxListeners = Integer.parseInt(values[3].trim());
            metaData.uniqueListeners = Integer.parseInt(values[4].trim());
            metaData.bitrate = Integer.parseInt(values[5].trim());
            return metaData;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
