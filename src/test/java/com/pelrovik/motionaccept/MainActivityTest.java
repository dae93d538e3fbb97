/*
 * Drives MainActivity through Robolectric's activity controller: the onboarding pages, the live
 * switch, disabling, upgrading through the billing client and the lock help for one manufacturer.
 * The activity reaches the service only by broadcasts, so tests read the commands it sent from the
 * recorded broadcasts. TestSupport.connectService or serviceOn stand in for the user switching the
 * service on. comeBack pauses and resumes the same instance so the activity repeats its
 * resume-time checks. Purchases are static billing state and are cleared after every test.
 */
package com.pelrovik.motionaccept;

import static com.pelrovik.motionaccept.TestSupport.click;
import static com.pelrovik.motionaccept.TestSupport.clickDialog;
import static com.pelrovik.motionaccept.TestSupport.commands;
import static com.pelrovik.motionaccept.TestSupport.dialogMessage;
import static com.pelrovik.motionaccept.TestSupport.idle;
import static com.pelrovik.motionaccept.TestSupport.idleFor;
import static com.pelrovik.motionaccept.TestSupport.prefs;
import static com.pelrovik.motionaccept.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so comeBack can pause and resume the very activity the test started; set either by
     * start() or directly by a test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void emptyStore() {
        BillingClient.clearPurchases();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The user comes back from another screen. */
    private void comeBack() {
        // Resuming makes the activity repeat its resume-time work, such as the "report" command
        // and the purchase query; idle then runs what that work posted.
        controller.pause().resume();
        idle();
    }

    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void onboardingReachesTheServiceAndEnds() {
        MainActivity activity = start();
        activity.findViewById(R.id.button).performClick();
        assertTrue(activity.findViewById(R.id.button2).isShown());

        activity.findViewById(R.id.button2).performClick();
        // The second page's button sends the user to the accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(activity).getAction());
        // back without turning the service on: no answer to "report"
        comeBack();
        idleFor(100);
        assertEquals(Arrays.asList("report"), commands());
        // Nothing answers "report", so within 100 ms of idling the not-running toast is shown.
        assertEquals(string(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());

        TestSupport.connectService();
        ShadowToast.reset();
        comeBack();
        // With the service connected, "report" gets an answer: no toast, pref_running is stored,
        // page 3 is shown with its 3a title, and only READ_PHONE_STATE is requested.
        idleFor(100);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("pref_running", false));
        assertTrue(activity.findViewById(R.id.button3).isShown());
        assertEquals(string(R.string.welcome_title3a), ((TextView) activity.findViewById(R.id.title3)).getText().toString());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission result is fed by hand with request code 1, the way the system would
        // return it after the grant.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.button3).performClick();
        assertTrue(activity.findViewById(R.id.button4).isShown());

        activity.findViewById(R.id.button4).performClick();
        Intent battery = nextStarted(activity);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request names this package as a package: URI.
        assertEquals(Uri.parse("package:com.pelrovik.motionaccept"), battery.getData());
        comeBack();
        // On return, page 4 is gone and the action bar is shown, so onboarding has ended.
        assertFalse(activity.findViewById(R.id.button4).isShown());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void batteryExemptAppEndsOnboardingAtPage3() {
        MainActivity activity = start();
        activity.findViewById(R.id.button).performClick();
        TestSupport.connectService();
        comeBack();
        // Exempt from battery optimisation before page 3's button is tapped, so the battery page
        // is skipped and onboarding ends there.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        activity.findViewById(R.id.button3).performClick();
        assertFalse(activity.findViewById(R.id.button3).isShown());
        assertFalse(activity.findViewById(R.id.button4).isShown());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void serviceOnWithoutPhonePermissionStartsAtPage3AndRefusalDisables() {
        // The service is listed as on, but READ_PHONE_STATE is not granted.
        TestSupport.serviceOn(false);
        MainActivity activity = start();
        assertFalse(activity.findViewById(R.id.button).isShown());
        assertTrue(activity.findViewById(R.id.button3).isShown());
        assertEquals(string(R.string.welcome_text3a), ((TextView) activity.findViewById(R.id.text3)).getText().toString());
        // Starting this way, the activity asks for both phone permissions at once.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A denial sends "disable" to the service and closes the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("disable"), commands());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonFinishes() {
        MainActivity activity = start();
        activity.findViewById(R.id.button1a).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void liveSwitchTurnsTheServiceReceiverOnAndOff() {
        TestSupport.serviceOn(true);
        TestSupport.connectService();
        MainActivity activity = start();
        SwitchPreference live = (SwitchPreference) activity.findPreference("pref_live");
        assertEquals(string(R.string.pref_live_summ), live.getSummary().toString());
        Intent phoneState = new Intent("android.intent.action.PHONE_STATE");

        live.setChecked(true);
        idle();
        assertEquals(string(R.string.pref_live_off), live.getTitle().toString());
        assertEquals(R.drawable.off, shadowOf(live.getIcon()).getCreatedFromResId());
        // Turning live on swaps the title and icon to their "off" forms, sends one refresh_values
        // and registers one PHONE_STATE receiver; turning it off reverses all of these.
        assertEquals(Arrays.asList("refresh_values"), commands());
        assertEquals(1, shadowOf(TestSupport.app()).getReceiversForIntent(phoneState).size());

        live.setChecked(false);
        idle();
        assertEquals(string(R.string.pref_live_on), live.getTitle().toString());
        assertEquals(R.drawable.on, shadowOf(live.getIcon()).getCreatedFromResId());
        assertEquals(0, shadowOf(TestSupport.app()).getReceiversForIntent(phoneState).size());
    }

    @Test
    public void disableAsksFirstThenTurnsEverythingOff() {
        TestSupport.serviceOn(true);
        // Everything that disabling should clear is set on first.
        prefs().edit().putBoolean("pref_live", true).putBoolean("pref_running", true).putBoolean("inventory_granted", true).apply();
        MainActivity activity = start();
        assertTrue(activity.getActionBar().isShowing());

        click(activity, "pref_disable");
        assertEquals(string(R.string.disable_popup_text), dialogMessage());
        // The negative button sends nothing and leaves pref_running set.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(commands().isEmpty());
        assertTrue(prefs().getBoolean("pref_running", false));

        click(activity, "pref_disable");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // switching live off asks the service to reload its values
        assertEquals(Arrays.asList("disable", "refresh_values"), commands());
        // The positive button clears running, inventory_granted and live, and returns to the first
        // onboarding page with the action bar hidden.
        assertFalse(prefs().getBoolean("pref_running", true));
        assertFalse(prefs().getBoolean("inventory_granted", true));
        assertFalse(prefs().getBoolean("pref_live", true));
        assertTrue(activity.findViewById(R.id.button).isShown());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void upgradeTappedBeforeTheStoreAnswersShowsError() {
        // Runs create through resume but without setup()'s visible step, then taps upgrade at
        // once; the popup shown is the error text.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        click(controller.get(), "pref_upgrade");
        assertEquals(string(R.string.upgrade_popup_error), dialogMessage());
    }

    @Test
    public void upgradeWithoutPaymentStaysFree() {
        MainActivity activity = start();
        // Starting the main screen stores the default swipe length "4".
        assertEquals("4", prefs().getString("pref_swipe_len", null));

        click(activity, "pref_upgrade");
        // With no purchase in the store, the failed popup shows and the app stays free with
        // upgrade still enabled.
        assertEquals(string(R.string.upgrade_failed_popup_text), dialogMessage());
        assertFalse(prefs().getBoolean("paid", false));
        assertTrue(activity.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void purchaseMakesThePaidVersionOnce() {
        MainActivity activity = start();
        // Added after start, so the start-up query finds nothing and the purchase is first handled
        // by the tap.
        Purchase purchase = BillingClient.addPurchase("premium");

        click(activity, "pref_upgrade");
        assertEquals(string(R.string.upgrade_success_popup_text), dialogMessage());
        assertTrue(purchase.e());
        assertTrue(prefs().getBoolean("paid", false));
        // Once paid, the upgrade entry is disabled.
        assertFalse(activity.findPreference("pref_upgrade").isEnabled());

        // the next purchase query finds it acknowledged: no second popup
        comeBack();
        // Counted over every dialog shown in the test, so a second success popup after resuming
        // would make this 2.
        int popups = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (string(R.string.upgrade_success_popup_text).equals(dialogMessage((AlertDialog) dialog))) {
                popups++;
            }
        }
        assertEquals(1, popups);
    }

    @Test
    public void lockOnSamsungOpensDeviceCare() {
        // Sets the manufacturer and registers that maker's device-care app as launchable, the case
        // in which the main list offers the lock entry.
        ShadowBuild.setManufacturer("samsung");
        ComponentName deviceCare = new ComponentName("com.samsung.android.lool", "com.samsung.android.lool.Main");
        shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(deviceCare);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(deviceCare, launcher);
        MainActivity activity = start();

        click(activity, "pref_lock");
        assertEquals(string(R.string.lock_text), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent started = nextStarted(activity);
        assertEquals(deviceCare, started.getComponent());
        // Started from the activity's context outside its own task, so FLAG_ACTIVITY_NEW_TASK must
        // be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
