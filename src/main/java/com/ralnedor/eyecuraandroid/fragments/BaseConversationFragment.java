/*
 * Shared setup for call screens: newInstance stores the incoming flag in the arguments, onAttach
 * casts the host activity to ConversationFragmentCallbackListener, and onCreateView inflates the
 * subclass layout, then runs initFields, initViews, the button hook and the three configure hooks
 * in that order, so each hook can use the fields and views set before it. Subclasses supply the
 * layout and the configure steps.
 */
package com.ralnedor.eyecuraandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Base of the camera and monitor call screens. The host activity implements
 * ConversationFragmentCallbackListener; the session is WebRtcSessionManager's current one.
 */
public abstract class BaseConversationFragment extends Fragment {
    private static final String ARG_IS_INCOMING_CALL = "is_incoming_call";

    protected WebRtcSessionManager sessionManager;
    protected QBRTCSession currentSession;
    protected ConversationFragmentCallbackListener conversationFragmentCallbackListener;
    protected Handler mainHandler;
    protected ActionBar actionBar;
    protected Toolbar toolbar;
    protected boolean isIncomingCall;

    /**
     * Takes a subclass instance that is already built and attaches the arguments to it, so the
     * caller picks the concrete screen.
     */
    public static BaseConversationFragment newInstance(BaseConversationFragment baseConversationFragment, boolean isIncomingCall) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_INCOMING_CALL, isIncomingCall);
        baseConversationFragment.setArguments(args);
        return baseConversationFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement the listener.
        conversationFragmentCallbackListener = (ConversationFragmentCallbackListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayout(), container, false);

        initFields();
        initViews(view);
        initButtonsListener();
        configureActionBar();
        configureToolbar();
        configureOutgoingScreen();
        return view;
    }

    protected void initFields() {
        // Posts to the main thread, for UI work triggered from callbacks on other threads.
        mainHandler = new Handler(Looper.getMainLooper());
        sessionManager = WebRtcSessionManager.getInstance(getActivity());
        // Read once, when the view is created; a session set in the manager later is not picked
        // up.
        currentSession = sessionManager.getCurrentSession();
        // Without arguments, isIncomingCall keeps its false default.
        if (getArguments() != null) {
            isIncomingCall = getArguments().getBoolean(ARG_IS_INCOMING_CALL);
        }
    }

    protected void initViews(View view) {
        // The toolbar belongs to the host activity's layout, not this fragment's, so it is looked
        // up on the activity.
        toolbar = getActivity().findViewById(R.id.toolbar_call);
    }

    protected void initButtonsListener() {
    }

    protected void actionButtonsEnabled(boolean enabled) {
    }

    protected abstract int getFragmentLayout();

    protected abstract void configureOutgoingScreen();

    protected abstract void configureActionBar();

    protected abstract void configureToolbar();
}
