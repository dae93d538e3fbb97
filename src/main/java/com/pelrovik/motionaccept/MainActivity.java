/*
 * Settings screen for this app's accessibility service AccService, with a full-screen setup
 * overlay and a one-time in-app purchase unlock. onCreate loads the preference screens and wires
 * their click handlers. It then registers StatusReceiver, connects a BillingClient unless an
 * unlock flag is already stored, stacks five overlay pages over the list, and picks the first page
 * from whether the service is enabled and READ_PHONE_STATE is granted. The int state records which
 * page is up, and onResume, StatusReceiver and the page buttons move it on as the user returns
 * from system screens. Billing callbacks store a "paid" flag, disable the upgrade entry and
 * acknowledge purchases. The service is driven only by broadcasts carrying a "command" extra and
 * answers with a "message" extra.
 */
package com.pelrovik.motionaccept;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, AcknowledgePurchaseResponseListener, PurchasesResponseListener {

    /**
     * Default shared preferences, assigned in onCreate before the receiver is registered or
     * billing starts, so the callbacks that write to it always find it set.
     */
    private SharedPreferences prefs;
    /**
     * Reassigned with a fresh edit() before each batch of writes; every batch in this class ends
     * with apply(), so writes are asynchronous.
     */
    SharedPreferences.Editor prefEditor;

    /**
     * Becomes true once a PURCHASED purchase is seen, or at onCreate when any unlock flag is
     * stored. It picks the pref_live summary and stops onResume from querying purchases again.
     */
    private boolean paid;
    private StatusReceiver statusReceiver;
    /**
     * Overlay page currently shown: 0 none, 1 welcomeView, 2 welcomeView2, 3 welcomeView3, 4
     * welcomeView4. onResume reads it to advance the setup, and onQueryPurchasesResponse shows its
     * success dialog at once only at 0.
     */
    private int state = 0;
    /**
     * Full-screen pages added over the preference list in onCreate; the code makes at most one
     * visible at a time and hides the action bar while one is up.
     */
    private View welcomeView;
    private View welcomeView2;
    private View welcomeView3;
    private View welcomeView4;
    private View welcomeView5;
    /**
     * True when AccService is listed in the enabled accessibility services at onCreate, or after a
     * "ready" message arrives; the disable dialog sets it back to false.
     */
    private boolean serviceRunning = false;
    /**
     * Lets the onResume right after onCreate skip the page-advance logic, because the page chosen
     * in onCreate is still current.
     */
    private boolean firstResume;
    /**
     * Delayed check posted by onResume in state 2; StatusReceiver removes it when "ready" arrives
     * first, so the toast only appears if the service stays silent.
     */
    private Runnable toastRunnable;
    /**
     * Created in the constructor with the constructing thread's looper, so posted runnables run on
     * that thread.
     */
    private Handler handler;
    /**
     * Set after onPurchasesUpdated sends an acknowledgement, and cleared by an OK acknowledge
     * response. While true, onQueryPurchasesResponse does not send a second acknowledgement for
     * the same purchase.
     */
    private boolean acknowledging;
    /**
     * Set when a purchase query finds a purchase to acknowledge while a setup page is up;
     * showPendingUpgradePopup shows the dialog once and clears it.
     */
    private boolean showUpgradePopup;
    /**
     * Set on a billing disconnect and cleared in the next onResume.
     */
    private boolean billingDisconnected;

    /**
     * Stays null when an unlock flag was stored at onCreate; onResume and onDestroy check for null
     * before using it.
     */
    BillingClient billingClient = null;

    /**
     * First entry from the "premium" product-details query; null until a non-empty response
     * arrives, and launchBillingFlow shows an error dialog while it is null.
     */
    ProductDetails productDetails;

    /**
     * Starts all purchase flags false and firstResume true, so the first onResume is told apart
     * from later ones.
     */
    public MainActivity() {
        firstResume = true;
        paid = false;
        acknowledging = false;
        showUpgradePopup = false;
        billingDisconnected = false;
        handler = new Handler();
    }

    /**
     * Called when the last setup page closes. Resetting state to 0 means later purchase results
     * show their dialogs immediately. A deferred success dialog is shown here at most once, since
     * the flag is cleared after showing.
     */
    private void showPendingUpgradePopup() {
        state = 0;
        if (showUpgradePopup) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage(R.string.upgrade_success_popup_text);
            alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
            showUpgradePopup = false;
        }

    }

    /**
     * Reached from the upgrade preference or a "launch_purchase" message from the service; the
     * purchase outcome is delivered later to onPurchasesUpdated.
     */
    private void launchBillingFlow() {

        // productDetails is still null when the product query has not answered yet or answered
        // with an empty list, so an error dialog replaces the flow.
        if (productDetails == null) {
            Log.e("MotionScroll", "launchBillingFlow: productDetails not set");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(R.string.upgrade_popup_error_title);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage(R.string.upgrade_popup_error);
            alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();

            return;
        }

        // Product and flow parameters are built around productDetails alone, so the flow offers
        // exactly one product.
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.a();
        productDetailsParamsBuilder.setProductDetails(productDetails);
        BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.a();
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(productDetailsParams);

        BillingFlowParams.Builder billingFlowBuilder = BillingFlowParams.a();
        billingFlowBuilder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowBuilder.a();

        // The returned result is only logged; success, cancellation and errors are all handled in
        // onPurchasesUpdated.
        BillingResult responseCode = billingClient.launchBillingFlow(this, billingFlowParams);

        Log.d("MotionScroll", "launchBillingFlow: BillingResponse " + responseCode.b() + " " + responseCode.a());
    }

    /**
     * Keeps the first product of the response; the choice rests only on the list being non-empty,
     * so an empty list leaves any earlier value in place.
     */
    @Override
    public void onProductDetailsResponse(BillingResult responseCode, List<ProductDetails> productDetailsList) {
        if (!productDetailsList.isEmpty()) {
            productDetails = productDetailsList.get(0);
        }
        Log.d("MotionScroll", "productDetails set: " + productDetailsList.size());
    }

    /**
     * Answers the purchase queries issued after billing setup and on every onResume while unpaid.
     * Only the first purchase in the list is examined.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> list) {

        if (responseCode.b() == BillingClient.BillingResponseCode.OK && list != null) {
            Log.d("MotionScroll", "onQueryPurchasesResponse: OK");
            if (list.size() != 0) {
                // A purchase that is not PURCHASED stores nothing; the next onResume queries again
                // and picks it up once it has completed.
                Purchase purchase = list.get(0);
                if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                    Log.d("MotionScroll", "User has purchase");
                    paid = true;
                    // Persisting "paid" and disabling the upgrade entry here means a purchase
                    // completed elsewhere unlocks the screen on the next query.
                    prefEditor = prefs.edit();
                    prefEditor.putBoolean("paid", paid);
                    prefEditor.apply();
                    findPreference("pref_upgrade").setEnabled(!paid);
                    SwitchPreference prefLive = (SwitchPreference) findPreference("pref_live");
                    prefLive.setSummary("");

                    // The dialog and acknowledgement happen only when e() on the purchase is false
                    // and onPurchasesUpdated has not already sent an acknowledgement.
                    if (!purchase.e() && !acknowledging) {
                        // At state 0 no setup page covers the list, so the dialog shows now;
                        // otherwise it waits for showPendingUpgradePopup after the last page.
                        if (state == 0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setMessage(R.string.upgrade_success_popup_text);
                            alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        } else {
                            showUpgradePopup = true;
                        }

                        // The acknowledgement is built from c() of the same purchase; its result
                        // goes to onAcknowledgePurchaseResponse.
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.b();
                        acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.c());
                        AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.a();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                        Log.d("MotionScroll", "acknowledgePurchase");
                    }
                } else {
                    Log.d("MotionScroll", "Purchase not yet processed");
                }
            } else {
                // An empty list writes "4" to pref_swipe_len on every query while unpaid,
                // overwriting any other stored value.
                Log.d("MotionScroll", "No purchase made");
                prefEditor = prefs.edit();
                prefEditor.putString("pref_swipe_len", "4");
                prefEditor.apply();
            }


        }
    }

    /**
     * Only an OK result clears acknowledging; any other result leaves it as it was.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult responseCode) {

        Log.d("MotionScroll", "acknowledgePurchase: " + responseCode.b() + " " + responseCode.a());

        if (responseCode.b() == BillingClient.BillingResponseCode.OK) {
            Log.d("MotionScroll", "purchase acknowledged");
            acknowledging = false;
        }
    }

    /**
     * Only records the disconnect; onResume clears the flag again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.e("MotionScroll", "onBillingServiceDisconnected");
        billingDisconnected = true;
    }

    /**
     * On OK, the product-details query and the purchase query are both issued asynchronously.
     * Their callbacks are handled independently and neither waits for the other.
     */
    @Override
    public void onBillingSetupFinished(BillingResult responseCode) {

        int x = responseCode.b();
        Log.d("MotionScroll", "onBillingSetupFinished: " + x + " " + responseCode.a());
        if (x == BillingClient.BillingResponseCode.OK) {

            // get in-app purchase state
            if (!billingClient.c()) {
                Log.e("MotionScroll", "queryPurchases: BillingClient is not ready");
            }

            Log.d("MotionScroll", "queryProductDetails");

            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.a();

            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.a();
            // One in-app product with the id "premium"; launchBillingFlow can only offer what this
            // query returns.
            productBuilder.b("premium").c(BillingClient.ProductType.INAPP);
            QueryProductDetailsParams.Product product = productBuilder.a();
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(product);

            queryProductDetailsParamsBuilder.setProductList(productList);

            QueryProductDetailsParams queryProductDetailsParams = queryProductDetailsParamsBuilder.a();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);

            Log.d("MotionScroll", "queryPurchasesAsync");
            QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.a();
            queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchasesParams = queryPurchasesParamsBuilder.a();
            billingClient.queryPurchasesAsync(queryPurchasesParams, this);
        }
    }

    /**
     * Delivers the outcome of launchBillingFlow. Only the first purchase of an OK, non-empty list
     * is examined. An OK result with a null or empty list falls through to the error log.
     */
    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> list) {

        if (responseCode.b() == BillingClient.BillingResponseCode.OK && list != null && list.size() != 0) {
            Log.d("MotionScroll", "onPurchasesUpdated: OK");
            Purchase purchase = list.get(0);
            if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                Log.d("MotionScroll", "PurchaseState.PURCHASED");

                // Unlike onQueryPurchasesResponse, the pref_live summary is not cleared here;
                // onResume sets it from paid on the next resume.
                paid = true;
                prefEditor = prefs.edit();
                prefEditor.putBoolean("paid", paid);
                prefEditor.apply();
                findPreference("pref_upgrade").setEnabled(!paid);

                // acknowledging is raised so that a purchase query answering before the
                // acknowledgement does not acknowledge the same purchase again.
                if (!purchase.e()) {
                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.b();
                    acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.c());
                    AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.a();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    Log.d("MotionScroll", "acknowledgePurchase");
                    acknowledging = true;
                }

                // The success dialog shows directly, whatever state the setup pages are in.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setMessage(R.string.upgrade_success_popup_text);
                alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        } else if (responseCode.b() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("MotionScroll", "onPurchasesUpdated: USER_CANCELED");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(R.string.upgrade_popup_title);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage(R.string.upgrade_failed_popup_text);
            alertDialogBuilder.setPositiveButton(R.string.upgrade_popup_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } else {
            Log.e("MotionScroll", "onPurchasesUpdated: ERROR");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the list from preferences.xml; the findPreference calls below rely on these keys
        // existing.
        addPreferencesFromResource(R.xml.preferences);

        ListView lv = getListView();
        // Hides the list dividers.
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        lv.setDividerHeight(0);

        Intent newintent = getIntent();
        if (newintent != null) {
            newintent.getBooleanExtra("popup", false);
        }

        // readAgain false fills defaults from preferences.xml only on the first launch. readAgain
        // true re-reads preferences_behavior on every start, but still fills only keys that have
        // no stored value.
        PreferenceManager.setDefaultValues(this, R.xml.preferences,
                false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_behavior,
                true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of component names, for example
        // "com.pelrovik.motionaccept/com.pelrovik.motionaccept.AccService". It can be null
        // when no service is enabled.
        serviceRunning = enabled != null && enabled.contains(getPackageName() + "/" + AccService.class.getName());

        // Any one of the three stored flags unlocks everything: no billing client is created and
        // the upgrade entry is removed.
        boolean all_paid = (prefs.getBoolean("pref_free_pro", false) || prefs.getBoolean("pref_end_call_paid", false) || prefs.getBoolean("pref_all_paid", false));

        prefEditor = prefs.edit();
        // pref_one_call is forced to true on every launch.
        prefEditor.putBoolean("pref_one_call", true);
        prefEditor.apply();

        Preference info_pref = findPreference("pref_info");
        info_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // The "menu" extra separates the entries that open SettingsActivity: 7 for info, 4
                // for settings, 8 for about.
                intent.putExtra("menu", 7);
                startActivity(intent);
                return false;
            }
        });
        PreferenceScreen prefScreen = getPreferenceScreen();
        // The info entry is removed right after its listener is set, so it does not appear on this
        // screen.
        prefScreen.removePreference(getPreferenceManager().findPreference("pref_info"));

        // Confirms, then opens another package's launcher activity in a new task.
        Preference lock_pref = findPreference("pref_lock");
        lock_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialogBuilder.setTitle(R.string.pref_lock);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(R.string.lock_text);
                dialogBuilder.setPositiveButton(R.string.lock_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        PackageManager pm = getPackageManager();
                        // Not null here, because at startup the entry is removed when this package
                        // has no launch intent.
                        Intent locoutIntent = pm.getLaunchIntentForPackage("com.samsung.android.lool");
                        locoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(locoutIntent);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                return false;
            }
        });
        // The lock entry stays only on API 33 or higher, on the exact manufacturer string checked,
        // and when the target package can be launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                Build.MANUFACTURER.equals("samsung") == false ||
                getPackageManager().getLaunchIntentForPackage("com.samsung.android.lool") == null)
            prefScreen.removePreference(getPreferenceManager().findPreference("pref_lock"));

        Preference upgrade_pref = findPreference("pref_upgrade");
        // Starts the purchase flow; the entry is removed when all_paid and disabled once paid
        // becomes true.
        upgrade_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchBillingFlow();
                return false;
            }
        });

        if (all_paid) {
            prefScreen.removePreference(getPreferenceManager().findPreference("pref_upgrade"));
        }

        Preference settings_pref = findPreference("pref_settings");
        settings_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("menu", 4);
                startActivity(intent);
                return false;
            }
        });

        Preference about_pref = findPreference("pref_about");
        about_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("menu", 8);
                startActivity(intent);

                return false;
            }
        });

        Preference disable_pref = findPreference("pref_disable");
        // Confirms, then stops the service by broadcast and resets the screen to the first setup
        // page.
        disable_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialogBuilder.setTitle(R.string.disable_popup_title);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setMessage(R.string.disable_popup_text);
                dialogBuilder.setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The explicit package keeps the broadcast inside this app; the "command"
                        // extra selects the service action.
                        Intent svcIntent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                        svcIntent.setPackage(getPackageName());
                        svcIntent.putExtra("command", "disable");
                        sendBroadcast(svcIntent);

                        serviceRunning = false;
                        prefEditor = prefs.edit();
                        prefEditor.putBoolean("pref_running", serviceRunning);
                        // Clears pref_running and inventory_granted together with serviceRunning,
                        // so nothing still reports the service as active.
                        prefEditor.putBoolean("inventory_granted", false);
                        prefEditor.apply();

                        SwitchPreference pref = (SwitchPreference) findPreference("pref_live");
                        // Unchecking persists pref_live; while resumed, the change listener then
                        // updates the icon and title and sends refresh_values.
                        pref.setChecked(false);

                        welcomeView.setVisibility(View.VISIBLE);
                        getActionBar().hide();
                        // Back to state 1, so setup runs again from the first page.
                        state = 1;

                        final ListView lv = getListView();
                        lv.setSelection(0);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                return false;
            }
        });

        // Receives status messages from the service; RECEIVER_NOT_EXPORTED limits delivery to this
        // app, and onDestroy unregisters it.
        statusReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.motionaccept.ACT_LISTENER_SERVICE");
        registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // inapp billing
        if (all_paid == false) {
            // Connects only when c() reports false; the setup result arrives in
            // onBillingSetupFinished.
            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this.getApplicationContext());
            billingClientBuilder.setListener(this);
            billingClientBuilder.b();
            billingClient = billingClientBuilder.a();
            if (!billingClient.c()) {
                billingClient.startConnection(this);
            }
        } else {

            // With an unlock flag, paid is stored directly; the upgrade entry is already off the
            // screen, and disabling the held reference changes nothing visible.
            paid = true;
            prefEditor = prefs.edit();
            prefEditor.putBoolean("paid", true);
            prefEditor.apply();
            upgrade_pref.setEnabled(false);
        }

        // greeting activity
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each page is added full-size on top of the list with addContentView and starts hidden;
        // the starting page is chosen at the end of onCreate.
        LayoutInflater inflater = this.getLayoutInflater();

        // findViewById on the activity finds a page's views only after that page has been added,
        // which is why each text tweak follows its addContentView.
        this.welcomeView = inflater.inflate(R.layout.activity_welcome, null);
        this.addContentView(welcomeView, lp);
        welcomeView.setVisibility(View.INVISIBLE);

        this.welcomeView2 = inflater.inflate(R.layout.activity_welcome2, null);
        this.addContentView(welcomeView2, lp);

        // When the vendor accessibility-settings intent resolves, page 2 switches to the wording
        // that matches where settingsButton will send the user.
        Intent intent = new Intent("com.samsung.accessibility.installed_service");
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            TextView titleText = findViewById(R.id.text2);
            titleText.setText(R.string.welcome_text2a);
        }

        welcomeView2.setVisibility(View.INVISIBLE);

        this.welcomeView3 = inflater.inflate(R.layout.activity_welcome3, null);
        this.addContentView(welcomeView3, lp);
        welcomeView3.setVisibility(View.INVISIBLE);

        this.welcomeView4 = inflater.inflate(R.layout.activity_welcome4, null);
        this.addContentView(welcomeView4, lp);

        // API 29 alone gets the alternate page-4 text.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            TextView titleText = findViewById(R.id.text4);
            titleText.setText(R.string.welcome_text4a);
        }
        welcomeView4.setVisibility(View.INVISIBLE);

        this.welcomeView5 = inflater.inflate(R.layout.activity_welcome5, null);
        this.addContentView(welcomeView5, lp);
        welcomeView5.setVisibility(View.INVISIBLE);


        // greeting activity button
        final Button welcomeButton = findViewById(R.id.button);
        // Page 1 to page 2; the later onResume in state 2 then asks the service to report.
        welcomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                welcomeView.setVisibility(View.INVISIBLE);
                welcomeView2.setVisibility(View.VISIBLE);
                state = 2;
            }
        });
        final Button closeButton = findViewById(R.id.button1a);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from page 1 ends the activity without enabling the service.
                finish();
            }
        });
        final Button settingsButton = findViewById(R.id.button2);
        // Opens accessibility settings. When the vendor intent resolves, the extras name this
        // service's component so the settings screen can point to it.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent("com.samsung.accessibility.installed_service");
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo == null) {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                } else {
                    // open the Samsung accessibility settings with this service highlighted
                    Bundle fragmentBundle = new Bundle();
                    // Same "package/class" component name that onCreate looks for in
                    // ENABLED_ACCESSIBILITY_SERVICES.
                    final String serviceName = getPackageName() + "/" + AccService.class.getName();
                    fragmentBundle.putString(":settings:fragment_args_key", serviceName);
                    intent.putExtra(":settings:fragment_args_key", serviceName);
                    intent.putExtra(":settings:show_fragment_args", fragmentBundle);
                }
                startActivity(intent);
            }
        });
        final Button powerButton = findViewById(R.id.button3);
        // Page 3's button: if the app is already exempt from battery optimizations, setup ends;
        // otherwise page 4 asks for the exemption.
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    welcomeView3.setVisibility(View.INVISIBLE);
                    getActionBar().show();
                    showPendingUpgradePopup();
                } else {
                    welcomeView3.setVisibility(View.INVISIBLE);
                    welcomeView4.setVisibility(View.VISIBLE);
                    state = 4;
                }
            }
        });
        final Button batteryButton = findViewById(R.id.button4);
        // Requests the exemption for this package; the onResume in state 4 then closes page 4
        // whatever the user chose.
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The data has the form "package:<name>", for example
                // "package:com.pelrovik.motionaccept".
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });

        // start info

        if (serviceRunning == false) {
            // Service not enabled: show page 1 and hide the action bar.
            welcomeView.setVisibility(View.VISIBLE);
            getActionBar().hide();
            state = 1;
        } else {
            // Service enabled but without READ_PHONE_STATE: page 3 gets the permission wording and
            // both phone permissions are requested with code 1. With the permission, state stays 0
            // and no page is shown.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ((TextView) findViewById(R.id.title3)).setText(R.string.welcome_title3a);
                final TextView tv = findViewById(R.id.text3);
                tv.setGravity(Gravity.START);
                tv.setText(R.string.welcome_text3a);
                // The result arrives in onRequestPermissionsResult under request code 1.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}, 1);

                welcomeView3.setVisibility(View.VISIBLE);
                getActionBar().hide();
                state = 3;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver in onCreate.
        unregisterReceiver(statusReceiver);

        if (billingClient != null) {
            // b() is called only when c() is true, and only when a client was created.
            if (billingClient.c())
                billingClient.b();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops preference callbacks while the screen is not in the foreground; onResume registers
        // the listener again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // An empty result array or a denied first permission counts as refusal. Only index 0
            // is checked, which is READ_PHONE_STATE in both requests made here.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // cancel
                Intent svcIntent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                svcIntent.setPackage(getPackageName());
                svcIntent.putExtra("command", "disable");
                sendBroadcast(svcIntent);

                finish();
            }
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the switch is synced below, so later pref_live changes also reach the
        // service.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean start_running = sharedPref.getBoolean("pref_live", false);

        SwitchPreference pref = (SwitchPreference) findPreference("pref_live");
        // Syncs the switch with the stored value. The "on" icon and title show while it is
        // unchecked, the "off" pair while it is checked.
        pref.setChecked(start_running);
        if (pref.isChecked() == false) {
            pref.setIcon(R.drawable.on);
            pref.setTitle(R.string.pref_live_on);
        } else {
            pref.setIcon(R.drawable.off);
            pref.setTitle(R.string.pref_live_off);
        }

        // Unpaid users see the pref_live summary; paid users get an empty one.
        if (paid == false)
            pref.setSummary(R.string.pref_live_summ);
        else
            pref.setSummary("");

        // Advances the setup pages when returning from a settings screen or dialog, but not on the
        // resume right after onCreate.
        if (firstResume == false) {
            if (state == 2) {
                // Back from accessibility settings: the service is asked to "report", and a
                // "ready" reply makes StatusReceiver move to page 3.
                if (serviceRunning == false) {
                    Intent svcIntent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
                    svcIntent.setPackage(getPackageName());
                    svcIntent.putExtra("command", "report");
                    sendBroadcast(svcIntent);
                    // start timer to wait for new connection. if no connection is present, show toast
                    toastRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (serviceRunning == false) {
                                String toastText = getString(R.string.toast_service_not_running2);
                                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // If no "ready" arrives within 100 ms, the toast appears. A reply at, say, 150
                    // ms still advances the page, but the toast has already shown.
                    handler.postDelayed(toastRunnable, 100);
                }
            } else if (state == 3) {
                final String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    welcomeView3.setVisibility(View.INVISIBLE);
                    getActionBar().show();
                    showPendingUpgradePopup();
                } else {
                    welcomeView3.setVisibility(View.INVISIBLE);
                    welcomeView4.setVisibility(View.VISIBLE);
                    state = 4;
                }
            } else if (state == 4) {
                // Back from the exemption request: setup ends and any deferred success dialog is
                // shown.
                welcomeView4.setVisibility(View.INVISIBLE);
                getActionBar().show();
                showPendingUpgradePopup();
            }
        }

        // Get in-app purchase state
        if (paid == false && billingClient != null && billingClient.c()) {
            Log.d("MotionScroll", "queryPurchasesAsync");
            QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.a();
            queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams queryPurchasesParams = queryPurchasesParamsBuilder.a();
            billingClient.queryPurchasesAsync(queryPurchasesParams, this);
        }

        if (billingDisconnected) {
            billingDisconnected = false;
        }

        // From now on, every resume runs the page-advance logic.
        firstResume = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {

        // Only pref_live is handled. The icon and title follow the same rule as in onResume, and
        // the service is asked to reload its values after each change.
        if (key.equals("pref_live")) {
            SwitchPreference pref = (SwitchPreference) findPreference(key);
            if (pref.isChecked() == false) {
                pref.setIcon(R.drawable.on);
                pref.setTitle(R.string.pref_live_on);
            } else {
                pref.setIcon(R.drawable.off);
                pref.setTitle(R.string.pref_live_off);
            }

            // Ask the service to reload its values
            Intent svcIntent = new Intent("com.pelrovik.motionaccept.ACC_LISTENER_SERVICE");
            svcIntent.setPackage(getPackageName());
            svcIntent.putExtra("command", "refresh_values");
            sendBroadcast(svcIntent);
        }
    }

    /**
     * Reacts to the "message" extra from the service; other values are ignored.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("message").equals("ready")) {
                // "ready" means the service has answered. It is stored as running, the pending
                // toast check is cancelled, and page 2 is replaced by page 3.
                serviceRunning = true;
                prefEditor = prefs.edit();
                prefEditor.putBoolean("pref_running", serviceRunning);
                prefEditor.apply();

                if (toastRunnable != null) {
                    handler.removeCallbacks(toastRunnable);
                }

                welcomeView2.setVisibility(View.INVISIBLE);

                // Without READ_PHONE_STATE, page 3 shows the permission wording and requests only
                // that permission, with the same code 1. Otherwise page 3 shows the normal
                // wording, and its button goes on to the battery check.
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ((TextView) findViewById(R.id.title3)).setText(R.string.welcome_title3a);
                    final TextView tv = findViewById(R.id.text3);
                    tv.setGravity(Gravity.START);
                    tv.setText(R.string.welcome_text3a);
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else {
                    ((TextView) findViewById(R.id.title3)).setText(R.string.welcome_title3);
                    final TextView tv = findViewById(R.id.text3);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setText(R.string.welcome_text3);
                }

                welcomeView3.setVisibility(View.VISIBLE);
                state = 3;
            } else if (intent.getStringExtra("message").equals("launch_purchase")) {
                launchBillingFlow();
            }
        }
    }

}
