package com.ralnedor.eyecuraandroid.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralnedor.eyecuraandroid.BuildConfig;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.auth.AuthInitActivity;
import com.ralnedor.qbcore.models.QbConfigs;
import com.ralnedor.qbcore.utils.Toaster;
import com.ralnedor.qbcore.utils.configs.CoreConfigUtils;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.ServiceZone;
import com.quickblox.core.exception.QBResponseException;

/**
 * This is the main Splash activity
 *
 * Here we setup our QuickBlox credentials and create an initial session
 * Once the session is created it brings us to the authInit activity, which checks for a stored user
 */
public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final String QB_CONFIG_DEBUG_FILE_NAME = "dev_qb_config.json";
    private static final String QB_CONFIG_RELEASE_FILE_NAME = "qb_config.json";

    private QbConfigs qbConfigs;
    /**
     * Stays false until the first onSessionCreated, so an expiry before that does not trigger
     * another createSession.
     */
    private Boolean initialSessionCreated = false;
    private QBSessionManager.QBSessionListener sessionListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Order matters. The configs must be loaded before initCredentials reads them, and the
        // listener must be registered before createSession runs, because the hand-over to
        // AuthInitActivity only happens in onSessionCreated.
        initQbConfigs();
        initQBSessionManager();
        initCredentials();
    }

    @Override
    protected void onDestroy() {
        // Once the splash is gone, later sessions must not route the app again.
        QBSessionManager.getInstance().removeListener(sessionListener);
        super.onDestroy();
    }


    private void initQbConfigs(){
        Log.v(TAG,"QB CONFIG FILE NAME: " + getQbConfigFileName());
        qbConfigs = CoreConfigUtils.getCoreConfigsOrNull(getQbConfigFileName());
    }

    protected String getQbConfigFileName(){
        if(BuildConfig.BUILD_TYPE.equals("release")) {
            Log.d(TAG,"RELEASE MODE ENABLED");
            return QB_CONFIG_RELEASE_FILE_NAME;
        }
        Log.d(TAG, "DEBUG MODE ENABLED");
        return QB_CONFIG_DEBUG_FILE_NAME;
    }



    /**
     * This method is responsible for initialising our QB credentials
     *
     * The credentials are sourced from the QB config file
     *
     */
    public void initCredentials() {

        if(qbConfigs != null) {
            Log.d(TAG, "Initialising QB Credentials");
            // Set before QBSettings is initialised, so the interval is in place before any chat
            // login.
            QBChatService.setDefaultAutoSendPresenceInterval(60L);

            // Initialise Quickblox core
            QBSettings.getInstance().init(getApplicationContext(), qbConfigs.getAppId(), qbConfigs.getAuthKey(), qbConfigs.getAuthSecret());
            QBSettings.getInstance().setAccountKey(qbConfigs.getAccountKey());
            // The endpoints and zone are overridden only when both domains are non-empty;
            // otherwise the SDK's default endpoints stay in effect.
            if(!TextUtils.isEmpty(qbConfigs.getApiDomain()) && !TextUtils.isEmpty(qbConfigs.getChatDomain())) {
                QBSettings.getInstance().setEndpoints(qbConfigs.getApiDomain(), qbConfigs.getChatDomain(), ServiceZone.PRODUCTION);
                QBSettings.getInstance().setZone(ServiceZone.PRODUCTION);
            }
            createSession();
        }
    }


    /**
     * No transition animation, and finish() removes the splash from the back stack so Back cannot
     * return to it.
     */
    public void startAuthInitActivity(){
        AuthInitActivity.start(this, false);
        overridePendingTransition(0,0);
        finish();
    }

    /**
     * This method is responsible for initialising the session manager
     *
     * We only really care about the onSessionCreated method because this is the part where we hand over
     * to the authInit activity
     *
     */
    private void initQBSessionManager() {
        // The listener is attached to the process-wide session manager singleton, so until onDestroy
        // removes it, it is called for every session event, not only the one started here.
        QBSessionManager.getInstance().addListener(sessionListener = new QBSessionManager.QBSessionListener() {
            @Override
            public void onSessionCreated(QBSession qbSession) {
                Log.d(TAG,"Session Created");
                initialSessionCreated = true;
                startAuthInitActivity();
            }

            @Override
            public void onSessionUpdated(QBSessionParameters qbSessionParameters) {
                Log.d(TAG,"Session Updated");

            }

            @Override
            public void onSessionDeleted() {
                Log.d(TAG,"Session Deleted");
            }

            @Override
            public void onSessionRestored(QBSession qbSession) {
                Log.d(TAG,"Session Restored");
            }

            @Override
            public void onSessionExpired() {
                Log.d(TAG,"Session Expired");
                // Re-creating the session after expiry only happens once an initial session has
                // been created.
                if(initialSessionCreated){
                    createSession();
                }
            }

            @Override
            public void onProviderSessionExpired(String provider) {
                Log.d(TAG,"Session Expired for provider:" + provider);
            }
        });
    }

    /**
     * onSuccess only logs, and the navigation is driven by the listener's onSessionCreated. On
     * error the user is told and the splash closes.
     */
    public void createSession(){
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession result, Bundle params) {
                Log.i(TAG, "session created");
            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.e(TAG, responseException.toString());
                Toaster.longToast(R.string.login_attempt_error_max);
                finish();
            }
        });
    }


}
