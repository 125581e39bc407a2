package com.obrevik.kumpulanlagufilmindia;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to get track info.
 */
final class Audio614791$19 implements Runnable {
    final Audio614791 outer;

    Audio614791$19(Audio614791 arg1) {
        super();
        this.outer = arg1;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
