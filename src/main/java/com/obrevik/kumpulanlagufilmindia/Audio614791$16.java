package com.obrevik.kumpulanlagufilmindia;

/**
 * Receives the metadata download for one item and hands the result to the activity's track info
 * display.
 */
final class Audio614791$16 implements MetadataTask.DownloadListener {
    final Audio614791 outer;
    final AudioItem item;

    Audio614791$16(final Audio614791 audioActivity, final AudioItem item) {
        this.outer = audioActivity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult result) {
        Audio614791.showTrackInfo(this.outer, this.item, result);
    }

    // the text is only kept for the status codes -3 and -1
    @Override
    public final void onDownloadStatus(final String s, final int n) {
        if (n == -3 || n == -1) {
            // Overwrites any earlier text. Other status codes leave the field unchanged.
            this.outer.lastBadHtml = s;
        }
    }
}
