package com.obrevik.kumpulanlagufilmindia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets a track's metadata off the main thread and hands it to a listener. A cancelled task
 * hands nothing.
 */
abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackMetadata> {

    interface Listener {
        void onTrackInfo(TrackMetadata metaData);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * A Listener that hands a file's artist, album and year tags on, or null for an unreadable file.
     */
    static Listener forTags(final TrackInfoListener listener) {
        return new Listener() {
            @Override
            public void onTrackInfo(TrackMetadata metaData) {
                listener.onTrackInfo(metaData.tags);
            }
        };
    }

    /**
     * The title tag, with the artist, album and year tags, of what the retriever was given.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
    }

    @Override
    protected void onPostExecute(TrackMetadata metaData) {
        listener.onTrackInfo(metaData);
    }
}
