package com.obrevik.kumpulanlagufilmindia;

final class Audio614787$16 implements TrackMetadataLoader.DownloadListener {
    final Audio614787 this$0;
    final AudioItem val$item;

    Audio614787$16(Audio614787 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onSuccess(TrackMetadata track) {
        Audio614787.access$2900(this.this$0, this.val$item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other errors are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
