/*
 * Base for ListView adapters that show a list of items and keep a second list of the selected
 * ones; subclasses supply getView and can use the shared inflater. toggleSelection moves one row's
 * item into or out of selectedItems and redraws the list, and getSelectedItems exposes that live
 * list.
 */
package com.ralnedor.qbcore.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter whose rows can be selected; subclasses draw the rows.
 */
public abstract class BaseSelectableListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> objectsList;
    protected List<T> selectedItems;

    public BaseSelectableListAdapter(Context context, List<T> objectsList) {
        this.context = context;
        this.objectsList = objectsList;
        this.inflater = LayoutInflater.from(context);
        this.selectedItems = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return objectsList.size();
    }

    @Override
    public T getItem(int position) {
        return objectsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id changes whenever rows shift.
        return position;
    }

    /**
     * Selects the row's item, or unselects it when it is already selected.
     */
    public void toggleSelection(int position) {
        T item = getItem(position);
        // Items are matched by equals, so equal items in the list share one selection entry.
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        notifyDataSetChanged();
    }

    public Collection<T> getSelectedItems() {
        return selectedItems;
    }
}
