/*
 * Implements a press-back-twice-to-exit rule. A first press, or any press more than 2000 ms after
 * the last recorded one, stores the time and shows a short toast. A press within that window
 * disconnects the BLE device if it is connected, finishes the activity and cancels the toast.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.widget.Toast;

import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.noepopband_20180706.R;

public class ExitHandler
{
	private Activity	activity = null;
	private Toast		toast = null;
	
	private long last_back_pressed_time = 0L;

	public ExitHandler( Activity activity )
	{
		this.activity = activity;
	}

	public void showExitToast()
	{
		toast = Toast.makeText( activity, activity.getString(R.string.app_close_message), Toast.LENGTH_SHORT );
		toast.show();
	}

    public void onBackPressed(BleService.BleBinder binder)
    {
        // The recorded time starts at 0, so the first press always takes this branch. This means
        // the toast is created before the second branch cancels it.
        if(System.currentTimeMillis() > last_back_pressed_time + 2000L)
        {
            last_back_pressed_time = System.currentTimeMillis();
            showExitToast();
        }
        else if(System.currentTimeMillis() <= last_back_pressed_time + 2000L)
        {
            if(binder != null)
            {
                if(binder.isConnected())
                {
                    binder.disconnect();
                }
            }
            activity.finish();

            toast.cancel();
        }
    }
}
