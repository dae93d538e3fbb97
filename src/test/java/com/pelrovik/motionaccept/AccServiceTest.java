/*
 * Drives the accessibility service through Robolectric the way a real call would. Phone-state
 * broadcasts and command broadcasts go through the app's broadcast path, and fake proximity,
 * gravity and magnetic events reach whatever sensor listeners the service has registered. Each
 * test writes its preferences first and then connects the service, because the service reads its
 * switches when it connects or on a "refresh_values" command. Results are read back from shadows:
 * global actions performed, overlay windows, tones played, vibration length, ringer volume and the
 * listeners still registered. Purchases are static billing state, so they are cleared after every
 * test.
 */
package com.pelrovik.motionaccept;

import static com.pelrovik.motionaccept.TestSupport.app;
import static com.pelrovik.motionaccept.TestSupport.idleFor;
import static com.pelrovik.motionaccept.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityInteractionClient;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {

    /**
     * The global action the assertions expect: answering adds one entry and ending the call adds
     * another, so an answered and ended call gives two.
     */
    private static final int HEADSET_HOOK = 10;
    /**
     * Only used as a template: phone() copies it with new Intent(PHONE_STATE) before adding the
     * state, so this instance keeps no extra and can serve as the filter for the receiver check at
     * the end.
     */
    private static final Intent PHONE_STATE = new Intent("android.intent.action.PHONE_STATE");

    private AccService service;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    private Sensor proximity;
    private Sensor gravity;
    private Sensor magnetic;

    /**
     * Runs before every test so the service can read call state and finds all three sensors when
     * it asks the SensorManager for them.
     */
    @Before
    public void phoneWithSensorsAndPermission() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sensorManager = app().getSystemService(SensorManager.class);
        audioManager = app().getSystemService(AudioManager.class);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, far() reports exactly the maximum range and near() reports 0,
        // which is fully covered.
        shadowOf(proximity).setMaximumRange(5f);
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(gravity);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnetic);
    }

    @After
    public void emptyStore() {
        BillingClient.clearPurchases();
    }

    /** Live mode and the given switches on, then the service connects. */
    private void connect(String... switches) {
        // Written before the service connects, because the service takes its values when it
        // connects; apply() updates the in-memory preferences at once, so the service already sees
        // them.
        prefs().edit().putBoolean("pref_live", true).apply();
        for (String key : switches) {
            prefs().edit().putBoolean(key, true).apply();
        }
        service = TestSupport.connectService();
    }

    /** Sends and lets a frame pass: while the overlay animates, its layout pass holds the queue until the next frame. */
    private static void send(Intent intent) {
        app().sendBroadcast(intent);
        // Advances the main looper clock by 20 ms, so the receiver runs along with any work it
        // posts that falls due in that time.
        idleFor(20);
    }

    private static void phone(String state) {
        send(new Intent(PHONE_STATE).putExtra("state", state));
    }

    private static void command(String command) {
        send(new Intent(TestSupport.SERVICE_ACTION).putExtra("command", command));
    }

    /**
     * Only listeners registered for this sensor receive the event; if the service registered none,
     * the event has no effect, which is how the magnetic test shows that gravity is ignored.
     */
    private void sense(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private void near() {
        sense(proximity, 0f);
    }

    private void far() {
        sense(proximity, 5f);
    }

    private void upright() {
        // Gravity along +y means the phone is held upright; +z means lying face up and -z means
        // face down.
        sense(gravity, 0f, 9.81f, 0f);
    }

    private void flat() {
        sense(gravity, 0f, 0f, 9.81f);
    }

    private void faceDown() {
        sense(gravity, 0f, 0f, -9.81f);
    }

    /** Rings, is raised to the ear and answered by the service. */
    private void answer() {
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        upright();
        near();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    private List<Integer> actions() {
        // Kept in the order performed, so a second answer or a hang-up shows up as a further
        // HEADSET_HOOK entry.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private List<View> overlays() {
        // These are the views the service has added through its own WindowManager; while the
        // end-call countdown is pending there is one.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    private static List<Integer> tones() {
        List<Integer> types = new ArrayList<>();
        // The played tones are static shadow state, so the list holds every tone played in this
        // test, in order.
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            types.add(tone.type());
        }
        return types;
    }

    private long vibration() {
        // The duration in milliseconds of the latest vibration request on the app's vibrator.
        return shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds();
    }

    @Test
    public void connectStoresRunningIgnoresAMissingCommandAndAnswersReport() {
        connect();
        // Connecting alone stores service_running.
        assertTrue(prefs().getBoolean("service_running", false));
        send(new Intent(TestSupport.SERVICE_ACTION)); // no command extra: ignored
        command("report");
        // A single "ready" shows that the intent without a command produced no reply of its own;
        // otherwise the list would hold two entries.
        assertEquals(Collections.singletonList("ready"), TestSupport.sent(TestSupport.STATUS_ACTION, "message"));
    }

    @Test
    public void disableCommandTurnsTheServiceOff() {
        connect();
        // the connection that the system hands a bound accessibility service, recording its calls
        List<String> calls = new ArrayList<>();
        // Every call on this connection only records the method's name and returns null, so the
        // assertion checks that disableSelf was the one and only call.
        IAccessibilityServiceConnection system = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // The service looks up its system connection by id; setting its id to 7 and registering
        // the proxy under 7 routes those calls to the proxy.
        ReflectionHelpers.setField(service, "mConnectionId", 7);
        AccessibilityInteractionClient.addConnection(7, system, false);

        command("disable");
        assertEquals(Collections.singletonList("disableSelf"), calls);
    }

    @Test
    public void registerReceiverCommandListensToThePhone() {
        service = TestSupport.connectService();
        // Live is off here, so sensor listeners only appear on ringing because this command
        // registered the phone-state receiver.
        command("register_receiver");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void raisedAndBroughtNearAnswersOnceWithToneAndVibration() {
        connect("pref_exception_music", "pref_vibrate_on_answer");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        upright();
        near();
        // The second near() while still ringing must not answer again: the list keeps a single
        // entry.
        near();
        assertEquals(Collections.singletonList(HEADSET_HOOK), actions());

        // With these two switches on, going off-hook plays tone type 36 and vibrates for 100 ms.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(Collections.singletonList(36), tones());
        assertEquals(100, vibration());
    }

    @Test
    public void magneticFieldTiltAnswersWithPrefMagnetic() {
        connect("pref_magnetic");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // the gravity sensor is not read with pref_magnetic
        upright();
        near();
        assertTrue(actions().isEmpty());
        sense(magnetic, 0f, -30f, 0f);
        near();
        assertEquals(Collections.singletonList(HEADSET_HOOK), actions());
    }

    @Test
    public void noAnswerWhileLiveIsOffWithoutTiltOrJustAfterFar() {
        service = TestSupport.connectService();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // With live off, ringing registers no sensor listeners at all.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        prefs().edit().putBoolean("pref_live", true).apply();
        // The live switch written after connecting only takes effect once this command makes the
        // service reload its values.
        command("refresh_values");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Lying flat gives no tilt, so covering the sensor does not answer.
        flat();
        near();
        assertTrue(actions().isEmpty());

        upright();
        far();
        // Covered right after far is ignored; after 1000 ms the same near() answers, so the pause
        // after far is at most 1000 ms.
        near();
        assertTrue(actions().isEmpty());
        idleFor(1000);
        near();
        assertEquals(Collections.singletonList(HEADSET_HOOK), actions());
    }

    @Test
    public void movingAwayEndsTheCallWhenTheTimerRunsOutUnlessCancelled() {
        // With the choreographer paused, frames come only as the looper clock moves, which is what
        // the idle steps below do.
        ShadowChoreographer.setPaused(true);
        // Speed "2" gives a countdown that has not fired at 1900 ms after far() but has fired by
        // 2100 ms.
        prefs().edit().putString("pref_swipe_speed", "2").apply();
        connect("pref_end_call");
        answer();
        // The audio manager reports an ongoing call before the phone is moved away.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        far();
        // Moving away starts the countdown and shows its overlay.
        assertEquals(1, overlays().size());
        idleFor(1900);
        assertEquals(Collections.singletonList(HEADSET_HOOK), actions());
        idleFor(200);
        assertEquals(Arrays.asList(HEADSET_HOOK, HEADSET_HOOK), actions());
        // The second hook is the hang-up, and the overlay goes with it.
        assertTrue(overlays().isEmpty());

        near();
        far();
        // A new near-then-far starts a second countdown; tapping button6 on its overlay cancels
        // it, so 3000 ms later there are still only the two earlier actions.
        overlays().get(0).findViewById(R.id.button6).performClick();
        assertTrue(overlays().isEmpty());
        idleFor(3000);
        assertEquals(2, actions().size());
    }

    @Test
    public void timerZeroTakenByRefreshEndsTheCallAtOnce() {
        prefs().edit().putString("pref_swipe_speed", "2").apply();
        connect("pref_end_call");
        // Changed after connecting, so the value "0" reaches the service only through the refresh
        // command.
        prefs().edit().putString("pref_swipe_speed", "0").apply();
        command("refresh_values");
        answer();

        far();
        // With timer "0", far() hangs up at once: there is no overlay and no idle step between far
        // and the assertion.
        assertEquals(Arrays.asList(HEADSET_HOOK, HEADSET_HOOK), actions());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void faceDownOnTheTableEndsTheCall() {
        connect("pref_gesture_end");
        answer();

        // face down in the air: the sensor is not covered
        far();
        faceDown();
        assertEquals(1, actions().size());

        near();
        faceDown();
        // Face down with the sensor covered, as on a table, hangs up.
        assertEquals(Arrays.asList(HEADSET_HOOK, HEADSET_HOOK), actions());
    }

    @Test
    public void pickingUpQuietsTheRingerUntilTheCallEnds() {
        // The ringer starts at 7, so the change to 1 and the return to 7 are both visible.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        connect("pref_silence", "pref_raise_beep");
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        flat();
        // Going from flat to upright while ringing is the pick-up that lowers the ringer.
        upright();
        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        idleFor(200);
        // Within 200 ms of the pick-up, tone type 44 has played twice.
        assertEquals(Arrays.asList(44, 44), tones());

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // The ringer volume is put back once the call state goes idle.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void callEndStopsSensorsAndTimerAndFreeLiveSwitchesOff() {
        ShadowChoreographer.setPaused(true);
        connect("pref_end_call", "pref_exception_call");
        answer();
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        // An end-call countdown is running when the call ends.
        far();

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertTrue(overlays().isEmpty());
        // With pref_exception_call on, the call end is marked by a 100 ms vibration.
        assertEquals(100, vibration());
        idleFor(3000);
        // 3000 ms after the call ended, only the answer action exists, so the countdown was
        // cancelled rather than left to fire.
        assertEquals(1, actions().size());

        // Without the paid flag, the call end turns live off and drops the phone-state receiver,
        // so the next ring registers no listeners.
        assertFalse(prefs().getBoolean("pref_live", true));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertFalse(shadowOf(app()).hasReceiverForIntent(PHONE_STATE));
    }

    @Test
    public void paidLiveStaysOnAfterTheCall() {
        BillingClient.addPurchase("premium");
        // Starting the main screen finds the stored purchase and records paid in the preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(prefs().getBoolean("paid", false));
        connect();
        answer();

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(prefs().getBoolean("pref_live", false));
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // The paid version keeps live on, so the next ring registers sensor listeners again.
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
