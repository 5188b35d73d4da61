/*
 * Lists the contacts that have a phone number, sorted by display name, as a multiple-choice list,
 * and checks those already in the filter table. onCreate fills contactIds and the adapter's names
 * from the same cursor in the same order, so one list position indexes both. onPause relies on
 * that pairing to turn checked positions back into contact ids and rewrite the table.
 */
package com.solladex.callrecorder;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solladex.callrecorder.db.DBHelper;

import java.util.ArrayList;

/**
 * The phone's contacts that have a number, each with a check box. Checked contacts are never
 * recorded; the choice replaces the filter table when the user leaves the screen.
 */
public class FilterContactsActivity extends AppCompatActivity {

    /**
     * Kept as a field because onPause needs it to turn checked positions into contact ids.
     */
    private final ArrayList<String> contactIds = new ArrayList<>();
    private ListView listView;
    private DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DBHelper(this);
        ArrayList<String> names = new ArrayList<>();

        // Only rows whose HAS_PHONE_NUMBER equals "1" are returned, ordered by DISPLAY_NAME;
        // column 0 is the id and column 1 the name, as read below.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[]{"1"},
                ContactsContract.Contacts.DISPLAY_NAME);
        // A null cursor leaves both lists empty, giving an empty screen and, on the next pause, an
        // emptied filter table.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactIds.add(cursor.getString(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // An id stored for a contact that is no longer listed gets no row, so it is dropped when
        // onPause rewrites the table.
        ArrayList<String> filtered = dbHelper.getFilteredContactsList();
        for (int i = 0; i < contactIds.size(); i++) {
            listView.setItemChecked(i, filtered.contains(contactIds.get(i)));
        }
        setContentView(listView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The table is cleared and refilled rather than diffed, so after every pause it holds
        // exactly the checked rows.
        dbHelper.deleteAllFilteredContacts();
        for (int i = 0; i < contactIds.size(); i++) {
            if (listView.isItemChecked(i)) {
                dbHelper.insertFilteredContact(contactIds.get(i));
            }
        }
    }
}
