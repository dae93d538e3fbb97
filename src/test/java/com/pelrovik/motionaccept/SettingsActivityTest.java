/*
 * Opens SettingsActivity as a user tap does: click an entry on MainActivity or
 * SettingsMainActivity, take the intent that the click started, and build the activity from that
 * intent, so the extras carried by the tap pick the screen. The tests check that the behaviour
 * screen hides the magnetic switch when no magnetic sensor exists, and that every changed value
 * sends one refresh_values to the service. They also check the info screens' theme and the actions
 * started by their entries.
 */
package com.pelrovik.motionaccept;

import static com.pelrovik.motionaccept.TestSupport.click;
import static com.pelrovik.motionaccept.TestSupport.commands;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every switch of the behaviour screen when a magnetic sensor exists; turning each one on must
     * send exactly one refresh_values.
     */
    private static final String[] SWITCHES = {"pref_magnetic", "pref_end_call", "pref_gesture_end", "pref_silence",
            "pref_raise_beep", "pref_vibrate_on_answer", "pref_exception_music", "pref_exception_call"};

    /** The screen that a tap on the key opens, started with the intent that the tap gave. */
    private static SettingsActivity open(PreferenceActivity from, String key) {
        click(from, key);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the tap started some other activity.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static SettingsActivity openFromMain(String key) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), key);
    }

    private static String speedEntry(int index) {
        // The summary shows the label of the chosen value: value "2" shows the entry at index 2.
        return TestSupport.app().getResources().getStringArray(R.array.pref_swipe_speed_entries)[index];
    }

    @Test
    public void behaviourWithoutMagneticSensorShowsTheTimerAndReportsItsChange() {
        SettingsActivity settings = openFromMain("pref_settings");
        // No magnetic sensor is registered in this test, so the magnetic switch is left out.
        assertNull(settings.findPreference("pref_magnetic"));
        ListPreference speed = (ListPreference) settings.findPreference("pref_swipe_speed");
        // Before any change, the summary shows the entry at index 3.
        assertEquals(speedEntry(3), speed.getSummary());

        speed.setValue("2");
        assertEquals(speedEntry(2), speed.getSummary());
        assertEquals(Collections.singletonList("refresh_values"), commands());
    }

    @Test
    public void behaviourWithMagneticSensorReportsEverySwitch() {
        SensorManager sensors = TestSupport.app().getSystemService(SensorManager.class);
        // Registered before the screen opens, so the magnetic switch is present and the cast in
        // the loop finds it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        SettingsActivity settings = openFromMain("pref_settings");
        for (String key : SWITCHES) {
            ((SwitchPreference) settings.findPreference(key)).setChecked(true);
        }
        assertEquals(Collections.nCopies(SWITCHES.length, "refresh_values"), commands());
    }

    @Test
    public void infoScreenOpensBatterySettingsRecentsAndWebPage() {
        AccService service = TestSupport.connectService();
        SettingsActivity info = openFromMain("pref_about");
        // The about screen uses AppTheme1.
        assertEquals(R.style.AppTheme1, (int) shadowOf(info).callGetThemeResId());

        click(info, "pref_battery_1");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(info).getNextStartedActivity().getAction());
        click(info, "pref_battery_3");
        // This entry makes the connected service perform the recents global action instead of
        // starting an activity.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
        click(info, "pref_battery_4");
        // The last entry opens a web page through ACTION_VIEW.
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.dontkillmyapp.com"), web.getData());
    }

    @Test
    public void howToUseOpensWithItsTheme() {
        // The "menu" extra 7 opens the how-to screen directly, without a tap, and that screen has
        // three entries.
        Intent intent = new Intent(TestSupport.app(), SettingsActivity.class).putExtra("menu", 7);
        SettingsActivity howTo = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(R.style.AppTheme1, (int) shadowOf(howTo).callGetThemeResId());
        assertEquals(3, howTo.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void settingsMenuOpensBehaviour() {
        SettingsMainActivity menu = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        // The settings menu lists four entries.
        assertEquals(4, menu.getPreferenceScreen().getPreferenceCount());
        // the timer's default is stored by the main screen, which the launcher always opens first
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity behaviour = open(menu, "pref_behavior");
        // The behaviour screen shows its own title in the action bar.
        assertEquals(TestSupport.string(R.string.pref_behavior), behaviour.getActionBar().getTitle());
        assertNotNull(behaviour.findPreference("pref_swipe_speed"));
    }
}
