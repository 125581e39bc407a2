package com.obrevik.kumpulanlagufilmindia;

import android.widget.Toast;

final class Audio614787$19 implements Runnable {
    final Audio614787 this$0;

    Audio614787$19(Audio614787 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
