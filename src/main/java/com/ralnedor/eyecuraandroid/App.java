/*
 * Starts the application and handles subscription purchases. onCreate runs in a fixed order: it
 * records the singleton, loads the QuickBlox config chosen by build type, registers a session
 * listener, sets up QuickBlox credentials and opens a session, then connects the Play Billing
 * client. The first session creation opens the auth screen, and each later expiry opens a new
 * session. Each purchase reported by billing is posted as JSON to a verification endpoint.
 * postResult reads the reply and either finishes the upgrade or posts again with a higher retry
 * count; the subscription, token, email and retry fields carry state between these calls.
 */
package com.ralnedor.eyecuraandroid;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.auth.AuthInitActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.qbUtils.QBResRequestExecutor;
import com.ralnedor.eyecuraandroid.utils.JSONParser;
import com.ralnedor.eyecuraandroid.utils.JSONResponseInterface;
import com.ralnedor.qbcore.CoreApp;
import com.ralnedor.qbcore.models.QbConfigs;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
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
import com.quickblox.users.model.QBUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends CoreApp implements PurchasesUpdatedListener, JSONResponseInterface {
    private static final String QB_CONFIG_DEBUG_FILE_NAME = "dev_qb_config.json";
    private static final String QB_CONFIG_RELEASE_FILE_NAME = "qb_config.json";
    private static App instance;
    private QbConfigs qbConfigs;
    /**
     * Set by the first onSessionCreated. It decides both whether AuthInitActivity is started and
     * whether an expired session is re-created.
     */
    private Boolean initialSessionCreated = false;
    private QBResRequestExecutor qbResRequestExecutor;
    private static BillingClient mBillingClient;
    private String subscription;
    private String purchase_token;
    private String email;
    private String USER_SUBSCRIBE = "USER_SUBSCRIBE";
    /**
     * Stays null until billing setup reports OK, then becomes true; nothing here sets it back to
     * false.
     */
    public static Boolean purchaseReady;
    /**
     * Counts verification attempts for the current purchase. onPurchasesUpdated resets it to 0 and
     * postResult raises it by one.
     */
    private Integer retry_no;
    private String url = BuildConfig.API_URL;
    private String api_key = BuildConfig.API_KEY;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initApplication();
        // initQbConfigs must run before initCredentials, which reads qbConfigs. The listener must
        // be registered before initCredentials calls createSession so that the first
        // onSessionCreated is caught.
        initQbConfigs();
        initQBSessionManager();
        initCredentials();
        prepareBilling();
    }

    private void initQBSessionManager() {
        QBSessionManager qbSessionManager = QBSessionManager.getInstance();
        qbSessionManager.addListener(new QBSessionManager.QBSessionListener() {
            @Override
            public void onSessionCreated(QBSession qbSession) {
                Log.d(TAG, "Session Created");
                // Only the first session starts AuthInitActivity; one recreated after expiry
                // leaves the screen in use.
                if (!initialSessionCreated) {
                    initialSessionCreated = true;
                    startAuthInitActivity();
                }
            }

            @Override
            public void onSessionUpdated(QBSessionParameters sessionParameters) {
                Log.d(TAG, "Session Updated");
            }

            @Override
            public void onSessionDeleted() {
                Log.d(TAG, "Session Deleted");
            }

            @Override
            public void onSessionRestored(QBSession qbSession) {
                Log.d(TAG, "Session Restored");
            }

            @Override
            public void onSessionExpired() {
                Log.d(TAG, "Session Expired");
                // An expiry before any session was created is only logged; no new session is
                // opened.
                if(initialSessionCreated) {
                    createSession();
                }
            }

            @Override
            public void onProviderSessionExpired(String provider) {
                Log.d(TAG, "Session Expired for provider:" + provider);
            }
        });
    }

    private void initQbConfigs() {
        Log.v(TAG, "QB CONFIG FILE NAME: " + getQbConfigFileName());
        // If this yields null, initCredentials does nothing, so no session is opened and
        // AuthInitActivity is not started from here.
        qbConfigs = CoreConfigUtils.getCoreConfigsOrNull(getQbConfigFileName());
    }

    protected String getQbConfigFileName() {
        // BUILD_TYPE is "release" in BuildConfig, so qb_config.json is read; any other build type
        // falls back to dev_qb_config.json.
        if (BuildConfig.BUILD_TYPE.equals("release")) {
            Log.d(TAG, "RELEASE MODE ENABLED");
            return QB_CONFIG_RELEASE_FILE_NAME;
        } else {
            Log.d(TAG, "DEBUG MODE ENABLED");
            return QB_CONFIG_DEBUG_FILE_NAME;
        }
    }

    public void initCredentials() {
        if (qbConfigs != null) {
            Log.d(TAG, "Initialising QB Credentials");
            QBChatService.setDefaultAutoSendPresenceInterval(60);
            QBSettings.getInstance().init(getApplicationContext(), qbConfigs.getAppId(), qbConfigs.getAuthKey(), qbConfigs.getAuthSecret());
            QBSettings.getInstance().setAccountKey(qbConfigs.getAccountKey());
            // The endpoints and zone are overridden only when both domains are non-empty;
            // otherwise the SDK keeps its own defaults.
            if (!TextUtils.isEmpty(qbConfigs.getApiDomain())
                    && !TextUtils.isEmpty(qbConfigs.getChatDomain())) {
                QBSettings.getInstance().setEndpoints(qbConfigs.getApiDomain(),
                        qbConfigs.getChatDomain(), ServiceZone.PRODUCTION);
                QBSettings.getInstance().setZone(ServiceZone.PRODUCTION);
            }
            // The session is created asynchronously. Its creation reaches the listener's
            // onSessionCreated, which launches the auth screen.
            createSession();
        }
    }

    public void createSession() {
        QBAuth.createSession().performAsync(new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                Log.i(TAG, "session created");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, e.toString());
            }
        });
    }

    private void initApplication() {
        instance = this;
    }

    /**
     * Synchronized lazy creation, so every caller shares one executor even when calls come from
     * several threads.
     */
    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        return qbResRequestExecutor == null
                ? qbResRequestExecutor = new QBResRequestExecutor()
                : qbResRequestExecutor;
    }

    public void prepareBilling() {
        // App is the purchases listener, so the results of flows started by launchBilling come
        // back to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    purchaseReady = true;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void startAuthInitActivity() {
        AuthInitActivity.start(this, false);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated called");
        QBUser qbUser = SharedPrefsHelper.getInstance().getQbUser();

        if (purchases != null) {
            Log.d(TAG, Integer.toString(responseCode) + " " + purchases.size());
            // Only the first purchase in the list is verified.
            subscription = purchases.get(0).getSku();
            purchase_token = purchases.get(0).getPurchaseToken();
            // The user's full name from the stored QuickBlox user is sent as the email field.
            email = qbUser.getFullName();
            // Each new purchase starts again at attempt 0.
            retry_no = 0;
            startVerification(subscription, purchase_token, email, retry_no, "");
        }
    }

    private void startVerification(String subscription, String purchase_token, String email, Integer retry_no, String prev_error) {
        // Attempts 0 to 3 are sent, four requests at most. After the fourth fails, postResult
        // passes 4 and the user gets a toast. If the server sent a code, for example "500", it is
        // shown with the purchase error; otherwise the generic HTTP error is shown.
        if (retry_no > 3) {
            if (!prev_error.equals("")) {
                Toaster.shortToast(getString(R.string.purchase_error) + " Code: " + prev_error);
            } else {
                Toaster.shortToast(R.string.http_error);
            }
            return;
        }

        String retry_no_str = retry_no.toString();

        JSONObject params = new JSONObject();
        // A JSONException here is only printed, and the request is still sent with whatever fields
        // were set.
        try {
            params.put("API_KEY",  api_key);
            params.put("subscription", subscription);
            params.put("purchase_token",  purchase_token);
            params.put("email", email);
            params.put("retry_no", retry_no_str);
            params.put("prev_error", prev_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is shown for each attempt and hidden at the start of postResult.
        // NavigateActivity.navigator must already be set.
        NavigateActivity.navigator.showProgressDialog(R.string.dlg_finalising_purchase);
        JSONParser jsonParser = new JSONParser();
        // App is passed as the response handler with the USER_SUBSCRIBE tag, so the reply reaches
        // postResult with that method name.
        jsonParser.getJSONFromUrl(this, url, params, this, USER_SUBSCRIBE);
    }

    public static Integer launchBilling(BillingFlowParams purchaseParams) {
        // prepareBilling, run from onCreate, must have built mBillingClient. The flow is shown
        // over NavigateActivity.navigator.
        return mBillingClient.launchBillingFlow(NavigateActivity.navigator, purchaseParams);
    }

    @Override
    public void postResult(JSONObject response, String method) {
        NavigateActivity.navigator.hideProgressDialog();
        Log.d(TAG, "postResults");
        // The count goes up before the method check, so the next startVerification gets the number
        // of attempts already made.
        retry_no = retry_no + 1;
        if (method.equals(USER_SUBSCRIBE)) {
            if (response != null) {
                try {
                    // The server status comes from the "code" field. If the field is missing or
                    // not an integer, the catch below retries with an empty error. For example,
                    // 201 counts as success, while 404 is retried with prev_error "404".
                    int codeValue = response.getInt("code");
                    String code = Integer.valueOf(codeValue).toString();
                    // 2xx codes count as success, anything else is retried
                    if (codeValue < 200 || codeValue >= 300) {
                        startVerification(subscription, purchase_token, email, retry_no, code);
                        return;
                    } else {
                        Toaster.shortToast(R.string.purchase_success);
                        updateSharedPrefs();
                        NavigateActivity.navigator.switchToUpgrade();
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    startVerification(subscription, purchase_token, email, retry_no, "");
                    return;
                }
            }

            // A null reply is retried with no error code. If every attempt returns null, the final
            // toast is the generic HTTP error.
            if (response == null) {
                startVerification(subscription, purchase_token, email, retry_no, "");
            }
        }
    }

    public void updateSharedPrefs() {
        AuthHelper.updateCustomObject();
    }
}
