/*
 * Opens FilterContactsActivity under Robolectric, taps rows and leaves the screen so that onPause
 * writes the filter table. The tests then check the table and the checks shown on reopening. They
 * also check that a call from a filtered contact leaves no recording and posts a notification that
 * opens the filter screen, and that an upgraded database and a phone without contacts give empty
 * lists.
 */
package com.solladex.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solladex.callrecorder.utils.AudioRecorder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts never to record.
 */
public class FilterContactsTest extends AppCase {

    private ActivityController<FilterContactsActivity> screen;

    private ListView open() {
        screen = Robolectric.buildActivity(FilterContactsActivity.class).setup();
        idle();
        // The activity sets a bare ListView as its content, so it is the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(ListView list, int position) {
        // performItemClick toggles the row's check in CHOICE_MODE_MULTIPLE, as a user tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private void leave() {
        // pause runs the activity's onPause, which is where the checked rows are written.
        screen.pause().stop().destroy();
    }

    @Test
    public void checkedContactIsKeptAcrossReopeningAndUncheckingRemovesIt() {
        addContacts();
        ListView list = open();
        // Carl has no number, so only Ann and Bob are listed, in name order.
        assertEquals(2, list.getCount());
        assertEquals("Ann", list.getItemAtPosition(0));
        tap(list, 0);
        leave();
        // Ann's contact id in the test provider is 7.
        assertEquals(Arrays.asList("7"), db.getFilteredContactsList());

        list = open();
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        tap(list, 0);
        leave();
        assertEquals(Collections.emptyList(), db.getFilteredContactsList());
    }

    @Test
    public void callFromACheckedContactIsNotRecorded() throws Exception {
        addContacts();
        setRecordSetting("1");
        tap(open(), 0);
        leave();

        // Null audio, so nothing is written to the working file during the call.
        hangUp(answerIncoming(ANN_NUMBER), null);

        assertEquals(0, AudioRecorder.getFilesFromDirectory().length);
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The notification with id 0 must carry the filtered text and open FilterContactsActivity.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Contact filtered: the call is not recorded.", shadowOf(notification).getContentText());
        assertEquals(FilterContactsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void databaseUpgradeMakesBothTablesAnew() {
        // After the upgrade an insert must succeed, since SQLite's insert returns -1 on failure,
        // and the filter table must be empty.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);

        assertTrue(db.insertRecording(1L, true, ANN_NUMBER, "7", "", "talk") != -1);
        assertEquals(Collections.emptyList(), db.getFilteredContactsList());
    }

    @Test
    public void phoneWithoutContactsGivesAnEmptyList() {
        // Without addContacts the screen lists no rows.
        assertEquals(0, open().getCount());
    }
}
