package com.obrevik.kumpulanlagufilmindia;

import android.widget.Toast;

final class Audio614793$19 implements Runnable
{

    final Audio614793 activity;

    Audio614793$19(Audio614793 activity1)
    {
        activity = activity1;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Reports failure with a long toast. No track info fields are changed.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
