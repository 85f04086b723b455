// Stand-in for AdMob's banner AdView (com.google.android.gms.ads): a plain view that shows a placeholder once its ad loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public final class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike AdMob, nothing is fetched and the load cannot fail; only gray placeholder text
     * appears.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setGravity(Gravity.CENTER);
                setBackgroundColor(Color.LTGRAY);
                setTextColor(Color.BLACK);
                setText("Ad");
            }
        });
    }
}
