/*
 * Walks WelcomeActivity through its five pages under Robolectric, clicking button to button5 in
 * turn. Button2 opens the accessibility settings, and button4 opens the overlay-permission screen
 * for this package. After each of those screens, a resume either keeps the page and shows a toast,
 * or moves on once TestSupport.connectService or ShadowSettings has made the check pass.
 */
package com.pelrovik.motionaccept;

import static com.pelrovik.motionaccept.TestSupport.commands;
import static com.pelrovik.motionaccept.TestSupport.idle;
import static com.pelrovik.motionaccept.TestSupport.idleFor;
import static com.pelrovik.motionaccept.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void fivePagesFromServiceToOverlayPermission() {
        // setup() takes the activity through create, start and resume, so the first page is
        // already on screen.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.button).isShown());
        activity.findViewById(R.id.button).performClick();
        activity.findViewById(R.id.button2).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // back without the service: the report goes unanswered
        controller.pause().resume();
        idleFor(100);
        assertEquals(string(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button2).isShown());

        TestSupport.connectService();
        // Clears the earlier toast so that assertNull below proves this resume showed none.
        ShadowToast.reset();
        controller.pause().resume();
        idleFor(100);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.prefs().getBoolean("pref_running", false));
        assertTrue(activity.findViewById(R.id.button3).isShown());

        activity.findViewById(R.id.button3).performClick();
        activity.findViewById(R.id.button4).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package URI makes the system open this app's own overlay permission page rather than
        // the list of all apps.
        assertEquals(Uri.parse("package:com.pelrovik.motionaccept"), overlay.getData());

        // back without the permission
        controller.pause().resume();
        idle();
        assertEquals(string(R.string.toast_overlay_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button4).isShown());
        assertFalse(commands().contains("show_overlay"));

        // From here Settings.canDrawOverlays returns true, so the next resume sees the permission
        // as granted.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        idle();
        // The whole log is compared, so show_overlay must come once and last, after exactly two
        // reports.
        assertEquals(Arrays.asList("report", "report", "show_overlay"), commands());
        assertTrue(activity.findViewById(R.id.button5).isShown());
        activity.findViewById(R.id.button5).performClick();
        // Clicking button5 on the last page ends the flow by finishing the activity.
        assertTrue(activity.isFinishing());
    }
}
