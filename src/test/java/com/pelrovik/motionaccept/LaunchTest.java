/*
 * Launches the app from the launch intent that the package manager reports for this package, and
 * checks the first screen that appears. The main list must hold exactly five entries, as key and
 * title in order, and the info and lock entries must be absent. The first onboarding page lies
 * over the list, with the second page and the action bar hidden. The list and that page are
 * written out as text: the list is asserted exactly, and the page is printed for reading only.
 */
package com.pelrovik.motionaccept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does: the launcher activity that the manifest names, on its first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsListAndFirstOnboardingPage() throws Exception {
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // asSubclass throws if the named component is not an Activity, and the cast to
        // MainActivity below fails if the launcher is some other activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        PreferenceScreen list = activity.getPreferenceScreen();
        StringBuilder screen = new StringBuilder("List:");
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            // Each line is "key: title"; live is off in fresh preferences, so its title is the
            // pref_live_on text.
            screen.append("\n  ").append(list.getPreference(i).getKey()).append(": ").append(list.getPreference(i).getTitle());
        }
        assertEquals("List:\n  pref_live: " + TestSupport.string(R.string.pref_live_on)
                + "\n  pref_settings: " + TestSupport.string(R.string.pref_settings)
                + "\n  pref_about: " + TestSupport.string(R.string.pref_about)
                + "\n  pref_upgrade: " + TestSupport.string(R.string.pref_upgrade)
                + "\n  pref_disable: " + TestSupport.string(R.string.pref_disable), screen.toString());
        assertNull(activity.findPreference("pref_info"));
        assertNull(activity.findPreference("pref_lock"));

        // The onboarding page is taken as the parent of the first page's button.
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.button).getParent();
        assertTrue(page.isShown());
        assertFalse(activity.findViewById(R.id.button2).isShown());
        assertFalse(activity.getActionBar().isShowing());
        screen.append("\nOver it, onboarding page 1:");
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            // Every child is cast to TextView, so a child of another kind makes the test throw.
            screen.append("\n  ").append(child.getClass().getSimpleName()).append(": ").append(((TextView) child).getText());
        }
        System.out.println(screen);
    }
}
