/*
 * Activity that closes itself right after it is created and shows nothing.
 */
package com.melvidor.neopopband.ble.service;

import android.app.Activity;
import android.os.Bundle;

public class FinishActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
