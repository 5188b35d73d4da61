/*
 * Adapts MoreDialogItem objects for a list dialog, letting each item build its own row from the
 * recycled view and the layout id given at construction.
 */
package com.solladex.callrecorder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solladex.callrecorder.utils.MoreDialogItem;

import java.util.ArrayList;

/**
 * Rows of the "more" dialog, each made by its MoreDialogItem with the given layout.
 */
public class MoreDialogAdapter extends ArrayAdapter<MoreDialogItem> {

    private final int layoutResourceId;

    public MoreDialogAdapter(Context context, int layoutResourceId, ArrayList<MoreDialogItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on, so any reuse of it is up to MoreDialogItem.getView.
        return getItem(position).getView(LayoutInflater.from(getContext()), convertView, parent, layoutResourceId);
    }
}
