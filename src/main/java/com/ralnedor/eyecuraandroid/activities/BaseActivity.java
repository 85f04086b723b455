/*
 * Holds what every screen shares: onCreate fetches the SharedPrefsHelper singleton and, on the
 * first screen only, builds the app-wide InterstitialAd, while each activity also gets an action
 * bar title setter and one reusable progress dialog. Subclasses must call super.onCreate before
 * they touch sharedPrefsHelper, and each must name its snackbar anchor view.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.ralnedor.eyecuraandroid.BuildConfig;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The screens' common parts: the preferences, a progress dialog, the action bar title and the
 * full-screen ad that free accounts see.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set up by the first screen created, before NavigateActivity or RoomNameActivity load it.
     */
    public static InterstitialAd mInterstitialAd;

    /**
     * Set in onCreate, so it is null until super.onCreate has run.
     */
    protected SharedPrefsHelper sharedPrefsHelper;
    /**
     * Created on the first showProgressDialog and reused for later messages; null until then.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // The ad is static, so only the first activity created builds it and later screens reuse
        // it; it is built on the application context, which outlives any single screen.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(getApplicationContext());
            mInterstitialAd.setAdUnitId(BuildConfig.ADMOB_AD_UNIT_FULL_SCREEN);
        }
    }

    public void setActionBarTitle(String title) {
        // Themes without an action bar give null here, and the title is then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The dialog cannot be cancelled; Back is consumed while it shows.
     */
    public void showProgressDialog(@StringRes int messageId) {
        // Building the dialog once keeps repeated calls from stacking dialogs; a later call only
        // swaps the message on the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the event, so Back neither closes the dialog nor
                    // reaches the activity; other keys pass on.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so it may be called
        // on every exit path.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected abstract View getSnackbarAnchorView();
}
