/*
 * Stand-in for Google Play Billing's client, which no registry reached here serves. It answers on
 * the main thread through the listeners it is handed, as the Play service would: setup succeeds,
 * every product asked for has details, and the purchases it holds are reported. No payment can be
 * taken here, so a purchase flow ends unpaid (USER_CANCELED) unless a test's own call to
 * addPurchase put a purchase of that product in the store. Only the members MainActivity calls,
 * under the names it calls them by, and those two test calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepts pending purchases; the stand-in makes none. */
        public Builder b() {
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** The store's purchases, shared by every client as the Play service's are. */
    private static final List<Purchase> purchases = new ArrayList<>();

    /** A test's own call: the store holds a purchase of productId, as if it had been paid. */
    public static Purchase addPurchase(String productId) {
        Purchase purchase = new Purchase(productId, "token-" + productId + "-" + purchases.size());
        purchases.add(purchase);
        return purchase;
    }

    /** A test's own call: empties the store. */
    public static void clearPurchases() {
        purchases.clear();
    }

    /**
     * The context is ignored here; the Play library uses it to bind to the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Purchase not completed");
    }

    /** Whether the client is connected. */
    public boolean c() {
        return ready;
    }

    /** Ends the connection. */
    public void b() {
        // Only the ready flag drops here; the Play client also unbinds from the Play service.
        ready = false;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the
        // Play service, which can fail to connect or drop the connection.
        handler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        // every purchase the store holds is of an in-app product
        final List<Purchase> held = ProductType.INAPP.equals(params.productType)
                ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), held));
    }

    /** Starts the flow for the first product; its outcome reaches the client's listener later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        Purchase bought = null;
        // A held purchase of this product comes back as a new OK purchase, whereas Play answers
        // ITEM_ALREADY_OWNED for an in-app product the user still owns.
        for (Purchase purchase : purchases) {
            if (purchase.productId.equals(productId)) {
                bought = purchase;
            }
        }
        final List<Purchase> outcome = bought == null ? null : Collections.singletonList(bought);
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(outcome == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), outcome));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.purchaseToken.equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }
}
