package com.obrevik.kumpulanlagufilmindia;

import android.widget.Toast;

/**
 * Used to display an error message if getting track information fails.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Audio614789 audio;

    TrackInfoErrorRunnable(Audio614789 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is removed, and only a toast is shown; no track info dialog follows.
        audio.removeDialog(Audio614789.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
