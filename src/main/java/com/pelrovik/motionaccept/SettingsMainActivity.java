/*
 * Top-level settings menu: it loads a fixed preference screen whose four entries each open
 * SettingsActivity with a different integer "menu" extra, which that activity uses to choose its
 * theme and screen. It attaches itself as a preference-change listener only while resumed, and its
 * handler only logs the key that changed.
 */
package com.pelrovik.motionaccept;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ListView;

/**
 * SettingsMainActivity This activity allows the user to pick between the behavior, cursor, panel and quick actions
 * menus.
 */
public class SettingsMainActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * While this is true, every click and preference change in this screen is logged.
     */
    private boolean debugLogging = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_settings_main);
        getActionBar().setTitle("Settings");

        // hide the listview dividers and space the items 10dp apart
        ListView listview = getListView();
        // The transparent divider goes in first because setDivider resets the height; the explicit
        // height then turns the dividers into blank spacing.
        listview.setDivider(new ColorDrawable(Color.TRANSPARENT));
        // This converts 10dp to pixels for the current density, for example 20 pixels at density
        // 2.0; the cast truncates any fraction.
        listview.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                .getDisplayMetrics()));

        // setup on click handlers for the menu choices
        findPreference("pref_behavior").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugLogging) Log.d("MotionScroll", "pref_behavior clicked");
                        // An explicit intent targets SettingsActivity, which reads "menu" in its
                        // onCreate before it builds the screen.
                        Intent newActivity = new Intent(SettingsMainActivity.this, SettingsActivity.class);
                        // Menu 4 selects the behaviour screen, with the magnetometer check and the
                        // swipe speed summary.
                        newActivity.putExtra("menu", 4);
                        startActivity(newActivity);
                        // Returning false lets Preference still run its default click handling
                        // after the activity starts.
                        return false;
                    }
                });
        findPreference("pref_cursor").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugLogging) Log.d("MotionScroll", "pref_cursor clicked");
                        Intent newActivity = new Intent(SettingsMainActivity.this, SettingsActivity.class);
                        // Passing 0 gives the same menuId that SettingsActivity uses when no extra
                        // is present.
                        newActivity.putExtra("menu", 0);
                        startActivity(newActivity); // calls up a list of appearance settings
                        return false;
                    }
                });
        findPreference("pref_panel").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugLogging) Log.d("MotionScroll", "pref_panel clicked");
                        Intent newActivity = new Intent(SettingsMainActivity.this, SettingsActivity.class);
                        // Each entry differs only in the "menu" number it passes.
                        newActivity.putExtra("menu", 5);
                        startActivity(newActivity);
                        return false;
                    }
                });
        findPreference("pref_quick_actions").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (debugLogging) Log.d("MotionScroll", "pref_quick_actions clicked");
                        Intent newActivity = new Intent(SettingsMainActivity.this, SettingsActivity.class);
                        newActivity.putExtra("menu", 6);
                        startActivity(newActivity);
                        return false;
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with onResume, so no listener stays registered while the menu is off screen.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens again on every resume.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only logs the key; no setting changed here sends anything to the service.
        if (debugLogging) Log.d("MotionScroll", "key = " + key);

        // nothing to check yet
    }

}
