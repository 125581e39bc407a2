package com.obrevik.kumpulanlagufilmindia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file, or of a web file by its URL. A missing or unreadable file gives
 * TrackMetadata.empty().
 */
final class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * Hands the file's artist, album and year tags instead, or null when it can't be read.
     */
    FileInfoTask(TrackInfoListener listener) {
        super(forTags(listener));
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot open or read
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
