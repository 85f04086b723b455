/*
 * Shows the about screen and fills its version line from BuildConfig's version name and version
 * code.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.BuildConfig;
import com.ralnedor.eyecuraandroid.R;

/**
 * About screen: the app's version from BuildConfig.
 */
public class AboutFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so the version view can be found
     * on it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextView versionView = view.findViewById(R.id.about_version);
        // The about_version string takes two format arguments, the name first and the code second;
        // for example, name 1.2 and code 12.
        versionView.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
