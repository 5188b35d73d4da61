/*
 * Holds one entry of a list with an icon resource and a label, and builds its row view. getView
 * reuses a recycled row when given one and keeps the row's child views in a holder stored as the
 * view tag, so findViewById runs only when a row is first inflated.
 */
package com.solladex.callrecorder.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.callrecorder.R;

public class MoreDialogItem {

    private final int icon;
    private final String text;

    public MoreDialogItem(int icon, String text) {

        this.icon = icon;
        this.text = text;
    }

    /**
     * A null convertView inflates layoutResourceId, which must contain text_item and icon_item;
     * any other row must carry a RecordHolder tag.
     */
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResourceId) {

        View row = convertView;
        RecordHolder holder = null;

        if (row == null) {

            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.textView = (TextView) row.findViewById(R.id.text_item);
            holder.iconView = (ImageView) row.findViewById(R.id.icon_item);

            row.setTag(holder);

        } else {
            holder = (RecordHolder) row.getTag();
        }

        // The icon is set as the view background, not as its image content.
        holder.iconView.setBackgroundResource(icon);
        holder.textView.setText(text);

        return row;
    }

    static class RecordHolder {
        TextView textView;
        ImageView iconView;
    }
}
