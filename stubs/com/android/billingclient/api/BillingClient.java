// Stand-in for Play Billing's BillingClient (com.android.billingclient.api): talks to the Play Store stand-in, which answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import java.util.Collections;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK on the main looper without binding to any service; the library's client
     * connects to the Play Store and can report an error or call onBillingServiceDisconnected.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Opens the flow; it ends later in onPurchasesUpdated, with no purchase unless the Play account pays. */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = PlayStoreService.buy(params.sku, params.oldSkus);
                if (token == null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK,
                            Collections.singletonList(new Purchase(params.sku, token)));
                }
            }
        });
        return BillingResponse.OK;
    }
}
