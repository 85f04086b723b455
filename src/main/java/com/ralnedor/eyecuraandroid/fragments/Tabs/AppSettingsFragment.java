/*
 * Lists the settings entries and routes each tap to the hosting NavigateActivity. This fragment is
 * the one listener registered on all six entry views in onViewCreated, and onClick picks the
 * action from the tapped view's id. Five entries call a switchTo method on the activity. Logout
 * clears the session through AuthHelper, starts the login screen and finishes the activity. The
 * fragment must be hosted by a NavigateActivity, because onClick casts its host to that type.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.auth.LoginActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;

/**
 * Settings tab: one entry per settings screen of NavigateActivity, and logout.
 */
public class AppSettingsFragment extends Fragment implements View.OnClickListener {

    public AppSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.settings_upgrade).setOnClickListener(this);
        view.findViewById(R.id.settings_account).setOnClickListener(this);
        view.findViewById(R.id.settings_support).setOnClickListener(this);
        view.findViewById(R.id.settings_invite_friends).setOnClickListener(this);
        view.findViewById(R.id.settings_about).setOnClickListener(this);
        view.findViewById(R.id.settings_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The cast throws ClassCastException under any other host, and getActivity returns null
        // once the fragment is detached.
        NavigateActivity navigateActivity = (NavigateActivity) getActivity();
        switch (view.getId()) {
            case R.id.settings_upgrade:
                navigateActivity.switchToUpgrade();
                break;
            case R.id.settings_account:
                navigateActivity.switchToAccount();
                break;
            case R.id.settings_support:
                navigateActivity.switchToSupport();
                break;
            case R.id.settings_invite_friends:
                navigateActivity.switchToInviteFriends();
                break;
            case R.id.settings_about:
                navigateActivity.switchToAbout();
                break;
            case R.id.settings_logout:
                // Logout runs before the login screen starts, and finish then removes this
                // activity, so Back cannot return to a signed-out settings screen.
                AuthHelper.logout(navigateActivity);
                LoginActivity.start(navigateActivity);
                navigateActivity.finish();
                break;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
