/*
 * Keeps one ongoing status notification for a service and switches its text and tap target between
 * disconnected, connected, monitoring and alerting. The singleton and the numeric state are
 * static, so every caller shares them until release runs. Each setter records the new state first.
 * From state 0 it goes through updateStatus, which calls startForeground and puts the service in
 * the foreground. From any other state it only reposts the notification through
 * NotificationManager under the same id. clearStatus and release cancel the notification and take
 * the service out of the foreground.
 */
package com.melvidor.neopopband.ble.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.melvidor.neopopband.MainActivity;
import com.melvidor.noepopband_20180706.R;

public class StatusNotifier {

	/**
	 * Shared by all callers; release sets it back to null.
	 */
	public static StatusNotifier instance = null;

	/**
	 * The same id is used for startForeground, notify and cancel, so each update replaces the one
	 * notification instead of adding another.
	 */
	private static int notificationId = 0x1A9;
	private Service service;
	private static String statusText;
	private static boolean active = false;

	private NotificationCompat.Builder builder;

	// 0: no notification, 1: disconnected, 2: connected, 3: monitoring, 4: alerting
	private static int state;

	/**
	 * The service argument is stored only on the first call. Later calls return the existing
	 * instance, still bound to that first service.
	 */
	public static StatusNotifier getInstance(Service service) {
		if (instance == null) {
			instance = new StatusNotifier();
			instance.service = service;
		}
		return instance;
	}

	/**
	 * Cancels the notification before dropping the reference, back in state 0 so the next
	 * notification makes the service foreground again. A second call does nothing because
	 * instance is then null.
	 */
	public static void release() {
		if (instance != null) {
			instance.cancelNotification();
			instance = null;
			state = 0;
		}
	}

	/**
	 * Builds the notification and hands it to startForeground. The builder is reused, so each call
	 * overwrites the icon, title, text and tap intent that an earlier call set.
	 */
	private void showForegroundNotification(String title, String text, int resId) {
		Intent resultIntent = null;
		if (state == 4) {
			// Opens an activity that finishes at once, so tapping only clears the notification
			resultIntent = new Intent(service.getApplicationContext(), FinishActivity.class);
		} else {
			resultIntent = new Intent(service.getApplicationContext(), MainActivity.class);
		}
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(service.getApplication());
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		if (builder == null) {
			builder = new NotificationCompat.Builder(service.getApplication());
		}

		builder.setSmallIcon(resId);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(resultPendingIntent);

		Notification notification = builder.build();
		// Assigning, not OR-ing, replaces any flags build() set, leaving only the ongoing flag, so
		// the user cannot swipe the notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Log.d("devuser", "service.startForeground(ID_NOTIFICATION, notification);================================================>>>>>>>>>>>>>>>>>");
		service.startForeground(notificationId, notification);


	}
	/**
	 * Does the same work as showForegroundNotification but posts through
	 * NotificationManager.notify. The notification already shown in the foreground is replaced in
	 * place, and startForeground is not called again.
	 */
	private void updateNotification(String title, String text, int resId) {

		Intent resultIntent = null;
		if (state == 4) {
			// Opens an activity that finishes at once, so tapping only clears the notification
			resultIntent = new Intent(service.getApplicationContext(), FinishActivity.class);
		} else {
			resultIntent = new Intent(service.getApplicationContext(), MainActivity.class);
		}
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(service.getApplication());
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		if (builder == null) {
			builder = new NotificationCompat.Builder(service.getApplication());
		}
		statusText = text;
		builder.setSmallIcon(resId);
		builder.setContentTitle(title);
		builder.setContentText(statusText);
		builder.setContentIntent(resultPendingIntent);

		Notification notification = builder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.notify(notificationId, notification);
		Log.d("devuser", "Change Notification(ID_NOTIFICATION, notification);================================================>>>>>>>>>>>>>>>>>");

	}


	@SuppressWarnings("deprecation")
	private void cancelNotification() {

		NotificationManager notificationMgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel(notificationId);
		// stopForeground(true) also takes the service out of the foreground state that
		// startForeground entered.
		service.stopForeground(true);

	}

	/**
	 * States 2 to 4 keep their value. Any other value, including 0, becomes 1, so a call from
	 * state 0 shows the disconnected text.
	 */
	public void updateStatus() {
		if (state == 4) {
			showForegroundNotification(service.getString(R.string.app_name),
					service.getString(R.string.statusbar_device_alerting), R.drawable.status_melvidor_enabled);
		} else if (state == 3) {
			state = 3;
			showForegroundNotification(service.getString(R.string.app_name),
					service.getString(R.string.statusbar_device_monitoring), R.drawable.status_melvidor_enabled);
		} else if (state == 2) {
			state = 2;
			showForegroundNotification(service.getString(R.string.app_name),
					service.getString(R.string.statusbar_device_connected), R.drawable.status_melvidor_enabled);
		} else {
			state = 1;
			showForegroundNotification(service.getString(R.string.app_name),
					service.getString(R.string.statusbar_device_disconnected), R.drawable.status_melvidor_enabled);
		}
	}

	/**
	 * Returns early in state 0, so a second call cancels nothing. Unlike release, it keeps the
	 * instance.
	 */
	public void clearStatus() {
		if (state == 0) {
			return;
		} else {
			state = 0;
			cancelNotification();
		}
	}

	/**
	 * From state 0 nothing is shown yet, so it goes through updateStatus to start the foreground
	 * notification. Otherwise it only updates the existing notification.
	 */
	public void setConnected() {
		if (state == 0) {
			state = 2;
			updateStatus();
		} else {
			state = 2;
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_connected), R.drawable.status_melvidor_enabled);
		}
	}

	public void setMonitoring() {
		if (state == 0) {
			state = 3;
			updateStatus();
		} else {
			state = 3;

			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_monitoring), R.drawable.status_melvidor_enabled);
		}
	}

	public void setAlerting() {
		if (state == 0) {
			// The state must be set before the notification is built, because the tap target is
			// chosen from it. State 4 makes a tap open FinishActivity.
			state = 4;
			updateStatus();
		} else {
			state = 4;
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_alerting), R.drawable.status_melvidor_enabled);
		}
	}

	public void setDisconnected() {
		if (state == 0) {
			state = 1;
			updateStatus();
		} else {
			// The disconnected text is set here directly. updateStatus is not used.
			state = 1;
			updateNotification(service.getString(R.string.app_name), service.getString(R.string.statusbar_device_disconnected), R.drawable.status_melvidor_enabled);
		}
	}
}
