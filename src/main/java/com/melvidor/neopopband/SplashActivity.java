/*
 * Runs the launch screen: it checks Bluetooth, plays a zoom animation, checks location permission,
 * then opens MainActivity and finishes. onCreate starts with the Bluetooth step. With Bluetooth
 * off, a dialog offers to enable it, and either answer continues to the animation. When the
 * animation ends, a delay of splashDelayMs leads to the permission check. Request code 99 ties the
 * permission request, the result callback and the return from the app settings screen together, so
 * a denial can loop back to another check until the user grants the permission or declines in the
 * dialog.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.melvidor.neopopband.system.DeviceUtils;
import com.melvidor.noepopband_20180706.R;

public class SplashActivity extends Activity
{
    /**
     * Pause in milliseconds between the end of the zoom animation and the permission check.
     */
    public int         splashDelayMs  = 500;

    /**
     * runStep treats stepCheckBluetooth specially; any other value, stepDone included, starts the
     * animation.
     */
    public final int stepDone = 0;
    public final int stepCheckBluetooth = 1;

    private void startSplashAnimation()
    {
        LinearLayout splash = findViewById(R.id.splash);
        splash.setVisibility(View.VISIBLE);

        Animation zoomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_zoom);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The message sent is empty with what set to 0, and the anonymous handler runs the
                // permission check for any message it receives.
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        requestPermissions();
                    }
                }.sendEmptyMessageDelayed(0, splashDelayMs);
            }
        });
        splash.startAnimation(zoomAnimation);
    }

    private void proceedToMain()
    {
        launchMainActivity();
    }

    private void launchMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in MainActivity does
        // not return here.
        finish();
    }

    /**
     * Both paths return true, and runStep ignores the result.
     */
    private boolean checkBluetooth()
    {
        if(DeviceUtils.isBluetoothEnabled())
        {
            runStep(stepDone);
            return true;
        }
        return showBluetoothDisabledDialog();
    }

    private boolean showBluetoothDisabledDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled with back or an outside tap, so the flow only continues
        // through one of its two buttons.
        builder.setMessage(getString(R.string.popup_msg_bluetooth_disabled))
            .setCancelable(false)
            .setPositiveButton(
                    getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The animation step follows immediately; the Bluetooth state is not checked
                    // again afterwards.
                    DeviceUtils.enableBluetooth();
                    runStep(stepDone);
                    dialog.cancel();
                }
            })
            .setNegativeButton(
                    getString(R.string.no), new DialogInterface.OnClickListener()
            {
                // Declining still continues to the animation and main screen, with Bluetooth left
                // off.
                public void onClick(DialogInterface dialog, int id)
                {
                    runStep(stepDone);
                    dialog.cancel();
                }
            });

        final AlertDialog alertBluetoothDisabled = builder.create();
        alertBluetoothDisabled.setTitle(getString(R.string.popup_title_bluetooth_disabled));
        alertBluetoothDisabled.setIcon(R.mipmap.ic_launcher);
        alertBluetoothDisabled.show();

        return true;
    }

    /**
     * "Yes" opens this app's system settings page with request code 99, and onActivityResult turns
     * the return into a fresh permission check. "No" finishes the splash without starting
     * MainActivity.
     */
    private void showPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_error_permission))
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent setting = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(setting, 99);

                                dialog.cancel();
                            }
                        })
                .setNegativeButton(
                        getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.popup_title_permission));
        alert.setIcon(R.mipmap.ic_launcher);
        alert.show();
    }

    public void requestPermissions()
    {
        // Below Android M, permissions are granted at install time, so the flow goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android M Permission check
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // All three permissions are requested together, but only coarse location was
                // checked above. The answer arrives in onRequestPermissionsResult under code 99.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH_ADMIN},
                        99);
            } else
            {
                proceedToMain();
            }
        } else
        {
            proceedToMain();
        }
    }

    /**
     * This is the single dispatch point for the flow: onCreate and the Bluetooth step both enter
     * here.
     */
    public void runStep(int step)
    {
        switch(step)
        {
            case stepCheckBluetooth:
                checkBluetooth();
                break;
            default:
                // To Play Zoom ANimation On Splash Image
                startSplashAnimation();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On M and later, only a return from the settings page (code 99) re-checks permissions,
        // which either proceeds or asks again. Below M, any result continues to the main screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(requestCode == 99)
            {
                requestPermissions();
            }
        }
        else
        {
            // Have All permission Start your application
            proceedToMain();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Immersive mode is applied before the flow starts, so the splash and its dialogs appear
        // over it.
        DeviceUtils.setImmersive(this, true);

        runStep(stepCheckBluetooth);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 99:
            {
                // Only the first result decides, and it belongs to fine location, the first
                // permission requested. So fine granted with coarse denied still proceeds. An
                // empty result array, as from an interrupted request, counts as a denial and shows
                // the dialog.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Permission Granted
                    Log.d("SplashActivity", "Ok, Reload my activity with permission granted or use the features what required the permission");
                    proceedToMain();
                }
                else
                {
                    // Permission Denied
                    Log.d("SplashActivity", "The app was not allowed to access the permission. Hence, it cannot function properly. Please consider granting it this permission");
                    showPermissionDialog();
                }
            }
            break;
        }
    }
}
