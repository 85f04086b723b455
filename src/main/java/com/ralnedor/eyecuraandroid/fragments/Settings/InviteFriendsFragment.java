/*
 * Shows the user's Branch referral credit balance, lets them share a referral link, and trades 30
 * or 50 credits for a month-long plan recorded on a QuickBlox custom object. Displaying the screen
 * (onViewCreated, or onHiddenChanged when it is shown again) calls getBranchPoints, which dims
 * both reward buttons and asks Branch for the balance. Its callback stores the count in points,
 * and initPointsViews re-enables whichever buttons the balance and the stored account type allow.
 * Confirming a reward redeems credits with Branch, writes the new plan and expiry to the accounts
 * object, caches the returned object and reloads the balance. SDK callbacks may arrive after the
 * screen is left, so several methods return early when getActivity is null.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InviteFriendsFragment extends Fragment {

    private String TAG = InviteFriendsFragment.class.getSimpleName();

    private TextView pointsText;
    private Button shareLinkButton, reward30Button, reward50Button;
    /**
     * Last balance read from Branch; it is null until the first loadRewards callback, so
     * initPointsViews, which unboxes it, must only run after that callback has set it.
     */
    private Integer points;

    /**
     * Bundle keys used by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    public InviteFriendsFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the values in the arguments Bundle lets them survive when the framework recreates
     * the fragment through the empty constructor.
     */
    public static InviteFriendsFragment newInstance(String param1, String param2) {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items the host added, so this screen shows an empty options menu; this
        // callback only runs because onCreate calls setHasOptionsMenu(true).
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "HIDDEN CHANGED " + Boolean.toString(hidden));
        super.onHiddenChanged(hidden);
        // A fragment shown again through a hide/show transaction keeps its view, so onViewCreated
        // does not run again and the balance must be reloaded here.
        if (hidden == false) {
            getBranchPoints();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initViews must run first because getBranchPoints dereferences the reward buttons it
        // looks up.
        initViews(view);
        getBranchPoints();
    }

    private void initViews(View view) {
        pointsText = view.findViewById(R.id.current_points_textView);
        shareLinkButton = view.findViewById(R.id.share_link_button);
        reward30Button = view.findViewById(R.id.redeem_30_points_button);
        reward50Button = view.findViewById(R.id.redeem_50_points_button);
        // Only the share button gets its listener here; the reward buttons get theirs in
        // initPointsViews once a balance qualifies for them.
        shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateSharableLink();
            }
        });
    }


    public void getBranchPoints() {
        // After the screen is left there is nothing to refresh; showing it again loads the points.
        if (getActivity() == null) {
            return;
        }
        // Disable both buttons when requesting points from Branch
        reward30Button.setEnabled(false);
        reward50Button.setEnabled(false);
        // initPointsViews restores full alpha only on buttons it enables, so a button the balance
        // does not qualify for stays dimmed and disabled.
        reward30Button.setAlpha(.5f);
        reward50Button.setAlpha(.5f);

        final Branch branch = Branch.getAutoInstance(getActivity());
        branch.loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                // getCredits is read whatever the error argument holds, so after a failed load
                // points takes the balance the SDK currently has cached.
                points = branch.getCredits();
                initPointsViews();
            }
        });
    }

    public void showAlert(String header, String body) {
        // No dialog once the screen is left (the callbacks may come after that).
        if (getActivity() == null) {
            return;
        }
        // Show alert dialog with a close button
        AlertDialog.Builder successBuilder = new AlertDialog.Builder(getActivity());
        successBuilder.setTitle(header)
                .setMessage(body)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog successDialog = successBuilder.create();
        successDialog.show();
        // Redraws the buttons from the last loaded balance, which can re-enable a button before
        // the reload started by a claim has finished.
        initPointsViews();
    }

    /**
     * Redeems 30 credits and, on success, writes account type 1 with an expiry one calendar month
     * ahead to the accounts object whose id SharedPrefsHelper holds. The success alert is shown as
     * soon as Branch accepts the redemption, before the QuickBlox update completes. If that update
     * fails, a Branch action named refund_30 is reported and the balance reloaded; if the
     * redemption itself fails, only an error alert appears.
     */
    private void claimStandardMonth() {
        final Branch branch = Branch.getInstance();
        branch.redeemRewards(30, new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                if (error == null) {
                    Log.d(TAG, "spent 30 points");
                    showAlert("Reward Claimed", "You have been granted 1 month of RalneDor Standard");

                    // Set the user to standard in quickblox
                    QBCustomObject qbCustomObject = new QBCustomObject();
                    qbCustomObject.setClassName("accounts");
                    Calendar c = Calendar.getInstance();
                    // Calendar.add on MONTH keeps the day of month but clamps it to the last day
                    // of a shorter month, so a claim on the 31st expires on the last day of a
                    // 30-day next month.
                    c.add(Calendar.MONTH, 1);
                    Date result = c.getTime();
                    HashMap<String, Object> callerValues = new HashMap<String, Object>();
                    callerValues.put("branchaccountType", 1);
                    callerValues.put("branchaccountExpiry", result);
                    qbCustomObject.setFields(callerValues);
                    // The id picks which existing object updateObject changes; only the two fields
                    // set above are sent.
                    qbCustomObject.setCustomObjectId(SharedPrefsHelper.getInstance().getCustomObjectId());
                    QBCustomObjects.updateObject(qbCustomObject, null).performAsync(new QBEntityCallback<QBCustomObject>() {
                        @Override
                        public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                            Log.d(TAG, qbCustomObject.toString());
                            Log.d(TAG, "standard branch plan added to qb");
                            // Caching the server's copy keeps locally stored account data in step
                            // with the update just made.
                            SharedPrefsHelper.getInstance().saveCustomObject(qbCustomObject); // Update stored info
                            getBranchPoints();
                        }

                        @Override
                        public void onError(QBResponseException e) {
                            Log.e(TAG, "failed to create standard branch plan");
                            showAlert("Reward Error", "Your reward could not be claimed");
                            final Branch branch = Branch.getInstance();
                            // Reports the refund action to Branch, then the reload below shows
                            // whatever balance results.
                            branch.userCompletedAction("refund_30");
                            getBranchPoints();
                        }
                    });
                } else {
                    // Show error alert dialog
                    showAlert("Reward Error", "Your reward could not be claimed");
                }
            }
        });
    }

    /**
     * Works like claimStandardMonth but redeems 50 credits, writes account type 2 and reports
     * refund_50 on failure.
     */
    private void claimPremiumMonth() {
        final Branch branch = Branch.getInstance();
        branch.redeemRewards(50, new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                if (error == null) {
                    Log.d(TAG, "spent 50 points");
                    showAlert("Reward Claimed", "You have been granted 1 month of RalneDor Premium");

                    // Set the user to premium in quickblox
                    QBCustomObject qbCustomObject = new QBCustomObject();
                    qbCustomObject.setClassName("accounts");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MONTH, 1);
                    Date result = c.getTime();
                    HashMap<String, Object> callerValues = new HashMap<String, Object>();
                    callerValues.put("branchaccountType", 2);
                    callerValues.put("branchaccountExpiry", result);
                    qbCustomObject.setFields(callerValues);
                    qbCustomObject.setCustomObjectId(SharedPrefsHelper.getInstance().getCustomObjectId());
                    QBCustomObjects.updateObject(qbCustomObject, null).performAsync(new QBEntityCallback<QBCustomObject>() {
                        @Override
                        public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                            Log.d(TAG, qbCustomObject.toString());
                            Log.d(TAG, "premium branch plan added to qb");
                            SharedPrefsHelper.getInstance().saveCustomObject(qbCustomObject); // Update stored info
                            getBranchPoints();
                        }

                        @Override
                        public void onError(QBResponseException e) {
                            Log.e(TAG, "failed to create premium branch plan");
                            showAlert("Reward Error", "Your reward could not be claimed");
                            final Branch branch = Branch.getInstance();
                            branch.userCompletedAction("refund_50");
                            getBranchPoints();
                        }
                    });
                } else {
                    // Show error alert dialog
                    showAlert("Reward Error", "Your reward could not be claimed");
                }
            }
        });
    }

    /**
     * Shows the balance and enables each reward button only when the balance and the stored
     * account_type allow it. With 40 credits and type "0", only the 30 button is enabled; with 55
     * and type "1", only the 50 button; with type "2", neither. Each call sets a fresh click
     * listener, replacing the one from the previous call.
     */
    public void initPointsViews() {
        // A value must be stored under account_type, since toString is called on the result.
        String accountType = SharedPrefsHelper.getInstance().get("account_type").toString();
        pointsText.setText(Integer.toString(points));
        if (points >= 30 && accountType.equals("0")) {
            reward30Button.setEnabled(true);
            reward30Button.setAlpha(1f);
            reward30Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The claim only starts when the user confirms with Yes; Cancel just closes
                    // the dialog.
                    AlertDialog.Builder confirmClaimBuilder = new AlertDialog.Builder(getActivity());
                    confirmClaimBuilder.setTitle("RalneDor 1 Month Standard")
                            .setMessage("Are you sure you want to claim this reward?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    claimStandardMonth();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog confirmClaimDialog = confirmClaimBuilder.create();
                    confirmClaimDialog.show();
                }
            });
        }
        // Equivalent to at least 50 credits with account type "0" or "1".
        if ((points >= 50 && accountType.equals("0")) || (points >= 50 && accountType.equals("1"))) {
            reward50Button.setEnabled(true);
            reward50Button.setAlpha(1f);
            reward50Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder confirmClaimBuilder = new AlertDialog.Builder(getActivity());
                    confirmClaimBuilder.setTitle("RalneDor 1 Month Premium")
                            .setMessage("Are you sure you want to claim this reward?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // claimPremiumMonth runs before the dismiss, so the Branch
                                    // request starts even though the dialog closes immediately
                                    // after.
                                    claimPremiumMonth();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog confirmClaimDialog = confirmClaimBuilder.create();
                    confirmClaimDialog.show();
                }
            });
        }
    }

    /**
     * Asks Branch for a short URL tagged with channel, feature and campaign values; the empty
     * universal object carries no content metadata. The result comes back asynchronously, and on
     * success a plain-text share sheet is opened containing the link.
     */
    public void generateSharableLink() {
        FragmentActivity mainActivity = this.getActivity();
        BranchUniversalObject buo = new BranchUniversalObject();

        LinkProperties lp = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing")
                .setCampaign("Android Referral Program");

        buo.generateShortUrl(mainActivity, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // The screen may have been left while the link was made: nothing to share from.
                if (getActivity() == null) {
                    return;
                }
                // On error no share sheet is opened; the user only sees the alert.
                if (error == null) {
                    Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                    String subText = "RalneDor is a secure app that I use to remotely monitor my home, pets or kids using my old mobiles.\n Get it for free: " + url;
                    String sub = "RalneDor Referral Link";
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, subText);
                    // createChooser makes the system list apps that accept ACTION_SEND text and
                    // ask which to use.
                    startActivity(Intent.createChooser(sharingIntent, "Share URL"));
                } else {
                    showAlert("Share Error", "Your link could not be created");
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Forwards the URI to the host activity only while attached, since mListener is null before
     * onAttach and after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; otherwise attaching throws, so
        // a wrong host fails when the fragment is added.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to the activity after
        // detaching.
        mListener = null;
    }

    /**
     * Callback the hosting activity implements to receive a URI from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
