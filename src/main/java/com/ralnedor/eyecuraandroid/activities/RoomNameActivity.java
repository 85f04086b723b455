/*
 * Lets the user name a camera and then opens CameraActivity with that name (extra ROOMNAME) and
 * STREAMING false. A "remember camera" switch keeps the name in shared preferences: on startup the
 * stored name fills the field before listeners are attached, and while the switch is on every edit
 * is saved again. onCreate sends the user to the Do Not Disturb access screen if that access is
 * missing. Each resume asks for permission to change system settings and may show an interstitial
 * ad.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.quickblox.users.model.QBUser;

import java.util.regex.Pattern;

public class RoomNameActivity extends BaseActivity {
    private String TAG = RoomNameActivity.class.getSimpleName();
    private Button finishButton;
    private TextView roomname;
    private Switch rememberCameraSwitch;
    private QBUser qbUser;
    /**
     * Keeps the latest write-settings dialog so onResume can dismiss it before possibly building a
     * new one.
     */
    private AlertDialog alert;
    private SharedPrefsHelper sharedPrefsHelper;

    /**
     * Gate for this screen's interstitial ad; initAds reads it and sets it back to false after an
     * ad is shown.
     */
    public static Boolean showAdOnRoomName = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, RoomNameActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_name);
        getSupportActionBar().hide();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        qbUser = sharedPrefsHelper.getQbUser();
        finishButton = findViewById(R.id.roomNameSubmit);
        roomname = (EditText) findViewById(R.id.roomName);
        rememberCameraSwitch = findViewById(R.id.remember_camera_switch);

        roomname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same validation and launch as the button;
                // returning true consumes it, and other actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishButton.performClick();
                    return true;
                }
                return false;
            }
        });

        initRememberCamera();

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String roomname_text = String.valueOf(roomname.getText());

                // Invalid names only produce a toast and the user stays on this screen.
                if(isRoomValid(roomname_text)) {
                    Intent cameraIntent = new Intent(getBaseContext(), CameraActivity.class);
                    cameraIntent.putExtra("ROOMNAME", roomname_text);
                    cameraIntent.putExtra("STREAMING", false);
                    startActivity(cameraIntent);
                } else {
                    Toaster.shortToast(R.string.camera_name_error);
                }
            }
        });
        grantNotificationPolicy();
    }

    public void initAds() {
        Log.d(TAG, "init ads");
        String accountType = (String)SharedPrefsHelper.getInstance().get("account_type");
        // Same rule as the cameras tab: an ad is loaded only for a missing, "null" or "0"
        // account_type while showAdOnRoomName is set.
        if(((accountType == null) || (accountType.equals("null")) || (accountType.equals("0") )) && showAdOnRoomName) {
            Log.d(TAG, "will show ad");
            BaseActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
            BaseActivity.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.d(TAG, "ad loaded");
                    if (BaseActivity.mInterstitialAd.isLoaded()) {
                        BaseActivity.mInterstitialAd.show();
                        showAdOnRoomName = false;
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    private void initRememberCamera(){
        // The key is checked with has before the Boolean cast, so a value is cast only when it
        // exists.
        if(sharedPrefsHelper.has("rememberCamera") && (Boolean) sharedPrefsHelper.get("rememberCamera")) {
            Log.d(TAG, "remember camera was set to on");
            // The switch is set and the text restored before the change listeners below are
            // attached, so restoring saved values triggers no writes.
            rememberCameraSwitch.setChecked(true);

            if(sharedPrefsHelper.has("cameraName")) {
                Log.d(TAG, "loading camera name");
                String cameraName = (String)sharedPrefsHelper.get("cameraName");
                roomname.setText(cameraName);
            }
        }

        rememberCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Log.d(TAG, "saving camera name and remember camera status as on");
                    // Turning the switch on saves the text already in the field right away; later
                    // edits are handled by the TextWatcher.
                    sharedPrefsHelper.save("rememberCamera", true);
                    String cameraName = String.valueOf(roomname.getText());
                    sharedPrefsHelper.save("cameraName", cameraName);
                } else {
                    Log.d(TAG, "deleting camera name and saving remember camera status as off");
                    sharedPrefsHelper.save("rememberCamera", false);
                    // Turning it off deletes the stored name, so the next launch starts with an
                    // empty field.
                    sharedPrefsHelper.delete("cameraName");
                }
            }
        });

        roomname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The stored preference, not the switch view, decides whether to save, so each
                // edit is saved only while rememberCamera is true.
                if(sharedPrefsHelper.has("rememberCamera") && (Boolean) sharedPrefsHelper.get("rememberCamera")) {
                    Log.d(TAG, "saving new camera name");
                    String cameraName = String.valueOf(roomname.getText());
                    sharedPrefsHelper.save("cameraName", cameraName);
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        // A dialog from an earlier resume is closed first. If the user comes back from the
        // settings screen with the permission granted, no dialog remains; otherwise one fresh
        // dialog replaces it.
        if(alert != null) {
            alert.dismiss();
        }

        writePermissionsDialog();
        initAds();
    }

    private void writePermissionsDialog() {
        // Changing system settings needs this grant only on API 23 and later; earlier versions
        // never see the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            alert = builder
                    .setTitle("Go to Settings")
                    .setMessage("We need to dim your screen so that your battery lasts longer while you're away from your camera. Please allow Vidora to modify your system settings to enable this feature.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the system screen; No has a null listener, so it only
                            // closes the dialog.
                            requestWritePermissions();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    private void grantNotificationPolicy() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // isNotificationPolicyAccessGranted exists from API 23 on, and the null check covers a
        // missing service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent= new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // If no activity handles the settings intent, the exception is logged and onCreate
            // goes on.
            try{
                startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, "can not start do not disturb settings: ");
            }
        }
    }

    private void requestWritePermissions() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The "package:" URI opens the write-settings page for this app in particular, not the
        // general list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public Boolean isRoomValid(String name) {
        // A name must start with a letter followed by 2 to 14 word characters (letters, digits,
        // underscore), 3 to 15 in total; e.g. "cam_1" passes, while "ab" (too short) and "1cam"
        // (starts with a digit) fail.
        String pattern = "^[a-zA-Z]\\w{2,14}";

        // matches() needs the whole string to fit the pattern, so trailing spaces or punctuation
        // make a name invalid.
        if(Pattern.compile(pattern).matcher(name).matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }


}
