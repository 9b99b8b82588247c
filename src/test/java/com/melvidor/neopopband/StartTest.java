/*
 * Tests of SplashActivity, the launch screen. It waits and then opens MainActivity. It asks to
 * turn Bluetooth on when the adapter is off. When location permission is denied, it offers the
 * app's settings page. Dialog buttons are pressed through answer, which clicks a button of the
 * newest alert dialog and then runs queued work.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.melvidor.noepopband_20180706.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends BandTestSupport {

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void launcherGoesThroughTheAnimationToMainActivity() {
        SplashActivity splash = start(SplashActivity.class, null);
        // Waits one second plus the activity's splashDelayMs and a 100 ms margin, enough for the
        // animation and the delay to pass before MainActivity starts.
        idleFor(1000 + splash.splashDelayMs + 100);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = start(MainActivity.class, next);
        assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Connect", ((TextView) main.findViewById(R.id.btnConnect)).getText().toString());
    }

    @Test
    public void bluetoothOffAsksAndNoGoesOnWithoutIt() {
        shadowOf(adapter).setEnabled(false);
        SplashActivity splash = start(SplashActivity.class, null);
        // While the Bluetooth question is unanswered the splash view stays invisible; answering No
        // leaves the adapter off and shows the view.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash).getVisibility());

        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(adapter.isEnabled());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void bluetoothOffAndYesTurnsItOn() {
        shadowOf(adapter).setEnabled(false);
        start(SplashActivity.class, null);
        // Answering Yes turns the adapter on directly.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void deniedPermissionOffersTheSettingsThenNoCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = start(SplashActivity.class, null);
        idleFor(1000 + splash.splashDelayMs + 100);
        // Location permission is refused, so after the splash delay it is requested with request
        // code 99.
        assertEquals(99, shadowOf(splash).getLastRequestedPermission().requestCode);

        int[] denied = {PackageManager.PERMISSION_DENIED};
        splash.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, denied);
        // After a denial, Yes opens this app's details page in the system settings.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        splash.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, denied);
        // A second denial answered with No finishes the splash screen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }
}
