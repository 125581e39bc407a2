package com.obrevik.kumpulanlagufilmindia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened by the screen, and closes the asset. An unreadable
 * asset gives TrackMetadata.empty().
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    /**
     * Hands the file's artist, album and year tags instead, or null when it can't be read.
     */
    AssetInfoTask(TrackInfoListener listener) {
        super(forTags(listener));
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for data it cannot read
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
