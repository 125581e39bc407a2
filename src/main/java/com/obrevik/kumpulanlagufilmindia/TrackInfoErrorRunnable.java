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
        // Dialog 3 is removed, and only a toast is shown; no track info dialog follows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
