/** Stand-in for Play Billing's BillingClient (not served as a jar): connects at once and lists the
 *  requested SKUs, but no purchase ever happens: every user stays unpaid. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {

        private Builder() {
        }

        /** No purchase ever happens, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private volatile boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Marks the client ready and calls onBillingSetupFinished(OK) on the calling thread. */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    /** Posts to the main looper: OK with one SkuDetails per requested sku (of the requested type),
     *  or SERVICE_DISCONNECTED with no list when not connected. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final BillingResult result;
        final List<SkuDetails> details;
        if (ready) {
            result = new BillingResult(BillingResponseCode.OK, "");
            details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, params.getSkuType()));
            }
        } else {
            result = notConnected();
            details = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /** Shows nothing and answers USER_CANCELED: no purchase ever happens. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return notConnected();
        }
        return new BillingResult(BillingResponseCode.USER_CANCELED,
                "no purchase possible for " + params.getSkuDetails().getSku());
    }

    /** Always an empty purchase list: the user is unpaid. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : notConnected();
        return new Purchase.PurchasesResult(result, new ArrayList<Purchase>());
    }

    private static BillingResult notConnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "billing client not connected");
    }
}
