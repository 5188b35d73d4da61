/*
 * Records a call from start to hang-up as a started service. Each start command builds a Contact
 * from the number and direction extras, then begins audio capture unless that contact is excluded
 * or a capture is already running. The active Contact, the isRecording flag and the preferences
 * are kept in fields because onDestroy needs them. It uses them to stop capture and, when
 * record_setting is 1, to store the file and a database row keyed by the call time. Call details
 * are written to preferences when capture starts, and a notification reports the outcome.
 */
package com.solladex.callrecorder.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.solladex.callrecorder.FilterContactsActivity;
import com.solladex.callrecorder.MainActivity;
import com.solladex.callrecorder.R;
import com.solladex.callrecorder.SettingsActivity;
import com.solladex.callrecorder.db.DBHelper;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Contact;
import com.solladex.callrecorder.utils.Utilities;

public class CallService extends Service {

    public static final String IN = "incoming";
    public static final String OUT = "outgoing";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String CALL_DIRECTION = "call_state";
    /**
     * True while AudioRecorder holds an active capture; it stays true if stopping fails.
     */
    private boolean isRecording;
    private Contact contact;
    private SharedPreferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            Bundle extras = intent.getExtras();

            if (extras != null) {

                String contactNumber = extras.getString(CONTACT_NUMBER);
                String callDirection = extras.getString(CALL_DIRECTION);
                // Any direction other than OUT, including a missing one, is treated as incoming.
                boolean isIncoming = true;

                if (callDirection != null) {
                    if (callDirection.equals(OUT))
                        isIncoming = false;
                }

                // Only a successful start in startRecording sets the contact again, and onDestroy
                // saves nothing without one. A start during a recording keeps that call's contact.
                if (!isRecording) this.contact = null;
                // The call date is taken now, at service start, and later becomes the recording's
                // call_time key.
                Contact contact = new Contact(contactNumber, this, isIncoming, System.currentTimeMillis(), getResources().getString(R.string.comment));
                startRecording(contact);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedules a one-shot restart of this service 5000 ms after the app's task is removed.
        // ELAPSED_REALTIME does not wake the device, so the restart may fire later.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1,
                restartService, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            boolean success = AudioRecorder.stopRecording();
            isRecording = !success;
        }
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only record_setting 1 stores the file here, under a name from
        // Utilities.getFileNameFromTime; with 0, capture stops and nothing is stored.
        if (Integer.parseInt(prefs.getString("record_setting", "0")) == 1)
            saveRecording(Utilities.getFileNameFromTime());
    }

    private void startRecording(Contact contact) {

        String notificationMsg = getString(R.string.new_recording);
        DBHelper dbHelper = new DBHelper(this);

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The filter check comes first. An excluded contact never starts capture and clears the
        // stored contact, so onDestroy saves nothing.
        if (!dbHelper.isContactFiltered(contact.getContactId())) {
            // A second start during a running capture changes nothing, but it still posts the
            // new-recording notification.
            if (!isRecording) {

                isRecording = AudioRecorder.startMediaRecording(this, prefs, contact.getIsIncoming());

                if (isRecording) {
                    this.contact = contact;
                    // Written only after capture has really started, so the preferences describe
                    // the call being recorded.
                    saveContactToEditor(contact);
                } else {
                    notificationMsg = getString(R.string.recording_error) + " " + getString(R.string.read_tips);
                    isRecording = false;
                    this.contact = null;
                }
            }
        } else {
            notificationMsg = getString(R.string.contact_filtered);
            isRecording = false;
            this.contact = null;
        }

        // Notifications are shown unless settings_notification is set to false.
        if (prefs.getBoolean("settings_notification", true))
            showNotification(notificationMsg);
    }

    private void saveContactToEditor(Contact contact) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("contact_id", contact.getContactId());
        editor.putString("contact_name", contact.getContactName());
        editor.putString("contact_number", contact.getContactNumber());
        editor.putLong("call_date", contact.getCallDate());
        editor.putBoolean("call_direction", contact.getIsIncoming());
        editor.putString("comment", contact.getComment());
        // commit writes synchronously, so the values are stored before startRecording continues;
        // saveRecording later reads the comment key back.
        editor.commit();
    }

    private void showNotification(String message) {

        Intent theIntent = null;

        // The target screen depends on which string the message contains. A new-recording message
        // opens MainActivity only while isRecording; otherwise no notification is shown.
        if (message.contains(getString(R.string.contact_filtered))) {
            theIntent = new Intent(this, FilterContactsActivity.class);
        } else if (message.contains(getString(R.string.recording_error))) {
            theIntent = new Intent(this, SettingsActivity.class);
            theIntent.putExtra("show_tips_dialog", true);
        } else if (isRecording) {
            theIntent = new Intent(this, MainActivity.class);
            theIntent.putExtra("record_result", true);
        }

        if (theIntent != null) {

            PendingIntent pIntent = PendingIntent.getActivity(this, 0, theIntent, 0);

            Notification n = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(getApplicationInfo().labelRes))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_perm_phone_msg_white_24dp)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // With the fixed id 0, each notification replaces the previous one.
            notificationManager.notify(0, n);
        }
    }

    private void saveRecording(String fixedFileName) {

        // A null contact means capture never started, was filtered, or failed, so there is nothing
        // to store.
        if (contact == null)
            return;

        boolean success = AudioRecorder.saveRecording(fixedFileName);

        if (!success) {
            //Run on UI
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saving_error), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            DBHelper dbHelper = new DBHelper(this);
            Long callTime = contact.getCallDate();
            Boolean callDirection = contact.getIsIncoming();
            String contactNumber = contact.getContactNumber();
            String contactId = contact.getContactId();
            // Prefers the comment saved in preferences, which may have been edited during the
            // call, over the Contact's own value.
            String comment = prefs.getString("comment", contact.getComment());
            // Keyed by the call date taken at service start; insert returns -1 rather than
            // throwing if that time already exists.
            dbHelper.insertRecording(callTime, callDirection, contactNumber, contactId, comment, fixedFileName);
            AudioRecorder.deleteRecording(null);
        }
    }

}
