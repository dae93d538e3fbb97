/*
 * Every helper reads or drives Robolectric's per-test environment. Broadcasts are read from the
 * shadow application's record instead of being received, so commands() sees what the activities
 * sent even when no service is running. The dialog helpers act on the most recently shown alert
 * dialog. click and clickDialog idle the main looper afterwards, so work posted by the click has
 * run before a test asserts.
 */
package com.pelrovik.motionaccept;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: the app's broadcasts, the main looper, the service as Android starts it. */
final class TestSupport {
    /**
     * Commands to the service travel on this action, with the command in the "command" extra.
     */
    static final String SERVICE_ACTION = "com.pelrovik.motionaccept.ACC_LISTENER_SERVICE";
    /**
     * The service's replies travel on this action, with the text in the "message" extra.
     */
    static final String STATUS_ACTION = "com.pelrovik.motionaccept.ACT_LISTENER_SERVICE";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** The extras of every broadcast sent so far on the given action. */
    static List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Kept in send order; an intent on the action without the extra adds a null entry.
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    /** The commands sent to the service so far. */
    static List<String> commands() {
        return sent(SERVICE_ACTION, "command");
    }

    static void idle() {
        // Runs everything due now without moving the clock; idleFor moves the clock forward and
        // runs delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The service as the system binds it once the user turns it on. */
    static AccService connectService() {
        AccService service = Robolectric.setupService(AccService.class);
        // setupService runs onCreate but does not bind, so onServiceConnected is called here as
        // the system would call it on connecting.
        service.onServiceConnected();
        return service;
    }

    /** The accessibility settings list the service as on, as after the user turned it on. */
    static void serviceOn(boolean phonePermission) {
        // Stored as package/class, the form in which the system lists an enabled accessibility
        // service.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pelrovik.motionaccept/com.pelrovik.motionaccept.AccService");
        if (phonePermission) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
    }

    static void click(PreferenceActivity activity, String key) {
        // Performing the click with the screen as parent runs the entry's listener, or starts its
        // intent, as a tap would.
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    static String dialogMessage(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String dialogMessage() {
        // Throws if no alert dialog has been shown yet.
        return dialogMessage(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
