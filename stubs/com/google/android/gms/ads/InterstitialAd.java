// Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads): a load completes on the main looper, show records the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static int shownCount;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The ad arrives after this call returns, so a listener set just after it still hears it. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An interstitial is shown once; the next needs a new load. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shownCount++;
        Log.i("InterstitialAd", "ad shown for unit " + adUnitId);
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    /** How many interstitials were shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
