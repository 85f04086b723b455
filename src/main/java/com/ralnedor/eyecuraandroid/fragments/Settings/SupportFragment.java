/*
 * Shows the support layout and, once its view exists, makes a tap on support_link open the
 * support_url string as an ACTION_VIEW intent, which Android hands to an app that handles that
 * URL. The layout is inflated in onCreateView and the listener is attached in onViewCreated, so
 * fragment_support must contain the support_link view.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnedor.eyecuraandroid.R;

/**
 * Support screen: a short text and a button that opens the support site in the browser.
 */
public class SupportFragment extends Fragment {

    public SupportFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.support_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url))));
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
