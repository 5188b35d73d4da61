/*
 * Turns phone call state changes into start and stop commands for CallService, passing the number
 * and direction of the current call as Intent extras. onReceive registers a single listener for
 * the receiver's lifetime. For an outgoing-call broadcast, it also stamps the direction before the
 * line goes off-hook. The listener keeps one reusable service Intent and remembers the last state,
 * so a repeat of the same state starts or stops nothing.
 */
package com.solladex.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solladex.callrecorder.R;
import com.solladex.callrecorder.service.CallService;

/**
 * On its first broadcast, registers a call-state listener that starts CallService when a call goes
 * off-hook, unless record_setting is below 0, and stops it when the line is idle.
 */
public class CallReceiver extends BroadcastReceiver {

    private ThePhoneListener phoneListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // record_setting is stored as a string and parsed here. An unset value counts as 0, so
        // recording is on by default, and a non-numeric value throws NumberFormatException.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int doRecord = Integer.parseInt(pref.getString("record_setting", "0"));

        if (doRecord >= 0) {

            if (phoneListener == null) {
                phoneListener = new ThePhoneListener(context);
                TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tmgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // Sets OUT before OFFHOOK arrives, so the start that follows carries the outgoing
            // direction; a missing number becomes the localized unavailable text.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                String contactNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (contactNumber == null) {
                    contactNumber = context.getResources().getString(R.string.unavailable);
                }
                phoneListener.prepareOutgoing(contactNumber);
            }
        }
    }

    class ThePhoneListener extends PhoneStateListener {

        private final Context context;
        /**
         * Reused for every call: its extras are set on ringing or outgoing, read on start, and
         * cleared on idle.
         */
        private final Intent serviceIntent;
        /**
         * Last seen state.
         */
        int theState = TelephonyManager.CALL_STATE_IDLE;

        public ThePhoneListener(Context context) {
            this.context = context;
            serviceIntent = new Intent(context, CallService.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        public void prepareOutgoing(String contactNumber) {
            serviceIntent.putExtra(CallService.CONTACT_NUMBER, contactNumber);
            serviceIntent.putExtra(CallService.CALL_DIRECTION, CallService.OUT);
        }

        @Override
        public void onCallStateChanged(int state, String contactNumber) {

            switch (state) {

                case TelephonyManager.CALL_STATE_RINGING:
                    if (contactNumber == null)
                        contactNumber = context.getResources().getString(R.string.unavailable);
                    // A ring while already off-hook, such as a second incoming call, keeps the
                    // current call's number and direction.
                    if (theState != TelephonyManager.CALL_STATE_OFFHOOK) {
                        serviceIntent.putExtra(CallService.CONTACT_NUMBER, contactNumber);
                        serviceIntent.putExtra(CallService.CALL_DIRECTION, CallService.IN);
                    }
                    theState = state;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (theState != TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Starts only when ringing or an outgoing broadcast set a direction, only
                        // on the first OFFHOOK of a call, and only while record_setting, read as
                        // onReceive reads it, is not below 0.
                        if (serviceIntent.hasExtra(CallService.CALL_DIRECTION) && Integer.parseInt(PreferenceManager
                                .getDefaultSharedPreferences(context).getString("record_setting", "0")) >= 0)
                            context.startService(serviceIntent);
                    }
                    theState = state;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // Stops the service after any non-idle state and clears the extras, so a later
                    // OFFHOOK without a ring or outgoing broadcast starts nothing. Trace of an
                    // incoming call: RINGING sets IN, OFFHOOK starts the service, IDLE stops it
                    // and clears the extras.
                    if (theState != TelephonyManager.CALL_STATE_IDLE) {
                        context.stopService(serviceIntent);
                        serviceIntent.removeExtra(CallService.CONTACT_NUMBER);
                        serviceIntent.removeExtra(CallService.CALL_DIRECTION);
                    }
                    theState = state;
                    break;

            }
        }
    }
}
