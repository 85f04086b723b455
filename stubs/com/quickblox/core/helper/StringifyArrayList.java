// Stand-in for the QuickBlox SDK: a list sent to the server as comma-joined text (tags, user ids).
package com.quickblox.core.helper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class StringifyArrayList<T> extends ArrayList<T> {

    public StringifyArrayList() {
        super();
    }

    public StringifyArrayList(Collection<? extends T> items) {
        super(items);
    }

    public String getItemsAsString() {
        return TextUtils.join(",", this);
    }
}
