package com.ralnedor.eyecuraandroid.keyboardHelper;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches a layout and tells its callback when the soft keyboard opens or closes: the keyboard
 * is taken as open while it covers more than a sixth of the window.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    private ViewGroup layout;
    private SoftKeyboardChanged callback;
    private boolean isKeyboardShow;

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        layout.getWindowVisibleDisplayFrame(visible);
        int windowHeight = layout.getRootView().getHeight();
        boolean shown = windowHeight - visible.bottom > windowHeight / 6;
        if (shown != isKeyboardShow) {
            isKeyboardShow = shown;
            if (callback != null) {
                if (shown) {
                    callback.onSoftKeyboardShow();
                } else {
                    callback.onSoftKeyboardHide();
                }
            }
        }
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }
}
