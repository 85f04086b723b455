// Stand-in for the Play Store app's billing service (host side of IInAppBillingService and Play Billing): the account cannot pay unless test code sets it paid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStoreService extends IInAppBillingService.Stub {
    /** Whether the Play account pays. Never set by the app: only test code sets it (by reflection). */
    static boolean paid;
    private static final ArrayList<String> ownedSkus = new ArrayList<>();
    private static final Map<String, String> skuByToken = new HashMap<>();

    /** Test code clears the store between runs (by reflection). */
    static synchronized void reset() {
        paid = false;
        ownedSkus.clear();
        skuByToken.clear();
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        synchronized (PlayStoreService.class) {
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        }
        return owned;
    }

    /** Subscribes to sku in place of oldSkus; answers the purchase token, or null when the account cannot pay. */
    public static synchronized String buy(String sku, List<String> oldSkus) {
        if (!paid) {
            return null;
        }
        if (oldSkus != null) {
            ownedSkus.removeAll(oldSkus);
        }
        ownedSkus.add(sku);
        String token = UUID.randomUUID().toString();
        skuByToken.put(token, sku);
        return token;
    }

    /** Whether Play issued this token for this subscription, as a backend asks Google. */
    public static synchronized boolean isPurchased(String sku, String token) {
        return sku != null && sku.equals(skuByToken.get(token)) && ownedSkus.contains(sku);
    }
}
