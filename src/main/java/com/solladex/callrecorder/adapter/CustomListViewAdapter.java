/*
 * Binds Item objects to list_item rows of a RecyclerView and tracks selected positions in a
 * SparseBooleanArray that colours the selected rows. Row clicks and long clicks go through
 * ViewHolder to the ClickListener given at construction, together with the adapter position. The
 * caller manages multi-selection with toggleSelection, getSelectedItems, removeItems and
 * clearSelection. Each row's more button opens Utilities' dialog for that row's item.
 */
package com.solladex.callrecorder.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.callrecorder.R;
import com.solladex.callrecorder.utils.Contact;
import com.solladex.callrecorder.utils.Item;
import com.solladex.callrecorder.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the recordings list, with the positions that the user selected.
 */
public class CustomListViewAdapter extends RecyclerView.Adapter<CustomListViewAdapter.ViewHolder> {

    private ArrayList<Item> listItems;
    private final ViewHolder.ClickListener clickListener;
    /**
     * Keyed by position and holding only true values: deselecting deletes the key, so size() is
     * the number of selected rows.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public CustomListViewAdapter(ArrayList<Item> listItems, ViewHolder.ClickListener clickListener) {
        this.listItems = listItems;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null contact leaves every contact field blank and the direction image without a
        // background.
        final Item item = listItems.get(position);
        Contact contact = item.getContact();
        holder.fileName.setText(item.getFileName());
        holder.duration.setText(item.getFileDuration());
        holder.contactName.setText(contact == null ? "" : contact.getContactName());
        holder.contactNumber.setText(contact == null ? "" : contact.getContactNumber());
        holder.callDate.setText(contact == null ? "" : Utilities.getDateStringFromMilisec(contact.getCallDate()));
        holder.comment.setText(contact == null ? "" : contact.getComment());
        holder.callDirection.setBackgroundResource(contact == null ? 0
                : contact.getIsIncoming() ? R.drawable.ic_call_received_custom_24dp : R.drawable.ic_call_made_custom_24dp);
        // The background is set on every bind, to 0 when the row is not selected, because a
        // recycled view may still carry the colour of an earlier selected row.
        holder.itemView.setBackgroundResource(selectedItems.get(position) ? R.color.selected_row : 0);
        // Set again on each bind so that the listener captures this position's item, not the item
        // the view was first bound to.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showMoreButtonDialog(view.getContext(), item, holder.comment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * No change is notified here; the rows are redrawn only by a later notify call, such as the
     * one in clearSelection.
     */
    public void setListItems(ArrayList<Item> listItems) {
        this.listItems = listItems;
    }

    public List<Item> getListItems() {
        return listItems;
    }

    /**
     * Returns the item at that position whether or not it is selected.
     */
    public Item getSelectedItem(int position) {
        return listItems.get(position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Redraws only that row, so its background follows the new state.
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> positions = new ArrayList<>();
        // keyAt walks keys in ascending order, so the positions come out ascending.
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    /**
     * Removes the rows at these positions. The selection is left as it was, for its count to be
     * read afterwards; clearSelection empties it.
     */
    public void removeItems(List<Integer> positions) {
        List<Integer> sorted = new ArrayList<>(positions);
        // Removing from the highest position down keeps the lower positions valid. For example,
        // removing 2 and then 5 would shift the item at 5 to 4, while removing 5 and then 2 does
        // not.
        Collections.sort(sorted, Collections.reverseOrder());
        for (int position : sorted) {
            // position is an int here, so List.remove(int) removes by index rather than looking
            // for an Integer object.
            listItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        // Redraws every row, so no row keeps the selected colour.
        notifyDataSetChanged();
    }

    /**
     * Looks up one row's views once and forwards clicks on the whole row to the adapter's
     * ClickListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }

        private final ClickListener listener;
        final TextView fileName;
        final TextView contactName;
        final TextView contactNumber;
        final TextView callDate;
        final TextView duration;
        final TextView comment;
        final ImageView callDirection;
        final View moreButton;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
            callDate = (TextView) itemView.findViewById(R.id.call_date);
            duration = (TextView) itemView.findViewById(R.id.duration);
            comment = (TextView) itemView.findViewById(R.id.comment);
            callDirection = (ImageView) itemView.findViewById(R.id.call_direction);
            moreButton = itemView.findViewById(R.id.button_more);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
            // changing; the value is passed on as it is.
            listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // The listener's result tells the view whether the long click was consumed.
            return listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
