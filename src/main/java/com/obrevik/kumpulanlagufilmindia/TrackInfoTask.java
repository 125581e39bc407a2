package com.obrevik.kumpulanlagufilmindia;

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

    @Override
    protected void onPostExecute(TrackMetadata metaData) {
        listener.onTrackInfo(metaData);
    }
}
