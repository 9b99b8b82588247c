/*
 * Full-screen alert that BleService opens when the band goes past the alarm range or stops being
 * detected. onCreate reads the alarm mode from the launching intent, starts and binds the service,
 * registers for local popup broadcasts, shows the matching message and starts a looping beep with
 * a short vibration burst. The popup ends through its OK button or a POPUP_CLOSE broadcast, and
 * onDestroy then undoes the binding and receiver and stops sound and vibration. A static flag
 * tells the service whether a popup is already on screen.
 */
package com.melvidor.neopopband.ble.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvidor.neopopband.system.DeviceUtils;
import com.melvidor.noepopband_20180706.R;

import java.io.IOException;

public class AlarmPopupActivity extends Activity {

    private static final String TAG = "AlarmPopupActivity";

    /**
     * Static so the service can check it without a reference to this activity; it is true from
     * onCreate until onDestroy, and BleService.showAlarmPopup starts no second popup while it is
     * set.
     */
    private static boolean alarmActive = false;
    Button okButton;

    // Service binder
    private BleService.BleBinder bleBinder = null;

    // Sound
    private MediaPlayer mediaPlayer = null;

    // Alarm mode
    private int alarmMode = BleService.ALARM_MODE_OUT_OF_RANGE;

    // Audio state
    private boolean audioStateSaved = false;
    private int savedRingerMode = 0;
    private int savedVolume = 0;

    public static boolean isShowing() {
        return alarmActive;
    }

    /* Connection to the background service */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Activity bound to the service
            bleBinder = (BleService.BleBinder) service;
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Activity disconnected abnormally
            Log.d(TAG, "Activity disconnected from the service");
            bleBinder = null;
        }
    };

    /**
     * startService comes first because bindService is called with flags 0, which does not create
     * the service, and a started service keeps running after this activity unbinds. The receiver
     * registered here is unregistered in unbindBleService, so the two must stay paired.
     */
    private void bindBleService() {
        Intent serviceIntent = new Intent(this, BleService.class);
        startService(serviceIntent);
        if (bindService(serviceIntent, serviceConnection, 0)) {
            Log.d(TAG, "Binding to the service...");
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(alarmReceiver, createPopupFilter());
    }

    /**
     * Runs from onDestroy and undoes exactly what bindBleService set up; unbindService and
     * unregisterReceiver both expect that earlier binding and registration.
     */
    private void unbindBleService() {
        unbindService(serviceConnection);
        Log.d(TAG, "Activity unbinded from the service");
        bleBinder = null;

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(alarmReceiver);
    }

    private void setupOkButton() {
        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Alarm Ok");
                finish();
            }
        });
    }

    private void updateMessage() {
        TextView textMessage = findViewById(R.id.textMessage);
        // Only ALARM_MODE_OUT_OF_RANGE (2) picks the out-of-range text; 1 or any other value shows
        // the not-detected text.
        textMessage.setText(getString((alarmMode == BleService.ALARM_MODE_OUT_OF_RANGE) ? R.string.message_alarm_out_of_range : R.string.message_alarm_not_detected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_popup);
        alarmActive = true;

        DeviceUtils.setTranslucent(this);
        DeviceUtils.pulseWakeLock(this);

        Intent intent = getIntent();
        Log.d(TAG, "AlarmPopupActivity : onCreate() : intent = " + intent);
        if (intent != null) {
            // A missing extra falls back to the out-of-range mode.
            alarmMode = intent.getIntExtra(BleService.EXTRA_ALARM_MODE, BleService.ALARM_MODE_OUT_OF_RANGE);
            Log.d(TAG, "alarmMode = " + alarmMode);
        }

        bindBleService();
        setupOkButton();
        updateMessage();

        // Start sound and vibration
        playAlarmSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindBleService();
        stopAlarm();
        alarmActive = false;
    }

    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only POPUP_CLOSE acts, and the service sends it when a beacon report comes back
            // within the alarm range.
            switch (action) {
                case BleService.POPUP_ALERT: {
                    break;
                }
                case BleService.POPUP_CLOSE: {
                    closePopup();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private static IntentFilter createPopupFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.POPUP_ALERT);
        filter.addAction(BleService.POPUP_CLOSE);
        return filter;
    }

    // Vibration
    private Vibrator vibrator = null;
    private final Handler handler = new Handler();

    /**
     * Type 1 vibrates continuously, type 2 plays a repeating pulse pattern, and 0 or any other
     * value only cancels. Every call first cancels and then posts a cancel 1200 ms later, so each
     * call is followed by at most 1.2 s of vibration.
     */
    public void startVibration(final int type) {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        vibrator.cancel();
        switch (type) {
            case 1: {
                vibrator.vibrate(1000000);
                break;
            }
            case 2: {
                // Off and on durations in ms, starting with off: three 200 ms pulses with 300 ms
                // gaps, then 10 s off, repeating from index 0. The pulses end at
                // 0+200+300+200+300+200 = 1200 ms, just as the delayed cancel fires.
                long[] pattern = {
                        0, 200, 300, 200, 300, 200, 10000
                };
                vibrator.vibrate(pattern, 0);
                break;
            }
            case 0:
            default:
                break;
        }

        // Stop the vibration after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 1200);
    }

    public void closePopup() {
        finish();
    }

    /**
     * Any earlier player is stopped and released first, so only one looping sound plays. If the
     * asset cannot be opened or prepared, the exception is printed and the player stays unstarted,
     * but the vibration burst still runs.
     */
    public void playAlarmSound() {
        if (mediaPlayer != null) {
            stopAlarm();
        }

        mediaPlayer = new MediaPlayer();

        try {
            AssetFileDescriptor afd = getAssets().openFd("sound/beep_alert.mp3");

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            // Looping keeps the beep going until stopAlarm stops it, which onDestroy calls.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        startVibration(2);
    }

    /**
     * Nulling the player makes a repeated call skip the media part. restoreVolume runs only when a
     * player existed, while startVibration(0) always cancels vibration.
     */
    public void stopAlarm() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            restoreVolume();
        }
        startVibration(0);
    }

    public void restoreVolume() {
        // The flag is cleared before the values are applied, so a saved ringer mode and volume are
        // put back only once.
        if (!audioStateSaved) {
            return;
        }
        audioStateSaved = false;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
        audioManager.setRingerMode(savedRingerMode);
    }
}
