/*
 * Shows the saved recordings in a PlayerFragment inside R.id.container. When started with
 * RECORD_RESULT set while the working recording file exists, it also shows a panel for the call
 * being recorded, filled from shared preferences: contact name, number, call date, direction and
 * comment. With record_setting 0, a save button leads through showSaveDialog to
 * saveCurrentRecording. That method moves the working file under the chosen name, writes its
 * database row, hides the panel and reloads the list through refreshListRunnable.
 */
package com.solladex.callrecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solladex.callrecorder.db.DBHelper;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Utilities;

/**
 * Hosts the list of recordings. Opened from the recording notification, it also shows the
 * recording in progress, to comment it and, when record_setting is 0, to save it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Reloads the list from the recordings folder. The transaction runs after the calling dialog
     * handler has returned, so the list reads what that handler wrote to the database.
     */
    public Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            // Replace rather than add, so repeated runs leave a single list fragment in the
            // container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, PlayerFragment.newInstance())
                    .commit();
        }
    };

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // On recreation the fragment manager restores the fragment itself, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            refreshListRunnable.run();
        }
        // Both conditions are needed: without the working file there is nothing to show or save,
        // even if the extra is set.
        if (getIntent().getBooleanExtra(Constants.RECORD_RESULT, false) && AudioRecorder.getDefaultFile().exists()) {
            showCurrentRecording();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCurrentRecording() {
        findViewById(R.id.current_recording).setVisibility(View.VISIBLE);

        TextView details = (TextView) findViewById(R.id.current_details);
        // Missing preferences fall back to empty strings and a date of 0.
        details.setText(prefs.getString(Constants.CONTACT_NAME, "") + "\n"
                + prefs.getString(Constants.CONTACT_NUMBER, "") + "\n"
                + Utilities.getDateStringFromMilisec(prefs.getLong(Constants.CALL_DATE, 0)));
        // IS_INCOMING defaults to true, so with no stored direction the received-call icon is
        // shown.
        details.setCompoundDrawablesWithIntrinsicBounds(prefs.getBoolean(Constants.IS_INCOMING, true)
                ? R.drawable.ic_call_received_custom_24dp : R.drawable.ic_call_made_custom_24dp, 0, 0, 0);

        final TextView commentView = (TextView) findViewById(R.id.current_comment);
        // The default text shown here is the same default that saveCurrentRecording stores as the
        // comment when none was written.
        commentView.setText(prefs.getString(Constants.COMMENT, getString(R.string.comment)));
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showCommentDialog(MainActivity.this, AudioRecorder.CURRENT_RECORDING, commentView);
            }
        });

        // The setting is stored as a string and parsed here; a non-numeric value would throw
        // NumberFormatException. For any value other than 0 the button stays hidden and gets no
        // listener.
        if (Integer.parseInt(prefs.getString(Constants.RECORD_KEY, "0")) == 0) {
            View saveButton = findViewById(R.id.button_save);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaveDialog();
                }
            });
        }
    }

    private void showSaveDialog() {
        final EditText input = new EditText(this);
        // The proposed name is built from the current time and can be edited before saving.
        input.setText(Utilities.getFileNameFromTime());
        new AlertDialog.Builder(this)
                .setTitle(R.string.save_recording)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = input.getText().toString();
                        // A free name saves at once. A taken name asks first, and the second
                        // dialog's OK saves with overwrite set so that the old row is removed.
                        // Cancel in either dialog leaves the working file and the panel as they
                        // were.
                        if (!AudioRecorder.fileExists(name)) {
                            saveCurrentRecording(name, false);
                            return;
                        }
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.save_recording)
                                .setMessage(name + " " + getString(R.string.warning_file_exists))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveCurrentRecording(name, true);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** An overwritten recording's row goes with its file, so that the file keeps one row. */
    private void saveCurrentRecording(String name, boolean overwrite) {
        // If the move fails, a toast is shown and nothing reaches the database, so the panel stays
        // for another try.
        if (!AudioRecorder.saveRecording(name)) {
            Utilities.showToast(this, getString(R.string.saving_error));
            return;
        }
        DBHelper dbHelper = new DBHelper(this);
        if (overwrite) {
            dbHelper.deleteRecordingByName(name);
        }
        // The row takes the call details stored in the preferences. When none were stored, the
        // number falls back to the unavailable text and the contact id to "-1".
        dbHelper.insertRecording(prefs.getLong(Constants.CALL_DATE, 0),
                prefs.getBoolean(Constants.IS_INCOMING, true),
                prefs.getString(Constants.CONTACT_NUMBER, getString(R.string.unavailable)),
                prefs.getString(Constants.CONTACT_ID, "-1"),
                prefs.getString(Constants.COMMENT, getString(R.string.comment)),
                name);
        AudioRecorder.deleteRecording(null);
        // The panel is hidden and the list reloaded only after the row is written, so the reloaded
        // list shows the new recording with its details.
        findViewById(R.id.current_recording).setVisibility(View.GONE);
        refreshListRunnable.run();
    }
}
