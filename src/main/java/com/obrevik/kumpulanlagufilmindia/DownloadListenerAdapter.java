package com.obrevik.kumpulanlagufilmindia;

/**
 * Implements the callback to use when downloading TrackInfo.
 */
final class DownloadListenerAdapter implements ShoutcastInfoTask.DownloadListener {

    private final Audio614789 audio;

    private final AudioItem item;

    DownloadListenerAdapter(Audio614789 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Hands the downloaded metadata to the activity, for the item this adapter was built with.
     */
    @Override
    public final void onSuccess(final TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(final String input, final int responseCode) {
        // Only response codes -3 and -1 keep the input in lastBad7Html. Other errors are dropped.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBad7Html = input;
        }
    }
}
