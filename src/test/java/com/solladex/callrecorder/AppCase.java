/*
 * Base for the Robolectric tests: each test gets the application, its default shared preferences
 * and a DBHelper. Helpers drive a call through the telephony broadcasts and the TelephonyManager
 * shadow, so that the app's receiver asks for CallService, which the test then builds and runs by
 * hand. Calls follow a fixed order: answerIncoming or dialOut first, which returns the service
 * controller, then hangUp with that controller. The nested Contacts provider answers the contact
 * list and phone lookup queries once addContacts registers it.
 */
package com.solladex.callrecorder;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.solladex.callrecorder.db.DBHelper;
import com.solladex.callrecorder.service.CallService;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the phone that drives the receiver and the service, the microphone's bytes,
 * saved recordings, and a contacts provider with Ann (7) and Bob (8), who have numbers, and Carl
 * (9), who has none.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    static final String ANN_NUMBER = "5551234";
    /**
     * The bytes written as a recording's audio; tests compare saved files against them.
     */
    static final byte[] AUDIO = {1, 2, 3, 4, 5};

    Application app;
    SharedPreferences prefs;
    DBHelper db;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        db = new DBHelper(app);
        // The recorder keeps its folder in static fields: point them at this test's storage.
        AudioRecorder.setMyDirectoryPath(null);
        // Reset because it is a static field and would otherwise keep a value set by an earlier
        // test.
        Constants.isPro = false;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as broadcast delivery, so that their
        // effects are visible to the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialog buttons answer through the main looper. */
    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void setRecordSetting(String value) {
        // Stored as a string, as MainActivity parses it; commit writes synchronously, so the value
        // is in place before the call starts.
        prefs.edit().putString(Constants.RECORD_KEY, value).commit();
    }

    void addContacts() {
        // Registers Contacts under the contacts authority, so that ContactsContract queries from
        // the app reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** An incoming call rings and is answered; returns the service that the receiver started. */
    ServiceController<CallService> answerIncoming(String number) {
        // The ringing broadcast carries the caller's number and is delivered before the shadow's
        // call state moves to RINGING with the same number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        return offHook();
    }

    /** An outgoing call is dialled and answered; returns the service that the receiver started. */
    ServiceController<CallService> dialOut(String number) {
        // An outgoing call has no ringing state: the new-outgoing-call broadcast carries the
        // number, and the line then goes straight off hook.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        idle();
        return offHook();
    }

    private ServiceController<CallService> offHook() {
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // The shadow records the receiver's service start without running it, and the service is
        // then built from that same intent with flags 0 and startId 1. A null result means that
        // the receiver started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    }

    /** The microphone's bytes, if any, reach the working file; then the line goes idle. */
    void hangUp(ServiceController<CallService> service, byte[] audio) throws IOException {
        if (audio != null) {
            // Written while the call is still off hook, before the idle state is set.
            write(AudioRecorder.getDefaultFile(), audio);
        }
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going idle must make the receiver stop the service, or the assertion fails; destroy then
        // runs the service's shutdown, which the recorded stop does not run.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        idle();
    }

    void callState(int state, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }

    /** A recording as a saved call leaves it: its file, modified at the call's time, and its row. */
    File saveRecording(String name, long callTime, boolean incoming, String number, String contactId, String comment)
            throws IOException {
        // The same folder and extension that the app uses, so getFilesFromDirectory and the list
        // both see this file.
        File file = new File(AudioRecorder.getMyDirectoryPath(), name + Constants.getExtension());
        write(file, AUDIO);
        file.setLastModified(callTime);
        // The row is keyed by the bare name, without extension, which is the form the tests pass
        // to getDataByName.
        db.insertRecording(callTime, incoming, number, contactId, comment, name);
        return file;
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The phone's contacts: the contact list and the lookup by number. */
    public static class Contacts extends ContentProvider {

        /**
         * Columns are id, display name, number and has-phone-number flag; Carl's null number and
         * flag 0 keep him out of the contact list query.
         */
        private static final Object[][] ROWS = {{"7", "Ann", ANN_NUMBER, "1"}, {"8", "Bob", "5550008", "1"}, {"9", "Carl", null, "0"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A phone lookup puts the number in the last path segment of a URI under
            // CONTENT_FILTER_URI; every URI other than these two gets null.
            boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
            if (!lookup && !uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                // For a lookup, a row matches when its number equals that segment. For the contact
                // list, the first selection argument is compared with the flag, so "1" gives Ann
                // and Bob; the selection text itself is never read.
                boolean match = lookup ? uri.getLastPathSegment().equals(row[2])
                        : selectionArgs == null || selectionArgs[0].equals(row[3]);
                if (!match) {
                    continue;
                }
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    // Each projected column is filled by its name, and any column other than _id,
                    // display_name and number gets the flag.
                    builder.add(column.equals("_id") ? row[0] : column.equals("display_name") ? row[1]
                            : column.equals("number") ? row[2] : row[3]);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
