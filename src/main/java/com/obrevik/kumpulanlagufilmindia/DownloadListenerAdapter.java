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
    public final void onError(final String url, final int errorCode) {
        // Only HTTP_ERROR and NOT_A_STATUS_PAGE keep the url in lastBad7Html. Other errors are
        // dropped.
        if (errorCode == ShoutcastInfoTask.HTTP_ERROR || errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
            audio.lastBad7Html = url;
        }
    }
}
