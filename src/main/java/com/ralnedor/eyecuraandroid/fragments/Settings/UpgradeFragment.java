/*
 * Shows the subscription plan screen and starts Play purchases or plan changes. Each time the view
 * is created or shown again, getUserData binds the Play in-app billing service and, at the same
 * time, fetches the user's "accounts" object from QuickBlox. Each callback sets its own flag
 * (playLoaded or qbLoaded), and whichever finishes second calls refreshLayout. refreshLayout hides
 * every plan button, shows the set that matches accountType "0", "1" or "2", and attaches
 * listeners whose dialogs pass a product SKU to subscribe. subscribe builds BillingFlowParams from
 * currentSub and hands them to App.launchBilling; onPause unbinds the billing service again.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingFlowParams;
import com.android.vending.billing.IInAppBillingService;
import com.ralnedor.eyecuraandroid.App;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class UpgradeFragment extends Fragment {

    /**
     * Log tag used by every Log.d call in this fragment.
     */
    private String TAG = UpgradeFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Plan-card buttons looked up in initViews, so they are null until onViewCreated has run;
     * refreshLayout decides which of them are visible.
     */
    private Button disabledButtonFree;
    private Button remainButtonFree;
    private Button downgradeButtonStandard;
    private Button switchButtonStandard;
    private Button upgradeButtonStandard;
    private Button switchButtonPremium;
    private Button upgradeButtonPremium;

    private LinearLayout freeLayout;
    private LinearLayout standardLayout;
    private LinearLayout premiumLayout;

    /**
     * Filled by the getUserData success callback. accountType and period fall back to "0" when the
     * stored field reads "null", and accountExpiry falls back to null.
     */
    private String accountType;
    private String accountExpiry;
    private String period;

    /**
     * Only read for the log line in refreshLayout.
     */
    private Boolean displayingYearly = true;
    /**
     * Readiness flags for the two parallel loads. Neither is reset on a later reload, so after the
     * first full load each callback refreshes the layout on its own.
     */
    private Boolean playLoaded = false;
    private Boolean qbLoaded = false;
    /**
     * Set in onViewCreated so that onHiddenChanged only reloads once the buttons exist.
     */
    private Boolean inflated = false;

    private SharedPrefsHelper sharedPrefsHelper;
    private QBUser qbUser;
    /**
     * First result of the most recent account query.
     */
    private QBCustomObject qbObject;
    /**
     * Billing service proxy; set on connect and set back to null on disconnect.
     */
    private IInAppBillingService mService;

    /**
     * Host activity, cast from the context in onAttach.
     */
    Activity parent;

    /**
     * Raw list of owned subscription SKUs from getPurchases. It stays null until the billing
     * service has answered, and subscribe does nothing while it is null.
     */
    public ArrayList currentSub;

    /**
     * Host activity as a listener; set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Reloads data whenever the fragment becomes visible again, so the buttons reflect any plan
     * change made meanwhile. Before onViewCreated the button fields are null, hence the inflated
     * check.
     */
    @Override
    public void onHiddenChanged(boolean hidden){
        Log.d(TAG,"HIDDEN CHANGED " + ((Boolean) hidden).toString());
        super.onHiddenChanged(hidden);
        if(!hidden && inflated){
            getUserData();
        }
    }

    /**
     * The arguments Bundle is kept by the framework across fragment re-creation, unlike
     * constructor parameters.
     */
    public static UpgradeFragment newInstance(String param1, String param2) {
        UpgradeFragment fragment = new UpgradeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clearing the menu removes the items added earlier in this options-menu pass, so no other
     * menu items show while this screen is active.
     */
    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public UpgradeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Matches the bindService made by getUserData. The fragment binds again each time it is shown
     * or its view is created.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(mServiceConn);
    }

    /**
     * Sends an explicit intent to the Play Store package. Android 5.0 and later reject implicit
     * service intents, so setPackage is required. The connection result arrives in
     * mServiceConn.onServiceConnected.
     */
    private void bindService(){
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_upgrade, container, false);
    }

    /**
     * initViews must run before getUserData, because either load callback may call refreshLayout,
     * which touches every button field.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onViewCreated");
        inflated = true;

        initViews(view);
        getUserData();
    }

    public void initViews(View view){

        freeLayout = view.findViewById(R.id.freeLayout);
        standardLayout = view.findViewById(R.id.standardLayout);
        premiumLayout = view.findViewById(R.id.premiumLayout);


        disabledButtonFree = view.findViewById(R.id.register_disabled_button_free);
        remainButtonFree = view.findViewById(R.id.register_remain_button_free);

        downgradeButtonStandard = view.findViewById(R.id.register_downgrade_button_standard);
        switchButtonStandard = view.findViewById(R.id.register_switch_button_standard);
        upgradeButtonStandard = view.findViewById(R.id.register_upgrade_button_standard);

        switchButtonPremium = view.findViewById(R.id.register_switch_button_premium);
        upgradeButtonPremium = view.findViewById(R.id.register_upgrade_button_premium);
    }

    /**
     * Probes ids 1, 2, 3 and so on, and returns the first id with no matching view in the
     * hierarchy. For example, if views with ids 1 and 2 exist and 3 does not, it returns 3.
     */
    public int findUnusedId(View view){
        Integer i = 0;
        while(view.findViewById(++i) != null);

        return i;
    }

    @Override
    public void onStart(){
        super.onStart();
    }


    /**
     * Starts both loads: the billing bind, and an async query of the "accounts" class filtered by
     * the stored custom object id.
     */
    public void getUserData(){

        bindService();

        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        qbUser = sharedPrefsHelper.getQbUser();

        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.eq("_id", sharedPrefsHelper.getCustomObjectId());
        QBCustomObjects.getObjects("accounts", requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> qbCustomObjects, Bundle bundle) {
                // The fragment may have been detached before the response arrives. Returning early
                // avoids using views and resources with no context.
                if(getContext() == null) return;
                Log.d(TAG, "Successfully fetched user");
                // No matching account: qbLoaded is left as it was, so this call does not trigger
                // refreshLayout.
                if (qbCustomObjects.size() == 0){
                    // Account does not exist
                    return;
                }

                qbObject = qbCustomObjects.get(0);

                Log.d(TAG,"Account type: " + qbObject.get("accountType").toString() + " Detected");
                // A field's string form "null" is treated as unset. For example, an account with
                // no type lands in the free ("0") branch of refreshLayout.
                if (qbObject.get("accountType").toString().equals("null")){
                    accountType = "0";
                }else{
                    accountType = qbObject.get("accountType").toString();
                }

                if (qbObject.get("accountExpiry").toString().equals("null")){
                    accountExpiry = null;
                }else{
                    accountExpiry = (String)qbObject.get("accountExpiry");
                }
                if (qbObject.get("period").toString().equals("null")){
                    period = "0";
                }else{
                    period = qbObject.get("period").toString();
                }

                // Refreshes only if the billing service has already answered; otherwise
                // onServiceConnected does it later.
                qbLoaded = true;
                if(playLoaded && qbLoaded) refreshLayout();
            }

            // On failure only a toast is shown, and qbLoaded is untouched, so the layout is not
            // refreshed from this path.
            @Override
            public void onError(QBResponseException e) {
                if(getContext() == null) return;
                Log.d(TAG,("Could not fetch user data."));
                Toaster.shortToast(R.string.account_not_found);
            }
        });
    }

    /**
     * Builds fresh Standard and Premium list dialogs on each refresh. Item index 0 maps to the
     * monthly SKU and index 1 to the annual SKU, and the dialogs are wired to the two upgrade
     * buttons.
     */
    public void initFreeButtonListeners(){

        final AlertDialog upgradeStandardAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Standard Plans")
                .setItems(new CharSequence[]{
                        getString(R.string.plan_standard_title) + " Monthly "+ getString(R.string.plan_standard_price_monthly) + " / Month",
                        getString(R.string.plan_standard_title) + " Annually "+ getString(R.string.plan_standard_price_annually) + " / Year (Save $12)",
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch(which){
                            case 0:
                                // Monthly
                                subscribe("standard_subscription_monthly");
                                break;
                            case 1:
                                // Annually
                                subscribe("standard_subscription_annually_fixed");
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();

        final AlertDialog upgradePremiumAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Premium Plans")
                .setItems(new CharSequence[]{
                        getString(R.string.plan_premium_title) + " Monthly " + getString(R.string.plan_premium_price_monthly) + " / Month",
                        getString(R.string.plan_premium_title) + " Annually " + getString(R.string.plan_premium_price_annually) + " /Year (Save $12)",

                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch(which){
                            case 0:
                                // Monthly
                                subscribe("premium_subscription_monthly_fixed");
                                break;
                            case 1:
                                // Annually
                                subscribe("premium_subscription_annually");
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        upgradeButtonStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeStandardAlert.show();
            }
        });
        upgradeButtonPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradePremiumAlert.show();
            }
        });

    }

    /**
     * Runs only from refreshLayout after qbLoaded, by which point period has been set. The switch
     * dialog offers the other billing period of Standard, and the Premium list offers an upgrade.
     */
    public void initStandardButtonListeners(){

        String firstMSG;
        final String switchPlanSKU;

        // Example: period "0" gives the title "Switch to Standard Annually" and SKU
        // standard_subscription_annually_fixed; any other value, such as "1", gives the monthly
        // SKU.
        if (period.equals("0")){
            firstMSG = "Annually";
            switchPlanSKU = "standard_subscription_annually_fixed";
        }else{
            firstMSG = "Monthly";
            switchPlanSKU = "standard_subscription_monthly";
        }

        AlertDialog switchStandardAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Switch to Standard " + firstMSG)
                .setMessage("Would you like to switch your plan period?")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        subscribe(switchPlanSKU);

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        final AlertDialog upgradePremiumAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Premium Plans")
                .setItems(new CharSequence[]{
                        getString(R.string.plan_premium_title) + " Monthly " + getString(R.string.plan_premium_price_monthly) + " / Month",
                        getString(R.string.plan_premium_title) + " Annually " + getString(R.string.plan_premium_price_annually) + " /Year (Save $12)",

                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch(which){
                            case 0:
                                // Monthly
                                subscribe("premium_subscription_monthly_fixed");
                                break;
                            case 1:
                                // Annually
                                subscribe("premium_subscription_annually");
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        switchButtonStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchStandardAlert.show();
            }
        });

        // Replaces any listener an earlier initFreeButtonListeners call put on the same button.
        upgradeButtonPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradePremiumAlert.show();
            }
        });
    }

    /**
     * Premium counterpart of initStandardButtonListeners, with the same period rule. Its second
     * dialog lists the Standard SKUs for a downgrade.
     */
    public void initPremiumButtonListeners(){

        String firstMSG;
        final String switchPlanSKU;

        // Example: period "0" targets premium_subscription_annually; any other value targets
        // premium_subscription_monthly_fixed.
        if (period.equals("0")){
            firstMSG = "Annually";
            switchPlanSKU = "premium_subscription_annually";
        }else{
            firstMSG = "Monthly";
            switchPlanSKU = "premium_subscription_monthly_fixed";
        }

        AlertDialog switchPremiumAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Switch to Premium " + firstMSG)
                .setMessage("Would you like to switch your plan period?")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        subscribe(switchPlanSKU);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        final AlertDialog downgradeStandardAlert = new AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Standard Plans")
                .setItems(new CharSequence[]{
                        getString(R.string.plan_standard_title) + " Monthly "+ getString(R.string.plan_standard_price_monthly) + " / Month",
                        getString(R.string.plan_standard_title) + " Annually "+ getString(R.string.plan_standard_price_annually) + " / Year (Save $12)",
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch(which){
                            case 0:
                                // Monthly
                                subscribe("standard_subscription_monthly");
                                break;
                            case 1:
                                // Annually
                                subscribe("standard_subscription_annually_fixed");
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        switchButtonPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPremiumAlert.show();
            }
        });

        downgradeButtonStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downgradeStandardAlert.show();
            }
        });
    }



    /**
     * Receives the billing bind result. On connect it asks for owned purchases of type "subs" with
     * API version 3 and a null continuation token, so only the first page of results is read.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d(TAG,"mservice loaded");
            Bundle ownedItems = null;
            try {
                ownedItems = mService.getPurchases(3,  getActivity().getPackageName(), "subs", null);

                // This key holds the owned SKU strings, which subscribe passes on as the old SKUs
                // to replace.
                currentSub = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // Debug dump of every entry in the response bundle.
                for (String key : ownedItems.keySet()) {
                    Object value = ownedItems.get(key);
                    Log.d(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                }
                playLoaded = true;
                // Refreshes only if the account fields have already arrived; otherwise the
                // QuickBlox callback does it.
                if(playLoaded && qbLoaded) refreshLayout();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * With no owned subscription it starts a plain purchase of sku. Otherwise it asks Play to
     * replace every owned SKU with sku, with proration. For example, currentSub
     * [standard_subscription_monthly] plus sku premium_subscription_annually swaps the monthly
     * Standard plan for annual Premium. The user's full name is passed as the account id.
     */
    public void subscribe(String sku){
        Log.d(TAG, "Subscribing to subscription: " + sku);

        if (currentSub == null){
            Log.d(TAG, "Waiting for google to return SKU's");
            return;
        }

        BillingFlowParams flowParams;
        if (currentSub.size() == 0){
            flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType("subs")
                    .setAccountId(qbUser.getFullName())
                    .build();
        }else {
            Log.d(TAG, "Removing current subscription: " + currentSub.get(0));
            flowParams = BillingFlowParams.newBuilder()
                    .setOldSkus(currentSub)
                    .setSku(sku)
                    .setType("subs")
                    .setReplaceSkusProration(true)
                    .setAccountId(qbUser.getFullName())
                    .build();
        }

        // The response code is stored but not inspected here.
        int response = App.launchBilling(flowParams);

    }

    /**
     * Hides every button first, so only the set for the current accountType ends up visible. A
     * null or unrecognised accountType leaves all plan buttons hidden.
     */
    public void refreshLayout(){

        Log.d(TAG,"Refreshing Layout");

        hideAllButtons();

        // Logged only when both values are present, so the string concatenation never prints
        // missing fields.
        if (accountType != null && period != null) Log.d(TAG, "acc: " + accountType + " acc period: " + period + " displaying yearly: " + displayingYearly.toString());

        if (accountType != null){
            if (accountType.equals("0")){
                remainButtonFree.setVisibility(View.VISIBLE);
                upgradeButtonStandard.setVisibility(View.VISIBLE);
                upgradeButtonPremium.setVisibility(View.VISIBLE);

                initFreeButtonListeners();
            }else if (accountType.equals("1")){
                disabledButtonFree.setVisibility(View.VISIBLE);
                switchButtonStandard.setVisibility(View.VISIBLE);
                upgradeButtonPremium.setVisibility(View.VISIBLE);

                initStandardButtonListeners();
            }else if(accountType.equals("2")){
                disabledButtonFree.setVisibility(View.VISIBLE);
                downgradeButtonStandard.setVisibility(View.VISIBLE);
                switchButtonPremium.setVisibility(View.VISIBLE);

                initPremiumButtonListeners();
            }
        }
    }

    /**
     * GONE also frees the layout space, so each card shows only the buttons refreshLayout turns
     * back on.
     */
    public void hideAllButtons(){
        disabledButtonFree.setVisibility(View.GONE);
        remainButtonFree.setVisibility(View.GONE);

        downgradeButtonStandard.setVisibility(View.GONE);
        switchButtonStandard.setVisibility(View.GONE);
        upgradeButtonStandard.setVisibility(View.GONE);

        switchButtonPremium.setVisibility(View.GONE);
        upgradeButtonPremium.setVisibility(View.GONE);
    }

    /**
     * Forwards the URI to the host activity; it does nothing once onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Activity results are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The host must implement OnFragmentInteractionListener or attaching fails with a
     * RuntimeException. The Activity cast also requires the context to be an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parent = (Activity) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Dropping the host reference after detach keeps onButtonPressed from calling into a detached
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Callback the host activity implements so it can receive URIs from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
