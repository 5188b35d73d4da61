/*
 * Follows a call from the phone-state broadcasts through CallService and AudioRecorder to a saved
 * recording, under each record_setting value. Calls are driven by answerIncoming or dialOut, which
 * hand back the service controller (or null when no service starts), and hangUp ends the call with
 * the given audio bytes. Afterward the tests read the recordings folder, the database row stored
 * under the file name, the posted notification and any toast. A shadow MediaRecorder whose start
 * throws covers the case where the recorder cannot start.
 */
package com.solladex.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solladex.callrecorder.service.CallService;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call from the phone's broadcasts to a saved recording, as record_setting says.
 */
public class RecordingTest extends AppCase {

    @Test
    public void incomingCallIsSavedWithItsDetailsAndListed() throws Exception {
        // Record setting "1" records and saves each call.
        setRecordSetting("1");
        addContacts();
        long before = System.currentTimeMillis();

        hangUp(answerIncoming(ANN_NUMBER), AUDIO);

        // After saving, the default recording file has been moved out, leaving a single named file
        // with the same bytes.
        assertFalse(AudioRecorder.getDefaultFile().exists());
        File[] files = AudioRecorder.getFilesFromDirectory();
        assertEquals(1, files.length);
        // The generated name comes from the call time, so only its shape is checked: two digits, a
        // word, four digits, three two-digit groups, and ".3gp".
        assertTrue(files[0].getName().matches("\\d\\d_\\w+_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.3gp"));
        assertArrayEquals(AUDIO, Files.readAllBytes(files[0].toPath()));
        Cursor row = db.getDataByName(files[0].getName());
        assertTrue(row.moveToFirst());
        // call_time is taken during the call, so it is no earlier than the moment the test
        // started.
        assertTrue(row.getLong(row.getColumnIndex("call_time")) >= before);
        // call_direction is 1 for this incoming call; the outgoing test expects 0.
        assertEquals(1, row.getInt(row.getColumnIndex("call_direction")));
        assertEquals(ANN_NUMBER, row.getString(row.getColumnIndex("contact_number")));
        assertEquals("7", row.getString(row.getColumnIndex("contact_id")));
        // A call saved without a user comment gets "Comment" as its stored comment.
        assertEquals("Comment", row.getString(row.getColumnIndex("comment")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview_recordings);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void outgoingCallIsSavedAsOutgoing() throws Exception {
        setRecordSetting("1");

        hangUp(dialOut("5559876"), AUDIO);

        Cursor row = db.getDataByName(AudioRecorder.getFilesFromDirectory()[0].getName());
        assertTrue(row.moveToFirst());
        assertEquals(0, row.getInt(row.getColumnIndex("call_direction")));
        assertEquals("5559876", row.getString(row.getColumnIndex("contact_number")));
        // A number not found among the contacts is stored with contact id "-1".
        assertEquals("-1", row.getString(row.getColumnIndex("contact_id")));
    }

    @Test
    public void secondStartDuringTheCallKeepsItsRecording() throws Exception {
        setRecordSetting("1");
        ServiceController<CallService> service = answerIncoming(ANN_NUMBER);

        // A second start command (startId 2) while the call is still active must leave the running
        // recording in place, so hanging up still saves one row.
        service.startCommand(0, 2);
        hangUp(service, AUDIO);

        assertTrue(db.getDataByName(AudioRecorder.getFilesFromDirectory()[0].getName()).moveToFirst());
    }

    @Test
    public void recorderWorksInAChosenFolderAndDeletesNothingOnceItIsGone() throws Exception {
        // A folder under the app's files directory replaces the default recordings path for the
        // rest of this test.
        File folder = new File(app.getFilesDir(), "calls");
        AudioRecorder.setMyDirectoryPath(folder.getAbsolutePath());
        write(AudioRecorder.getDefaultFile(), AUDIO);

        assertTrue(AudioRecorder.saveRecording("kept"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "kept.3gp").toPath()));

        // Together these calls leave the folder removed, and none of them throws once it no longer
        // exists, an empty selection included.
        AudioRecorder.deleteFilesIfExists();
        AudioRecorder.deleteAll();
        AudioRecorder.deleteSelectedFiles(new java.util.ArrayList<>());
        assertFalse(folder.exists());
    }

    @Test
    public void settingZeroRecordsWithoutSaving() throws Exception {
        setRecordSetting("0");

        hangUp(answerIncoming(ANN_NUMBER), AUDIO);

        // With setting "0" the call is recorded but not saved: the default file stays where the
        // recorder wrote it.
        assertTrue(AudioRecorder.getDefaultFile().exists());
        assertEquals(1, AudioRecorder.getFilesFromDirectory().length);
    }

    @Test
    public void settingBelowZeroAfterARecordedCallStartsNothing() throws Exception {
        setRecordSetting("1");
        hangUp(answerIncoming(ANN_NUMBER), AUDIO);
        // The first call's notification is kept; under "-1" no new one replaces it, so the same
        // object is still the newest.
        Notification first = latestNotification();
        setRecordSetting("-1");

        // Null means the broadcast for this call started no service.
        assertNull(answerIncoming(ANN_NUMBER));
        assertSame(first, latestNotification());
    }

    @Test
    public void notificationOpensTheRecordingInProgress() throws Exception {
        ServiceController<CallService> service = answerIncoming(ANN_NUMBER);

        Notification notification = latestNotification();
        assertEquals("Recording the call.", shadowOf(notification).getContentText());
        // The notification's content intent opens MainActivity with RECORD_RESULT set to true.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(Constants.RECORD_RESULT, false));
        hangUp(service, AUDIO);
    }

    @Test
    public void notificationSettingOffPostsNone() throws Exception {
        // With NOTIFICATION_KEY false the call is still recorded, but no notification is posted.
        prefs.edit().putBoolean(Constants.NOTIFICATION_KEY, false).commit();

        hangUp(answerIncoming(ANN_NUMBER), AUDIO);

        assertNull(latestNotification());
    }

    @Test
    @Config(shadows = BrokenRecorder.class)
    public void failedRecorderPointsToTheTips() throws Exception {
        setRecordSetting("1");

        // With the broken recorder the failure shows in the notification, not as a toast. Opening
        // the notification's intent in SettingsActivity shows the tips dialog with its email
        // button.
        hangUp(answerIncoming(ANN_NUMBER), null);

        Notification notification = latestNotification();
        assertEquals("The call could not be recorded. Please read the tips in the settings.",
                shadowOf(notification).getContentText());
        assertEquals(0, AudioRecorder.getFilesFromDirectory().length);
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_email) != null);
    }

    @Test
    public void failedSaveShowsAToast() throws Exception {
        setRecordSetting("1");

        // Here the recorder starts, but hanging up with null audio makes the save fail, which
        // shows a toast and leaves the folder empty.
        hangUp(answerIncoming(ANN_NUMBER), null);

        assertEquals("The recording could not be saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AudioRecorder.getFilesFromDirectory().length);
    }

    private Notification latestNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, or null when none was posted.
        return shadowOf(manager).getNotification(0);
    }

    /** A phone whose recorder refuses to start. */
    @Implements(MediaRecorder.class)
    public static class BrokenRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("no microphone");
        }
    }
}
