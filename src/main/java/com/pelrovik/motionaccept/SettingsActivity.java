/*
 * Shows one of several preference screens, chosen by the integer "menu" extra, and turns each
 * saved preference change into a broadcast command that the listening service acts on. onCreate
 * picks the theme before the activity is built, resolves the paid flag, loads the XML screen for
 * the menu and wires its click handlers. onResume and onPause attach and detach
 * onSharedPreferenceChanged, so edits are handled only while the screen is in front. Appearance
 * keys broadcast "refresh_graphics", behaviour keys broadcast "refresh_values" or a landscape
 * command, and when paid is false the paid-only switches and lists are forced back to their free
 * values and an upgrade dialog is shown.
 */
package com.pelrovik.motionaccept;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ListView;

/**
 * MotionAccept SettingsActivity: This activity allows the user to change the graphics and options for the app.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Gates every Log.d call in this class; while it is false the log statements are skipped.
     */
    private boolean debugLogging = false;

    /**
     * Read by every paid-only branch of onSharedPreferenceChanged to choose between broadcasting
     * the change and resetting it; it is set once in onCreate.
     */
    private boolean paid;
    /**
     * When true, onCreate ignores the stored "paid" preference and sets paid to true, so the
     * free-mode reset branches below are not reached.
     */
    private boolean alwaysPaid = true;      // if always paid flags that app is full app not free one
    /**
     * Selects the screen that onCreate builds; it stays 0 when the intent is null or carries no
     * "menu" extra.
     */
    private int menuId;

    /**
     * The order matters: the theme must be chosen before super.onCreate, the paid flag must be set
     * before any change event can arrive, and the screen is loaded last so that findPreference
     * finds its entries.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

        // get the menu option that was retrievedd from the main activity
        Intent i = getIntent();
        if (i != null) {
            // getIntExtra returns the default 0 when the caller put no "menu" extra.
            menuId = i.getIntExtra("menu", 0);
            if (debugLogging) Log.d("MotionScroll", "menu = " + menuId);

            // the how to use and info menus use a different theme
            if (menuId == 7 || menuId == 8) {
                // This must run before super.onCreate builds the window, otherwise the help and
                // info screens would still be drawn with the default theme.
                setTheme(R.style.AppTheme1);
            }
        }

        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // flag if paid version installed (always paid switches the code between free and full app)
        if (!alwaysPaid) {
            // In free mode the stored flag decides, and it defaults to false when no "paid" key
            // has been saved yet.
            paid = sharedPrefs.getBoolean("paid", false);
        } else {
            paid = true;
        }
        if (debugLogging) Log.d("MotionScroll", "paid = " + paid);

        // hide the listview dividers
        ListView listview = getListView();
        // setDivider resets the divider height from the drawable's intrinsic size, so the explicit
        // height of 0 on the next line must come after it to leave no gap between rows.
        listview.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listview.setDividerHeight(0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // select the menu to show based on the retrieved menu index from the main activity
        switch (menuId) {
            case 4: // display the behaviour menu
                // The behaviour screen is the one opened with menu 4; it also removes the magnetic
                // toggle and fills in the swipe speed summary.
                addPreferencesFromResource(R.xml.preferences_behavior);
                getActionBar().setTitle(R.string.pref_behavior);

                // if no magnetic sensor available then remove preference
                SensorManager mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
                // getDefaultSensor returns null on devices without a magnetometer.
                Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensor == null) {  // is the magnetic sensor present?
                    // With the toggle removed, the user cannot change "pref_magnetic" from this
                    // screen, so its branch in onSharedPreferenceChanged is not triggered here.
                    getPreferenceScreen().removePreference(getPreferenceManager().findPreference("pref_magnetic"));
                }

                // setup the speed slider and display the value in the summary
                Preference preference = findPreference("pref_swipe_speed");
                // The stored value is a decimal index into the entries array; for example "2"
                // shows the third entry. The "" default makes Integer.parseInt throw
                // NumberFormatException, so the key must already hold a number when this screen
                // opens.
                String value = prefs.getString("pref_swipe_speed", "");
                preference.setSummary(getResources().getStringArray(R.array.pref_swipe_speed_entries)[Integer.parseInt(
                        value)]);

                break;
            case 7: // display the help notes and FAQ
                // The help screen shows only static entries, so it needs no handlers.
                addPreferencesFromResource(R.xml.preferences_how_to_use);
                getActionBar().setTitle("How to use");
                break;
            case 8: // display the info menu
                // The info screen wires click handlers on three of its entries.
                addPreferencesFromResource(R.xml.preferences_info);
                getActionBar().setTitle(R.string.pref_lock);

                // setup the on click handlers for the info options
                findPreference("pref_battery_1").setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            // Returning false leaves the click unconsumed, so Preference still
                            // runs its own default handling after this listener.
                            public boolean onPreferenceClick(Preference preference) {
                                // open the android battery optimization settings
                                Intent dozeIntent = new Intent();
                                // This opens the system list of apps and their battery
                                // optimization state, where the user can exempt this app.
                                dozeIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(dozeIntent);
                                return false;
                            }
                        });
                findPreference("pref_battery_3").setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                // send the recents command to the main service
                                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                                it2.putExtra("command", "recents");

                                // The broadcast is implicit: any receiver registered for this
                                // action gets it.
                                sendBroadcast(it2);
                                if (debugLogging) Log.d("MotionScroll", "recents command sent");
                                return false;
                            }
                        });
                findPreference("pref_battery_4").setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                // load the "do not kill my app" website
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The page opens in whatever app handles ACTION_VIEW for web
                                // links; if no app can handle it, startActivity throws
                                // ActivityNotFoundException.
                                intent.setData(Uri.parse("https://www.dontkillmyapp.com"));
                                startActivity(intent);
                                return false;
                            }
                        });
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the listener never stays attached to
        // the preferences after the screen leaves the foreground, and changes made while paused
        // are not handled here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, which is when change events start to be delivered
        // to onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A single if/else chain on the key: each branch sends at most one broadcast. The listener
     * also fires for writes this method makes itself through setChecked or setValue, and the
     * free-mode branches depend on that second call to behave correctly.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (debugLogging) Log.d("MotionScroll", "key = " + key);

        // listen to changes in the preferences and act based on the preference key
        // in some cases a dialog will be shown to tell the user the feature is available
        // in the paid version

        // first check for any changes that need graphics refreshed
        if (key.equals("pref_size")) {
            // update cursosr size on main service
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            // This turns the stored index into the readable label; for example "1" shows the
            // second entry of pref_size_entries. Non-numeric or out-of-range values throw here,
            // before the broadcast.
            connectionPref.setSummary(getResources().getStringArray(R.array.pref_size_entries)[Integer
                    .parseInt(value)]);

            // Appearance keys ask the service to redraw, not to reload its values.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_graphics");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_graphics command sent");

        } else if (key.equals("pref_cursor_color")) {
            // update cursor color on main service
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            // This uses the same index-to-label step as for pref_size, with the cursor colour
            // entries.
            connectionPref.setSummary(
                    getResources().getStringArray(R.array.pref_cursor_color_entries)[Integer.parseInt(
                            value)]);

            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_graphics");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_graphics command sent");

        } else if (key.equals("pref_cursor_stroke")) {
            // update cursor stroke size on main service
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            // This uses the same index-to-label step, with the stroke width entries.
            connectionPref.setSummary(
                    getResources().getStringArray(R.array.pref_cursor_stroke_entries)[Integer.parseInt(
                            value)]);

            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_graphics");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_graphics command sent");

        } else if (key.equals("pref_cursor_dot")) {
            // update center dot size on main service
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            // This uses the same index-to-label step, with the centre dot entries.
            connectionPref.setSummary(
                    getResources().getStringArray(R.array.pref_cursor_dot_entries)[Integer.parseInt(
                            value)]);

            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_graphics");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_graphics command sent");

        } else if (key.equals("pref_cursor_alpha")) {
            // update alpha of the pointer on main service
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            // This uses the same index-to-label step, with the alpha entries.
            connectionPref.setSummary(
                    getResources().getStringArray(R.array.pref_cursor_alpha_entries)[Integer.parseInt(
                            value)]);

            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_graphics");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_graphics command sent");

            // then handle any changes to settings that need the setup in the service refreshing
        } else if (key.equals("pref_show_scroll")) {
            // Free-mode trace: the user turns the switch on, isChecked is true, so no dialog is
            // shown yet; setChecked(false) then writes false, which calls this method again, and
            // on that second call isChecked is false, so the dialog appears and setChecked(false)
            // writes nothing new.
            if (!paid) {
                SwitchPreference connectionPref = (SwitchPreference) findPreference(key);
                // isChecked already holds the new value, because SwitchPreference updates its
                // state before it persists it and the listener runs.
                if (!connectionPref.isChecked()) {
                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
                // This write runs in both calls, but only the first one changes the stored value
                // and fires the listener again.
                connectionPref.setChecked(false);
            } else {
                // In the paid mode the service only needs to reload its settings.
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_landscape_enabled")) {
            // when the screen is landscape (width >= height) enable or disable landscape mode directly,
            // otherwise just refresh the values in the service
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics reports the full display size, including system bars, in the current
            // orientation; for example 2400 by 1080 takes the landscape branch, and a square
            // display also counts as landscape.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(metrics);
            if (metrics.widthPixels >= metrics.heightPixels) {
                SwitchPreference connectionPref = (SwitchPreference) findPreference(key);
                // In landscape the new switch state is applied directly as an enable or disable
                // command.
                if (connectionPref.isChecked()) {
                    Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                    it2.putExtra("command", "enable_landscape");

                    sendBroadcast(it2);
                    if (debugLogging) Log.d("MotionScroll", "enable_landscape command sent");
                } else {
                    Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                    it2.putExtra("command", "disable_landscape");

                    sendBroadcast(it2);
                    if (debugLogging) Log.d("MotionScroll", "disable_landscape command sent");
                }

            } else {
                // In portrait only the stored value changes, and the service picks it up by
                // reloading its values.
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_exception_music")) {
            // This setting has no paid check, so every change is forwarded.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_exception_call")) {
            // This setting has no paid check either.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_end_call")) {
            // This follows the same free-mode reset and re-entry as "pref_show_scroll": the dialog
            // is shown on the second call.
            if (!paid) {
                SwitchPreference connectionPref = (SwitchPreference) findPreference(key);
                if (!connectionPref.isChecked()) {
                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
                connectionPref.setChecked(false);
            } else {
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_gesture_end")) {
            // This follows the same free-mode reset and re-entry as "pref_show_scroll".
            if (!paid) {
                SwitchPreference connectionPref = (SwitchPreference) findPreference(key);
                if (!connectionPref.isChecked()) {
                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
                connectionPref.setChecked(false);
            } else {
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_raise_beep")) {
            // This setting has no paid check.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_magnetic")) {
            // This reaches the service only when the toggle is still on screen, that is, when a
            // magnetometer was found in onCreate.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");
            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_vibrate_on_answer")) {
            // This setting has no paid check.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        } else if (key.equals("pref_silence")) {
            // This follows the same free-mode reset and re-entry as "pref_show_scroll".
            if (!paid) {
                SwitchPreference connectionPref = (SwitchPreference) findPreference(key);
                if (!connectionPref.isChecked()) {
                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
                connectionPref.setChecked(false);
            } else {
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_swipe_len")) {
            // Free-mode trace: choosing "6" fails the test, so setValue("4") writes the free
            // default and fires this method again, where "4" matches and nothing happens; the
            // dialog is shown once, from the first call.
            if (!paid) {
                ListPreference connectionPref = (ListPreference) findPreference(key);
                // getValue reads the list's current value, which already holds the new choice.
                String value = connectionPref.getValue();
                if (value.equals("4")) {
                    // already the free default, nothing to do

                } else {
                    // set back to free default
                    connectionPref.setValue("4");

                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    // The dialog is built after the reset, and the list is left at "4" however the
                    // dialog is closed.
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            } else {
                Preference connectionPref = findPreference(key);
                // Set summary to be the user-description for the selected value
                String value = sharedPreferences.getString(key, "");
                // Unlike the other lists, the label index is offset by one; for example "2" shows
                // entry 3, so the entries array needs one more item than the highest stored value.
                connectionPref.setSummary(
                        getResources().getStringArray(R.array.pref_swipe_len_entries)[Integer.parseInt(
                                value) + 1]);
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_swipe_timeout")) {
            // This follows the same free-mode pattern as the swipe length, with "1" as the only
            // value allowed.
            if (!paid) {
                ListPreference connectionPref = (ListPreference) findPreference(key);
                String value = connectionPref.getValue();
                if (value.equals("1")) {
                    // already the free default, nothing to do

                } else {
                    // set back to free default
                    connectionPref.setValue("1");

                    // tell user need to pay
                    AlertDialog.Builder alertDialogBuilder;
                    // The dialog only informs the user; the value was already reset to "1" before
                    // it opens.
                    alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setMessage(R.string.upgrade_popup_text);
                    alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            } else {
                Preference connectionPref = findPreference(key);
                // Set summary to be the user-description for the selected value
                String value = sharedPreferences.getString(key, "");
                // The stored value is used as the index directly; for example "0" shows the first
                // entry.
                connectionPref.setSummary(
                        getResources().getStringArray(R.array.pref_swipe_timeout_entries)[Integer.parseInt(
                                value)]);
                Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                it2.putExtra("command", "refresh_values");

                sendBroadcast(it2);
                if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
            }
        } else if (key.equals("pref_swipe_speed")) {
            // The swipe speed has no paid check, and its summary uses the same indexing as in
            // onCreate, so both places show the same label.
            Preference connectionPref = findPreference(key);
            // Set summary to be the user-description for the selected value
            String value = sharedPreferences.getString(key, "");
            connectionPref.setSummary(
                    getResources().getStringArray(R.array.pref_swipe_speed_entries)[Integer.parseInt(
                            value)]);
            // Any speed change also makes the service reload its values.
            Intent it2 = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            it2.putExtra("command", "refresh_values");

            sendBroadcast(it2);
            if (debugLogging) Log.d("MotionScroll", "refresh_values command sent");
        }
    }

}
