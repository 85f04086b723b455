// Stand-in for Play Billing's BillingFlowParams (com.android.billingclient.api): what to buy and what it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * The library's class has getters such as getSku; this stub has none, and only its package reads
 * the fields.
 */
public class BillingFlowParams {
    String sku;
    String type;
    String accountId;
    ArrayList<String> oldSkus;
    boolean replaceSkusProration;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public Builder setReplaceSkusProration(boolean replaceSkusProration) {
            params.replaceSkusProration = replaceSkusProration;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
