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
        _this.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(_this, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio614788 _this;
}
