/*
 * A no-op QBEntityCallback: subclasses can override just onSuccess or onError, while anything not
 * overridden is silently ignored.
 */
package com.ralnedor.eyecuraandroid.utils;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
    
    @Override
    public void onSuccess(T result, Bundle params) {
    }
    
    @Override
    public void onError(QBResponseException responseException) {
    }
}
