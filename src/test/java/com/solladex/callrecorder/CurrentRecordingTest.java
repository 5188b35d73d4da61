/*
 * Drives a call through AppCase, then opens MainActivity with RECORD_RESULT set and checks the
 * current-recording panel. The tests cover four cases: a comment typed during the call reaches the
 * saved row; setting 0 saves by hand under a chosen name; a taken name is confirmed first and its
 * row replaced; and without the extra no panel shows.
 */
package com.solladex.callrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solladex.callrecorder.service.CallService;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording in progress, opened from the notification: its comment, and its save by hand.
 */
public class CurrentRecordingTest extends AppCase {

    @Test
    public void commentWrittenDuringTheCallReachesTheSavedRow() throws Exception {
        // With setting 1 there is no save button, and after hang-up the folder is expected to hold
        // this call's recording, which the row lookup below relies on.
        setRecordSetting("1");
        ServiceController<CallService> service = answerIncoming(ANN_NUMBER);
        // The working file must exist before the activity opens, since the panel shows only when
        // it does.
        write(AudioRecorder.getDefaultFile(), AUDIO);

        MainActivity main = openFromNotification();
        assertFalse(main.findViewById(R.id.button_save).isShown());
        main.findViewById(R.id.current_comment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Call back on Friday");
        clickOk(dialog);
        // The comment is set while the call is still going, and the row written after hang-up must
        // carry it.
        hangUp(service, AUDIO);

        // The only recording in the folder is this call's, so the first file gives its row.
        Cursor row = db.getDataByName(AudioRecorder.getFilesFromDirectory()[0].getName());
        assertTrue(row.moveToFirst());
        assertEquals("Call back on Friday", row.getString(row.getColumnIndex("comment")));
    }

    @Test
    public void settingZeroSavesByHandWithTheCallDetails() throws Exception {
        setRecordSetting("0");
        // With setting 0 the call ends with the working file kept for saving by hand.
        hangUp(answerIncoming(ANN_NUMBER), AUDIO);

        MainActivity main = openFromNotification();
        // No contact matches because addContacts was not called, so the details start with the
        // unavailable text, followed by the number.
        assertTrue(((TextView) main.findViewById(R.id.current_details)).getText().toString().startsWith("Unavailable\n" + ANN_NUMBER));
        main.findViewById(R.id.button_save).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // Only the first 11 characters are compared, so the default name still matches if the
        // clock moves on between the dialog and this check.
        assertTrue(name.getText().toString().startsWith(Utilities.getFileNameFromTime().substring(0, 11)));
        name.setText("meeting");
        clickOk(dialog);

        // After the save, the working file is gone and its bytes are in meeting.3gp.
        assertFalse(AudioRecorder.getDefaultFile().exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(AudioRecorder.getMyDirectoryPath(), "meeting.3gp").toPath()));
        Cursor row = db.getDataByName("meeting");
        assertTrue(row.moveToFirst());
        assertEquals(prefs.getLong(Constants.CALL_DATE, 0), row.getLong(row.getColumnIndex("call_time")));
        assertEquals(ANN_NUMBER, row.getString(row.getColumnIndex("contact_number")));
        // The call was incoming, and the row stores it as 1 in call_direction.
        assertEquals(1, row.getInt(row.getColumnIndex("call_direction")));
        assertFalse(main.findViewById(R.id.current_recording).isShown());
        // findViewById finds the first row's file_name, and the new recording is the only row.
        TextView listed = (TextView) main.findViewById(R.id.recyclerview_recordings).findViewById(R.id.file_name);
        assertEquals("meeting", listed.getText().toString());
    }

    @Test
    public void savingUnderAnExistingNameIsAskedFirstAndReplacesItsRow() throws Exception {
        setRecordSetting("0");
        // An older recording named meeting, with its own audio and row, is in place before the
        // call.
        File existing = saveRecording("meeting", 1000L, true, "5550000", "-1", "old");
        // Different bytes from AUDIO, so that the overwrite can be seen in the file.
        hangUp(answerIncoming(ANN_NUMBER), new byte[]{9, 9});

        MainActivity main = openFromNotification();
        main.findViewById(R.id.button_save).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("meeting");
        clickOk(dialog);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("meeting already exists. Overwrite it?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Until the question is answered, the old file is untouched.
        assertArrayEquals(AUDIO, Files.readAllBytes(existing.toPath()));
        clickOk(question);
        assertArrayEquals(new byte[]{9, 9}, Files.readAllBytes(existing.toPath()));
        Cursor row = db.getDataByName("meeting");
        // A single row: the old one is deleted before the insert, so the name keeps one row,
        // carrying the new call's number.
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals(ANN_NUMBER, row.getString(row.getColumnIndex("contact_number")));
        View listed = main.findViewById(R.id.recyclerview_recordings);
        assertEquals(ANN_NUMBER, ((TextView) listed.findViewById(R.id.contact_number)).getText().toString());
        // The list shows the default comment text, because no comment was written during this call
        // and the old row's comment went with that row.
        assertEquals("Comment", ((TextView) listed.findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void withoutRecordResultOnlyTheListShows() throws Exception {
        write(AudioRecorder.getDefaultFile(), AUDIO);

        // Started without RECORD_RESULT while the working file exists, so only the missing extra
        // keeps the panel hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(main.findViewById(R.id.current_recording).isShown());
    }

    private MainActivity openFromNotification() {
        Intent intent = new Intent(app, MainActivity.class).putExtra(Constants.RECORD_RESULT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work queued on the main looper before the panel is checked.
        idle();
        assertTrue(main.findViewById(R.id.current_recording).isShown());
        return main;
    }
}
