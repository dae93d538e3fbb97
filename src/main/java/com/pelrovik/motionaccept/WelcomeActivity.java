package com.pelrovik.motionaccept;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * Welcome activity to guide user through the process of granting permission
 * to run system wide accessibility service and display overlay.
 */
public class WelcomeActivity extends Activity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private ReadyReceiver receiver;
    /**
     * Kept in a field so that the ready reply or onDestroy can cancel the pending toast.
     */
    private Runnable timeoutRunnable;
    private boolean serviceReady = false; // State: whether accessibility service is ready
    private SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;

    /**
     * All five pages are stacked in the same content frame. The page matching step is VISIBLE and
     * the rest are INVISIBLE.
     */
    private View welcomePage1, welcomePage2, welcomePage3, welcomePage4, welcomePage5;

    private int step = 1; // Steps: 1 -> Intro, 2 -> Turn on accessibility, 3 -> service ready,
    // 4 -> Display over other apps, 5 exit.

    /** The handler for the delayed service timeout check */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        welcomePage1 = getLayoutInflater().inflate(R.layout.activity_welcome, null);
        addContentView(welcomePage1, params);
        welcomePage1.setVisibility(View.VISIBLE);

        welcomePage2 = getLayoutInflater().inflate(R.layout.activity_welcome2, null);
        addContentView(welcomePage2, params);
        welcomePage2.setVisibility(View.INVISIBLE);

        welcomePage3 = getLayoutInflater().inflate(R.layout.activity_welcome3, null);
        addContentView(welcomePage3, params);
        welcomePage3.setVisibility(View.INVISIBLE);

        welcomePage4 = getLayoutInflater().inflate(R.layout.activity_welcome4, null);
        addContentView(welcomePage4, params);
        welcomePage4.setVisibility(View.INVISIBLE);

        welcomePage5 = getLayoutInflater().inflate(R.layout.activity_welcome5, null);
        addContentView(welcomePage5, params);
        welcomePage5.setVisibility(View.INVISIBLE);

        // findViewById searches every added page, so button ids must be unique across the five
        // layouts.
        Button buttonStart = this.findViewById(R.id.button);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                welcomePage1.setVisibility(View.INVISIBLE);
                welcomePage2.setVisibility(View.VISIBLE);
                step = 2;
            }
        });

        Button buttonOpenAccessibility = this.findViewById(R.id.button2);
        buttonOpenAccessibility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to page to turn on acc
                Intent intent_opensettings = new Intent("com.samsung.accessibility.installed_service");
                // The vendor action is tried first. If no activity handles it, this falls back to
                // the generic accessibility settings, which get no extras.
                if (intent_opensettings.resolveActivity(getPackageManager()) == null) {
                    intent_opensettings = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                } else {
                    Bundle bundle = new Bundle();
                    // Component name of the service, e.g.
                    // "com.pelrovik.motionaccept/com.pelrovik.motionaccept.AccService". It
                    // is passed both as an extra and inside the fragment-args bundle so the
                    // settings page can point at this service.
                    String serviceName = getPackageName() + "/" + AccService.class.getName();
                    bundle.putString(":settings:fragment_args_key", serviceName);
                    intent_opensettings.putExtra(":settings:fragment_args_key", serviceName);
                    intent_opensettings.putExtra(":settings:show_fragment_args", bundle);
                }
                startActivity(intent_opensettings);
            }
        });

        Button buttonPage3 = this.findViewById(R.id.button3);
        buttonPage3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to page to allow display over other apps
                welcomePage3.setVisibility(View.INVISIBLE);
                welcomePage4.setVisibility(View.VISIBLE);
                step = 4;
            }
        });

        Button buttonOpenOverlaySettings = this.findViewById(R.id.button4);
        buttonOpenOverlaySettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Go to page managing overlay
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package URI opens the overlay screen for this app rather than the full list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });

        Button buttonExit = this.findViewById(R.id.button5);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Listen for response from the service
        receiver = new ReadyReceiver();
        IntentFilter filter = new IntentFilter();
        // This differs from the action the commands in onResume are sent on, so this receiver
        // never gets this activity's own broadcasts.
        filter.addAction("com.pelrovik.motionaccept.ACT_LISTENER_SERVICE");
        registerReceiver(receiver, filter);

        // Get shared preference
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister broadcast receiver
        unregisterReceiver(receiver);
        // Remove any runnable earlier added, if any
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs again each time the user returns from settings, so the report request
        // repeats on every return until the service replies ready.
        if (step == 2 && !serviceReady) {
            // Send command to service to report if it is running
            Intent intent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            intent.putExtra("command", "report");
            sendBroadcast(intent);
            Log.d("MotionScroll", "report command sent");

            // Add a runnable to the message queue to notify the user if the service does not report back to this activity.
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms after the report command. A ready reply that arrives first
                    // removes it, so the toast shows only when no reply came in time.
                    if (!serviceReady) {
                        // If after delay this activity has not received back message from service,
                        // we'll notify the user.
                        Toast.makeText(getApplicationContext(), R.string.toast_service_not_running2, Toast.LENGTH_LONG).show();
                    }
                }
            };

            // Add timeoutRunnable with a delay
            handler.postDelayed(timeoutRunnable, 100);
        }

        if (step == 4) {
            // Checked on return from the overlay screen. Without the permission the user stays on
            // page 4 and sees a toast.
            if (Settings.canDrawOverlays(this)) {
                // Send command to service asking it to show overlay
                Intent intent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                intent.putExtra("command", "show_overlay");
                sendBroadcast(intent);
                Log.d("MotionScroll", "show_overlay command sent");

                welcomePage4.setVisibility(View.INVISIBLE);
                welcomePage5.setVisibility(View.VISIBLE);
                step = 5;
            } else {
                Toast.makeText(getApplicationContext(), R.string.toast_overlay_not_granted, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread as
     * onResume and the timeout runnable.
     */
    class ReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is called when the broadcast is received.
            // Its value should be "ready"
            Log.d("MotionScroll", "MainActivity: Broadcast received");
            String message = intent.getStringExtra("message");
            // A missing extra gives null and any other text is ignored. Only "ready" advances the
            // flow.
            if ("ready".equals(message)) {
                Log.d("MotionScroll", "service ready");
                // Set state to ready
                serviceReady = true;

                // Save state in shared preference
                prefsEditor = preferences.edit();
                // Only true is ever written to this key here.
                prefsEditor.putBoolean("pref_running", serviceReady);
                prefsEditor.apply();

                // Remove the timeout runnable from the message queue if any.
                handler.removeCallbacks(timeoutRunnable);

                welcomePage2.setVisibility(View.INVISIBLE);
                welcomePage3.setVisibility(View.VISIBLE);
                step = 3;
            }
        }
    }


}
