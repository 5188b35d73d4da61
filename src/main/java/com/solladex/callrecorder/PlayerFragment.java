/*
 * Lists saved recordings and lets the user play one or select several for deletion. createList
 * builds the items by scanning the recordings directory and looking up each file's call details in
 * the database by file name; refreshList swaps that list into the adapter and is run by
 * swipe-to-refresh and by undo. A long click starts an action mode, and the click listener and
 * mode callback share the actionMode field: while it is non-null, clicks toggle selection instead
 * of playing. Deletion removes items from the adapter at once and passes the adapter's list to a
 * background task only when the snackbar closes by a route other than undo.
 */
package com.solladex.callrecorder;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solladex.callrecorder.adapter.CustomListViewAdapter;
import com.solladex.callrecorder.db.DBHelper;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Contact;
import com.solladex.callrecorder.utils.Item;
import com.solladex.callrecorder.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerFragment extends Fragment {

    private CustomListViewAdapter customListViewAdapter;
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    private ActionMode actionMode;
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Its behaviour depends on the fragment's actionMode field, so it is an inner class of this
     * fragment.
     */
    private CustomListViewAdapter.ViewHolder.ClickListener clickListener = new CustomClickListener();

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    public PlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_player, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_recordings);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is built on the main thread while the view is created; each file gets a
        // duration read and a database query.
        customListViewAdapter = new CustomListViewAdapter(createList(), clickListener);
        recyclerView.setAdapter(customListViewAdapter);

        // setup swipe to refresh
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
                // refreshList finishes synchronously, so the spinner can be hidden straight after.
                swipeContainer.setRefreshing(false);
            }
        });

        if (!Constants.isPro) {
            AdView bannerAdView = (AdView) rootView.findViewById(R.id.adMobView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
                    .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
                    .addTestDevice("ECF4CCF9327D9D32426812679A85F330")
                    .build();
            bannerAdView.loadAd(adRequest);
        }

        // if there are no recordings, show appropriate message
        showNoRecordingsMessage();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Not pro while the preference is missing. The banner is looked up in the whole
        // activity, not only in rootView.
        Constants.isPro = sharedPreferences.getBoolean("is_pro", false);

        // This only hides the banner; a later non-pro value does not make it visible again here.
        if (Constants.isPro) {
            View adView = getActivity().findViewById(R.id.adMobView);
            adView.setVisibility(View.INVISIBLE);
        }
    }

    private ArrayList<Item> createList() {
        ArrayList<Item> recordingsList = new ArrayList<>();
        Cursor res = null;
        File[] files = AudioRecorder.getFilesFromDirectory();
        DBHelper dbHelper = new DBHelper(getContext());
        for (File f : files) {
                Item item = new Item();
            // Files whose name contains CurrentRecording are left out of the list.
            if (!f.getName().contains("CurrentRecording")) {
                item.setFile(f);
                item.setFileDuration(Utilities.getAudioFileDuration(getContext(), f));
                // The name minus its extension is the database key and the displayed name.
                String fileNameNoExt = Utilities.getFileNameNoExtension(f.getName());
                item.setFileName(fileNameNoExt);
                // The previous file's cursor is closed here; the last one is closed after the loop.
                if (res != null) res.close();
                res = dbHelper.getDataByName(fileNameNoExt);
                if (res != null) {
                    // Only the first matching row is used; a file with no row gets no contact set.
                    if ( res.moveToFirst() ) {
                        long milisec = res.getLong(res.getColumnIndex("call_time"));
                        boolean isIncoming = false;
                        int direction = res.getInt(res.getColumnIndex("call_direction"));
                        // Any positive call_direction means incoming; 0 or a negative value means
                        // outgoing.
                        if (direction > 0) isIncoming = true;
                        String number = res.getString(res.getColumnIndex("contact_number"));
                        String comment = res.getString(res.getColumnIndex("comment"));

                        Contact contact = new Contact(number, getContext(), isIncoming, milisec, comment);
                        item.setContact(contact);
                    }
                }
                recordingsList.add(item);
            }
        }
        if (res != null && !res.isClosed()) res.close();
        // Orders the list by Item's own ordering.
        Collections.sort(recordingsList);
        return recordingsList;
    }

    private void refreshList() {
        customListViewAdapter.setListItems(createList());
        customListViewAdapter.notifyDataSetChanged();
    }

    /**
     * The selected count drives the action mode: zero ends it, otherwise the title shows the
     * count. Callers must only use this while actionMode is non-null.
     */
    private void toggleSelection(int position) {
        customListViewAdapter.toggleSelection(position);
        int count = customListViewAdapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_player, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean ret = false;
            switch (item.getItemId()) {
                case R.id.action_delete_multiple:
                    List<Integer> selectedItemPositions = customListViewAdapter.getSelectedItems();
                    // Items leave the adapter at once; deletion through AudioRecorder only starts
                    // in onDismissed, which is why undo can rebuild the list with createList.
                    customListViewAdapter.removeItems(selectedItemPositions);
                    Snackbar snackbar = Snackbar.make(getView(), customListViewAdapter.getSelectedItemCount() + " " + getResources().getString(R.string.deleted), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.background));
                    snackbar.setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            refreshList();
                        }
                    })
                    .show();
                    // Dismissal happens after show() returns, so this callback is in place by the
                    // time the snackbar closes.
                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Any dismissal except the undo action, such as timeout or swipe,
                            // commits: the empty message is checked and the adapter's list goes to
                            // DeleteAsyncTask off the main thread.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                showNoRecordingsMessage();
                                DeleteAsyncTask deleteAsyncTask = new DeleteAsyncTask();
                                deleteAsyncTask.execute(customListViewAdapter.getListItems());
                            }
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }
                    });
                    ret = true;
                    // Finishing the mode runs onDestroyActionMode, which clears the selection and
                    // nulls actionMode.
                    mode.finish();
                    break;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            customListViewAdapter.clearSelection();
            // Null marks selection mode as off, so the next click plays instead of selecting.
            actionMode = null;
        }
    }

    class DeleteAsyncTask extends AsyncTask<List<Item>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Item>... listItems) {
            // Only the first list argument is used.
            AudioRecorder.deleteSelectedFiles(listItems[0]);
            return null;
        }
    }

    private class CustomClickListener implements CustomListViewAdapter.ViewHolder.ClickListener {
        @Override
        public void onItemClicked(int position) {
            if (actionMode != null) {
                toggleSelection(position);
            }
            else {
                Utilities.play( getContext(), customListViewAdapter.getSelectedItem(position), false);
            }
        }

        @Override
        public boolean onItemLongClicked(int position) {
            if (actionMode == null) {
                // The host activity must be MainActivity; the cast fails in any other.
                actionMode = ((MainActivity)getActivity()).startSupportActionMode(actionModeCallback);
            }
            toggleSelection(position);
            return true;
        }
    }

    private void showNoRecordingsMessage() {
        // Acts only when the adapter exists and holds no items.
        if (customListViewAdapter != null && customListViewAdapter.getItemCount() < 1) {
            // reset view
            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_player);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            TextView textView = new TextView(getContext());
            textView.setText(getResources().getString(R.string.no_recordings));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            // Every child of that layout, the list included, is removed, leaving only the centred
            // message.
            relativeLayout.removeAllViews();
            relativeLayout.addView(textView);
        }
    }
}
