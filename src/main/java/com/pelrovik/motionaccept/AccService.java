/*
 * Answers incoming calls with sensor gestures. While live mode is on, a phone-state receiver
 * registers the proximity sensor and either the gravity or magnetic-field sensor when the phone
 * rings. The shared sensor listener then sends the headset-hook global action once the phone has
 * been tilted up and brought near. After the service has answered, moving the phone away or laying
 * it flat can end the call, optionally after a countdown overlay whose button cancels it. A
 * gravity path can also lower the ringer when the phone is lowered and then raised, and idle
 * restores it. A command receiver lets the app reload preferences, check readiness or disable the
 * service.
 */
package com.pelrovik.motionaccept;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AccService extends AccessibilityService {
    private CommandReceiver commandReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private BroadcastReceiver extraReceiver;
    /**
     * Shared editor; it is reassigned from prefs before each write in this class, so it never
     * outlives a preferences reload.
     */
    SharedPreferences.Editor prefsEditor;
    private AudioManager audioManager;
    private WindowManager windowManager;
    private ToneGenerator callToneGenerator;
    private ToneGenerator beepToneGenerator;
    private LinearLayout overlayLayout;
    private View overlayView;
    private ImageView progressBar;
    private WindowManager.LayoutParams overlayParams;
    /**
     * Filled in onServiceConnected and read only by showOverlay to size the countdown overlay.
     */
    private int screenWidth;
    private int overlayWidth;
    private int overlayHeight;
    private SharedPreferences prefs;
    private long lastEventTime;
    /**
     * Kept so that loadPreferences registers or unregisters the phone-state receiver only when the
     * stored value actually changes.
     */
    private boolean liveMode;
    private boolean isPaid;
    private boolean answerTone;
    private boolean vibrateOnCallEnd;
    private boolean silenceRinger;
    private boolean magneticSensor;
    private boolean raiseBeep;
    private boolean endCallGesture;
    private boolean gestureEnd;
    private boolean vibrateOnAnswer;
    private boolean vibrateOnEnd = false;
    /**
     * Delay in milliseconds before a move-away ends the call; 0 ends the call at once with no
     * overlay.
     */
    private int timerDelay;
    /**
     * True from a RINGING broadcast until OFFHOOK or idle; the proximity branch answers only while
     * it is set.
     */
    private boolean ringing;
    /**
     * Recomputed on every orientation event; while true it stops the ringer from being lowered.
     */
    private boolean faceDown;
    private boolean volumeLowered = false;
    /**
     * Cleared at each ring and set once the tilt window is met; answering requires it.
     */
    private boolean tiltSeen = false;
    /**
     * Ringer volume captured at ring start, compared against lowVolume and restored when the call
     * goes idle.
     */
    private int savedVolume;
    private int lowVolume;
    private Handler handler = new Handler();
    private Runnable timerTask;
    private Runnable beepTask;
    private Runnable proximityResetTask;
    private ArrayList<Rect> excludedRects = new ArrayList<>();

    public AccService() {
        new Rect();
        new Rect();
        boolean[] actionStates = new boolean[GestureAction.values().length];
        new PointPool();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Order matters here: phoneStateReceiver must exist before loadPreferences, which may register
     * it when live mode is already on.
     */
    @Override
    public void onServiceConnected() {
        // mark the service as running in shared preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("service_running", true);
        prefsEditor.apply();
        // listen to commands from activity
        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
        // From Android 13, a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Android 13 only senders holding this app's signature permission reach it
            registerReceiver(commandReceiver, filter, "com.pelrovik.motionaccept.permission.COMMAND", null);
        }
       // listen to phone state changes
        // loadPreferences registers it while live mode is on
        phoneStateReceiver = new PhoneStateReceiver();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        excludedRects.add(new Rect());

        // Below Android R the default display metrics give the size; from R on, the maximum window
        // bounds do.
        int screenHeight;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        } else {
            WindowManager windowManager = getApplicationContext().getSystemService(WindowManager.class);
            WindowMetrics metrics = windowManager.getMaximumWindowMetrics();
            screenWidth = metrics.getBounds().width();
            screenHeight = metrics.getBounds().height();
        }

        int touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        long longPressTimeout = ViewConfiguration.getLongPressTimeout();
        int statusBarHeight = getStatusBarHeight();

        // lowest ringer level used when the device is raised, at least 1
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Integer division, then clamped to 1. For example, a maximum of 7 gives 0, which becomes
        // 1, and a maximum of 30 gives 2.
        lowVolume = maxVolume / 15;
        lowVolume = lowVolume < 1 ? 1 : lowVolume;

        isPaid = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("paid", false);
        loadPreferences();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The answer tone plays on the voice-call stream so it is heard in the call; the raise
        // beeps play on the music stream.
        callToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        beepToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    }
    private SensorManager sensorManager;
    /**
     * Set for one second after each "far" proximity reading; while set, a "near" reading cannot
     * answer.
     */
    private boolean recentlyFar = false;
    /**
     * First half of the lower-then-raise gesture for the ringer; it is reset at each ring.
     */
    private boolean loweredFirst = false;
    /**
     * Set when this service sends the answer key; it is consumed by the OFFHOOK broadcast, which
     * plays the tone.
     */
    private boolean pendingAnswerTone=false;
    /**
     * Set only when this service answered. It gates both end gestures, the answer vibration and
     * the unpaid switch-off at idle.
     */
    private boolean actionTaken;
    private boolean gestureDone;
    /**
     * True while an end-call countdown is pending; idle uses it to cancel the countdown.
     */
    private boolean timerActive;
    /**
     * Ensures the lay-flat gesture sends the key at most once per call.
     */
    private boolean endGestureDone;
    /**
     * Holds a reference to the event's own values array and is read at once, within the same
     * event.
     */
    float[] lastSensorValues = new float[3];
    /**
     * Latest proximity state; the lay-flat end requires the phone to still be near.
     */
    private boolean nearSensor;

    /**
     * One listener serves all three sensors, so each branch below filters by sensor type and they
     * share the flags above.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        @SuppressLint("MissingPermission")
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();

            //handle proximity data
            if (sensorType == Sensor.TYPE_PROXIMITY) {
                // something is near the sensor
                if (event.values[0] < event.sensor.getMaximumRange()) {
                    nearSensor = true;
                    // answer a ringing call once the phone was tilted up and brought near,
                   // unless it was just moved away or an action was already taken
                    if (ringing && !recentlyFar && tiltSeen && !actionTaken) {
                        // Only one answer per ring, because actionTaken stays set until the next
                        // RINGING broadcast.
                        performGlobalAction(GLOBAL_ACTION_KEYCODE_HEADSETHOOK); // headset hook key answers the call
                        pendingAnswerTone=true;
                        actionTaken=true;
                    }
                }
                else {
                    nearSensor = false;
                    // nothing near the sensor: remember this for one second
                    handler.removeCallbacks(proximityResetTask);
                    proximityResetTask = new Runnable() {
                        @Override
                        public void run() {
                            recentlyFar = false;
                        }
                    };
                    handler.postDelayed(proximityResetTask, 1000);
                    recentlyFar = true;
                    // end the call on moving away if it was answered by this service
                    if (endCallGesture && actionTaken){
                        // with a timer set, end the call after the delay unless cancelled from the overlay
                        if (timerDelay != 0) {
                            // A repeated far reading restarts the countdown instead of queueing a
                            // second end.
                            handler.removeCallbacks(timerTask);
                            timerTask = new Runnable() {
                                @Override
                                public void run() {
                                    // When the delay expires, the key is sent only if audio is
                                    // still in call mode.
                                    if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                                        performGlobalAction(GLOBAL_ACTION_KEYCODE_HEADSETHOOK); // headset hook key ends the call
                                        stopTimer();
                                    }
                                }
                            };
                            handler.postDelayed(timerTask, timerDelay);
                            timerActive = true;
                            // The overlay's shrinking bar shows the countdown, and its button
                            // calls stopTimer to cancel the end.
                            showOverlay();
                        } else {
                            // end call immediately
                            performGlobalAction(GLOBAL_ACTION_KEYCODE_HEADSETHOOK);
                        }
                    }
                }
            }

            // Because && binds tighter than ||, gravity events count only when magnetic mode is
            // off, while magnetic events always count.
            if (sensorType == Sensor.TYPE_GRAVITY && !magneticSensor || sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] values = event.values.clone();
                float x_raw = values[0], y_raw = values[1], z_raw = values[2];
                // normalize vector
                float norm_Of_g = (float) Math.sqrt(x_raw * x_raw + y_raw * y_raw + z_raw * z_raw);
                x_raw /= norm_Of_g;
                y_raw /= norm_Of_g;
                z_raw /= norm_Of_g;
                // get inclination between device and horizon
                int inclination = (int) Math.round(Math.toDegrees(Math.acos(z_raw)));
                // get rotation of device around z
                int rotation = (int) Math.round(Math.toDegrees(Math.atan2(x_raw, y_raw)));

                // note once the phone has been tilted up
                if (!tiltSeen && Math.abs(inclination) >= 30 && Math.abs(inclination) <= 150) {
                    // The rotation bounds are mirrored between the two sensor types: gravity needs
                    // rotation within 60 of 0, and the magnetic field needs at least 120.
                    if (sensorType == Sensor.TYPE_MAGNETIC_FIELD && Math.abs(rotation) >= 120 || sensorType == Sensor.TYPE_GRAVITY && Math.abs(rotation) <= 60) {
                        tiltSeen = true;
                    }
                }
                // track whether the device is face down
                faceDown = Math.abs(inclination) <= 160 &&
                        (sensorType == Sensor.TYPE_MAGNETIC_FIELD && Math.abs(rotation) <= 70 || sensorType == Sensor.TYPE_GRAVITY && Math.abs(rotation) >= 110);

                if (gestureEnd && actionTaken && nearSensor && !endGestureDone) {
                    // end the call when the device is laid flat
                    if (sensorType == Sensor.TYPE_MAGNETIC_FIELD && inclination < 45 || sensorType == Sensor.TYPE_GRAVITY && inclination > 135) {
                        performGlobalAction(GLOBAL_ACTION_KEYCODE_HEADSETHOOK);
                        endGestureDone = true;
                    }
                }
            }

            // This path reads raw gravity components in m/s², not the normalized values above, so
            // 2 and 5 are accelerations.
            if (silenceRinger && sensorType == Sensor.TYPE_GRAVITY) {
                lastSensorValues = event.values;
                float x_raw = lastSensorValues[0];
                float y_raw = lastSensorValues[1];

                // remember that the device was lowered first
                if (!loweredFirst && y_raw <= 2) {
                    loweredFirst = true;
                }
                // lower the ringer once the device is raised again and not face down
                if (!volumeLowered && loweredFirst && !faceDown && y_raw > 2 && Math.abs(x_raw) < 5) {
                    // Only lowers the ringer, never raises it; a ring volume already at or below
                    // lowVolume is left alone.
                    if (savedVolume > lowVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, lowVolume, 0);
                        // if user enable volume change notification, beep
                        if (raiseBeep) {
                            // Two short pips: one now and a second 200 ms later through the
                            // handler.
                            beepToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
                            beepTask = new Runnable() {
                                public void run() {
                                    beepToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
                                }
                            };
                            handler.postDelayed(beepTask, 200);
                        }
                    }
                    // Set even when no volume change was made, so this block runs at most once per
                    // ring.
                    volumeLowered=true;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Builds the overlay only when none is showing, so a restarted countdown reuses the overlay
     * that is already visible.
     */
    private void showOverlay() {
        if (overlayView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Example: a width of 1080 gives an overlay 810 wide and a background 810 by 405.
            overlayWidth = screenWidth * 3 / 4;
            overlayHeight = overlayWidth;
            // An accessibility overlay window needs no separate overlay permission. Being not
            // focusable, it leaves key focus with the window underneath.
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(Color.parseColor("#7950ed"));
            shape.setSize(overlayWidth, overlayHeight / 2);
            overlayLayout = new LinearLayout(this);
            overlayLayout.setBackground(shape);
            overlayLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and then wrapped in the LinearLayout, which carries the
            // drawn background.
            overlayView = layoutInflater.inflate(R.layout.overlay, null);
            overlayLayout.addView(overlayView);
            Button timerButton = overlayView.findViewById(R.id.button6);
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopTimer();
                }
            });
            windowManager.addView(overlayLayout, overlayParams);
            progressBar = overlayView.findViewById(R.id.progress_bar);
            // Pivoting at the left edge, the bar shrinks from full width to zero over timerDelay,
            // in step with the pending end.
            progressBar.setScaleX(1.0f);
            progressBar.setPivotX(0.0f);
            progressBar.animate().scaleX(0.0f).setDuration(timerDelay).setStartDelay(0).setInterpolator(null);
        }
    }

    /**
     * Cancels the pending end and hides the overlay. It can run when nothing is showing, because
     * removeOverlay checks for null.
     */
    private void stopTimer() {
        handler.removeCallbacks(timerTask);
        removeOverlay();
        timerActive = false;
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework dimension by name; it returns 0 when the identifier is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Called at connect time and on the "refresh_values" command; it rereads every option from
     * default preferences.
     */
    private void loadPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        boolean wasLive = liveMode;
        liveMode = prefs.getBoolean("pref_live", false);
        // The first call starts with liveMode false, so a stored true registers the receiver;
        // later calls act only on an off/on change.
        if (liveMode!=wasLive){
            // register or unregister the phone state receiver when live mode changes
            if (liveMode) {
                IntentFilter flt = new IntentFilter();
                flt.addAction("android.intent.action.PHONE_STATE");
                registerReceiver(phoneStateReceiver, flt);
                // Clears leftovers from any earlier call before a new ring can be handled.
                pendingAnswerTone = false;
                recentlyFar = false;
            } else {
                unregisterReceiver(phoneStateReceiver);
            }
        }
        // Maps "0" to "5" onto 0 to 5000 ms, with a default of "3" (3000 ms); any other string
        // leaves timerDelay as it was.
        String timerIndex = prefs.getString("pref_swipe_speed", "3");
        switch (timerIndex) {
            case "0":
                timerDelay = 0;
                break;
            case "1":
                timerDelay = 1 * 1000;
                break;
            case "2":
                timerDelay = 2 * 1000;
                break;
            case "3":
                timerDelay = 3 * 1000;
                break;
            case "4":
                timerDelay = 4 * 1000;
                break;
            case "5":
                timerDelay = 5 * 1000;
                break;
        }
        magneticSensor = prefs.getBoolean("pref_magnetic", false);
        answerTone = prefs.getBoolean("pref_exception_music", false);
        vibrateOnAnswer = prefs.getBoolean("pref_vibrate_on_answer", false);
        silenceRinger = prefs.getBoolean("pref_silence", false);
        raiseBeep = prefs.getBoolean("pref_raise_beep", false);
        gestureEnd = prefs.getBoolean("pref_gesture_end", false);
        endCallGesture = prefs.getBoolean("pref_end_call", false);
        vibrateOnCallEnd = prefs.getBoolean("pref_exception_call", false);
    }

    /**
     * Clearing overlayView lets the next showOverlay build a fresh overlay.
     */
    private void removeOverlay() {
        if (overlayView != null) {
            windowManager.removeView(overlayLayout);
            overlayView = null;
        }
    }

    // pool of twenty points
    private class PointPool {
        private Point AP1 = new Point(0, 0);
        private Point AP2 = new Point(0, 0);
        private Point AP3 = new Point(0, 0);
        private Point AP4 = new Point(0, 0);
        private Point AP5 = new Point(0, 0);
        private Point AP6 = new Point(0, 0);
        private Point AP7 = new Point(0, 0);
        private Point AP8 = new Point(0, 0);
        private Point AP9 = new Point(0, 0);
        private Point AP10 = new Point(0, 0);
        private Point AP11 = new Point(0, 0);
        private Point AP12 = new Point(0, 0);
        private Point AP13 = new Point(0, 0);
        private Point AP14 = new Point(0, 0);
        private Point AP15 = new Point(0, 0);
        private Point AP16 = new Point(0, 0);
        private Point AP17 = new Point(0, 0);
        private Point AP18 = new Point(0, 0);
        private Point AP19 = new Point(0, 0);
        private Point AP20 = new Point(0, 0);
    }
    private enum GestureAction {
        MOVE, ADJUST, TIMER, PAUSE_TIMER, SET_TIMER, HOME, S_UP, S_UP_SLOW, UP, DOWN, S_DOWN_SLOW, S_DOWN, HIDE
    }

    /**
     * The state extra selects one of three branches: ringing, off-hook, or any other state, which
     * is handled as call end.
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A ring that arrives while audio is already in a call is not handled as a new
            // incoming call.
            if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING) && audioManager.getMode()!=AudioManager.MODE_IN_CALL) {
                // incoming call ringing register listeners for events
                ringing = true;
                // Proximity is always used. With magnetic mode on and ringer silencing off, only
                // proximity and the magnetic field are registered.
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
                if (magneticSensor)
                    sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
                if (silenceRinger || !magneticSensor)
                    sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
                // Per-ring reset, so flags from the previous call cannot answer or end this one.
                lastEventTime = 0;
                volumeLowered = false;
                loweredFirst = false;
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                tiltSeen = false;
                actionTaken = false;
                recentlyFar = false;
                endGestureDone = false;
                gestureDone = false;
                pendingAnswerTone=false;
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The paid flag is reread at each ring; it decides whether idle switches live mode
                // off.
                isPaid = prefs.getBoolean("paid", false);
            } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Clearing ringing stops the proximity branch from sending the answer key again
                // during the call.
                ringing = false;
              if (pendingAnswerTone) {
                  if (answerTone)
                      callToneGenerator.startTone(ToneGenerator.TONE_CDMA_INTERCEPT, 100);
                  pendingAnswerTone = false;
              }
              // Vibrates when this service answered and the option is on.
              if ((vibrateOnAnswer && actionTaken) || (vibrateOnEnd && gestureDone)) {
                 Vibrator vtr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                  vtr.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
              }
                   // With neither end option on, all sensors stop. With endCallGesture on,
                   // proximity stays for the move-away check and the orientation sensors stop.
                   // With only gestureEnd on, the orientation sensor stays, except that gravity is
                   // dropped in magnetic mode.
                   if (!endCallGesture && !gestureEnd) {
                       sensorManager.unregisterListener(sensorListener);
                   } else {
                       if (endCallGesture) {
                           if (magneticSensor)
                               sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
                           if (silenceRinger || !magneticSensor)
                               sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY));
                       } else if (silenceRinger && magneticSensor) {
                           sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY));
                       }
                   }

            } else {
                // Any state other than ringing or off-hook is treated as the call being over.
                ringing = false;
                // if we silenced ringer, restore ringer on call end
                if (silenceRinger && savedVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
                }
                sensorManager.unregisterListener(sensorListener);
                // Cancels a countdown that is still pending, so the key is not sent after the call
                // has ended.
                if (timerActive) { stopTimer(); }
                    if (vibrateOnCallEnd) {
                    Vibrator vtr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vtr.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                // Without the paid flag, a call answered by this service turns live mode off in
                // both the stored preference and the field, and unregisters the receiver. This
                // keeps loadPreferences from unregistering it a second time.
                if (actionTaken && !isPaid) {
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("pref_live", false);
                    prefsEditor.apply();
                    liveMode = false;
                    unregisterReceiver(phoneStateReceiver);
                }
            }
        }
    }

    /**
     * Commands arrive as the "command" extra on the action registered in onServiceConnected; an
     * intent without that extra is ignored.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("command") == null) return;
            if (intent.getStringExtra("command").equals("refresh_live")) {
                // Updates only the flag; receiver registration is left to the "register_receiver"
                // command.
                liveMode = prefs.getBoolean("pref_live", false);
            } else if (intent.getStringExtra("command").equals("report")) {
                // send ready message on report request
                Intent i = new Intent("com.pelrovik.motionaccept.ACT_LISTENER_SERVICE");
                i.putExtra("message", "ready");
                // The reply goes out on a different action, carrying the message "ready".
                sendBroadcast(i);
            } else if (intent.getStringExtra("command").equals("refresh_values")) {
                // refresh values to keep up with user preferences
                loadPreferences();
            } else if (intent.getStringExtra("command").equals("register_receiver")) {
                // Register phone action receiver
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PHONE_STATE");
                registerReceiver(phoneStateReceiver, filter);
            }  else if (intent.getStringExtra("command").equals("recents")) {
                // open recent apps
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            } else if (intent.getStringExtra("command").equals("disable")) {
                // turn the service off
                disableSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister is wrapped in its own try block, because unregisterReceiver throws when
        // the receiver is not registered. One missing receiver must not stop the rest of the
        // cleanup.
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ignored) {
        }

        try {
            unregisterReceiver(extraReceiver);
        } catch (Exception ignored) { }
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
        callToneGenerator.release();
        callToneGenerator = null;
        beepToneGenerator.release();
        beepToneGenerator = null;
        // Removes any overlay that is still showing before the service goes away.
        stopTimer();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // mark service stopped in preferences
        prefsEditor.putBoolean("service_running", false);
        prefsEditor.apply();
    }
}
