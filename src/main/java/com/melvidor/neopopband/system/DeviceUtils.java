/*
 * Static helpers for activity window flags, status bar colour, immersive mode, a brief screen
 * wake-up and the default Bluetooth adapter. They keep no state between calls.
 */
package com.melvidor.neopopband.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtils {

	static public String tag = "SystemInfo";

	/**
	 * Let the activity show over the lock screen with a transparent window format.
	 */
	@SuppressLint("NewApi")
	static public void setTranslucent(Activity activity) {


		// These flags let the window appear over the lock screen and dismiss a keyguard that has
		// no security.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		activity.getWindow().setFormat(PixelFormat.TRANSPARENT);
	}

	/**
	 * Set the status bar color from a color resource.
	 */
	@SuppressLint("NewApi")
	public static void setStatusBarColor(Activity activity, int color) {
		// Below Lollipop nothing changes. The color argument is a resource id, resolved through
		// ContextCompat.getColor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();

			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.setStatusBarColor(ContextCompat.getColor(activity, color));
		}
	} // end setStatusBarColor()

	/**
	 * Make the screen immersive.
	 */
	@SuppressLint("NewApi")
	public static void setImmersive(Activity activity, boolean enabled) {
		View decorView = activity.getWindow().getDecorView();
		// Starts from the current flags, so only the three bits below are set or cleared and any
		// other UI visibility bits are kept.
		int uiFlags = decorView.getSystemUiVisibility();

		if (enabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Sticky immersive lets a swipe show the bars briefly, after which they hide
				// again.
				uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				uiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				uiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiFlags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
		} // end if

		decorView.setSystemUiVisibility(uiFlags);
	} // end setImmersive()

	/**
	 * Wake the screen.
	 */
	public static void pulseWakeLock(final Context context) {

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
		// keeps it lit a little after the immediate release below, so no wake lock is left held.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock( //
			PowerManager.FULL_WAKE_LOCK //
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK //
				| PowerManager.ACQUIRE_CAUSES_WAKEUP //
				| PowerManager.ON_AFTER_RELEASE, //
			"CandyPops");

		wakeLock.acquire();
		wakeLock.release();
	}

	/**
	 * Determine if the Bluetooth adapter is enabled.
	 */
	public static boolean isBluetoothEnabled() {
		// getDefaultAdapter returns null on a device without Bluetooth, so both Bluetooth helpers
		// require the hardware to exist.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		return adapter.isEnabled();
	}

	/**
	 * Turn the Bluetooth adapter on.
	 */
	public static boolean enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// enable() starts turning the adapter on asynchronously. True means the request began, not
		// that the adapter is already on.
		return adapter.enable();
	}

}
