/*
 * Run on the given activity, it removes the track-info progress dialog and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.widget.Toast;

final class ClearTrackHandler implements Runnable
{
	ClearTrackHandler(Audio614788 activity)	{
    	_this = activity;
	}


    @Override
    public final void run()
    {
        _this.removeDialog(Audio614788.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio614788 _this;
}
