/*
 * Checks that each settings entry, changed through its preference object, reaches the code that
 * reads it. The preference setters write the shared preferences, and a later simulated call shows
 * how CallService and AudioRecorder act on them. The click-type entries are driven by calling each
 * preference's click listener directly and reading the next started activity. The memory summary
 * is computed from storage figures registered with ShadowStatFs before the screen opens.
 */
package com.solladex.callrecorder;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;

import com.solladex.callrecorder.service.CallService;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: each value reaches the code that reads it, and each action does its work.
 */
public class SettingsTest extends AppCase {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns the next started intent, or null when the click only opened a dialog, as tips does.
     */
    private static Intent click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(settings.getApplication()).getNextStartedActivity();
    }

    @Test
    public void audioSourceAndSampleRateReachTheRecorder() throws Exception {
        SettingsActivity settings = open();
        ((ListPreference) settings.findPreference(Constants.AUDIO_SOURCE_KEY)).setValue("1");
        ((ListPreference) settings.findPreference(Constants.SAMPLE_RATE_KEY)).setValue("8000");

        // The recorder is read from AudioRecorder's static mRecorder while the call is still
        // running; hanging up afterward ends the call.
        ServiceController<CallService> service = answerIncoming(ANN_NUMBER);

        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getStaticField(AudioRecorder.class, "mRecorder"));
        // Source value "1" arrives as AudioSource.MIC, and the 8000 sample rate is paired with the
        // AMR_NB encoder.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(8000, recorder.getAudioSamplingRate());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        hangUp(service, AUDIO);
    }

    @Test
    public void recordNotificationAndPlayerSettingsReachTheirCode() throws Exception {
        SettingsActivity settings = open();
        ((ListPreference) settings.findPreference(Constants.RECORD_KEY)).setValue("-1");
        ((CheckBoxPreference) settings.findPreference(Constants.NOTIFICATION_KEY)).setChecked(false);
        ((CheckBoxPreference) settings.findPreference(Constants.PLAYER_KEY)).setChecked(false);
        // Under "-1" no service starts; the idle state that follows ends this call so the next
        // answer is a fresh one.
        assertNull(answerIncoming(ANN_NUMBER));
        callState(TelephonyManager.CALL_STATE_IDLE, null);

        ((ListPreference) settings.findPreference(Constants.RECORD_KEY)).setValue("1");
        hangUp(answerIncoming(ANN_NUMBER), AUDIO);

        assertEquals(1, AudioRecorder.getFilesFromDirectory().length);
        assertTrue(shadowOf(settings.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
        // The player checkbox writes false under the key "external_player".
        assertFalse(prefs.getBoolean("external_player", true));
    }

    @Test
    public void memorySummaryShowsTheStorage() {
        // 4096-byte blocks: 32000 MB in all, 12500 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8_192_000, 3_200_000, 3_200_000);
        // The GB figures divide MB by 1000, and the percentage is free over total: 12500 / 32000 =
        // 0.39, shown as 39%.
        assertEquals("Available: 12.5GB of 32GB (39%)", open().findPreference(Constants.MEMORY_KEY).getSummary().toString());

        // A fresh screen recomputes the summary; this small storage (200000 blocks, about 781 MB)
        // shows "Unavailable".
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200_000, 100_000, 100_000);
        assertEquals("Unavailable", open().findPreference(Constants.MEMORY_KEY).getSummary().toString());
    }

    @Test
    public void filterShareAndMoreAppsOpenTheirScreens() {
        SettingsActivity settings = open();

        assertEquals(FilterContactsActivity.class.getName(), click(settings, Constants.FILTER_KEY).getComponent().getClassName());

        // Share starts a chooser; the inner SEND carries the app name followed by its store link.
        Intent share = click(settings, Constants.SHARE_KEY).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Call Recorder: market://details?id=com.solladex.callrecorder", share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("market://search?q=pub:solladex", click(settings, Constants.MORE_GAMES_KEY).getDataString());
    }

    @Test
    public void tipsDialogSendsTheSupportMail() {
        SettingsActivity settings = open();
        // Tips starts no activity (null) and shows a dialog instead.
        assertNull(click(settings, Constants.TIPS_KEY));

        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        // The email button opens a mailto VIEW intent and closes the dialog.
        tips.findViewById(R.id.button_email).performClick();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertFalse(tips.isShowing());
    }
}
