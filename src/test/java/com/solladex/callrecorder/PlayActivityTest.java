/*
 * Tests the single-recording play screen, opened through the same Utilities.play call the list
 * uses, so the activity gets exactly the intent a user tap would send. Each test starts as Pro
 * with one saved recording that has 60 s of media info. The tests check the displayed details and
 * the two playback paths chosen by PLAYER_KEY: an external VIEW chooser by default, or the in-app
 * player kept in AudioRecorder.mPlayer. They also check seeking, stopping and release at the end,
 * plus the up and contact navigation.
 */
package com.solladex.callrecorder;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Contact;
import com.solladex.callrecorder.utils.Item;
import com.solladex.callrecorder.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play screen of one recording, opened as the list opens it.
 */
public class PlayActivityTest extends AppCase {

    private File file;

    @Before
    public void setUpRecording() throws Exception {
        // Pro, so that no interstitial takes a press.
        Constants.isPro = true;
        // The 60_000 ms registered for this path sets the seek bar's maximum once the in-app
        // player starts.
        file = saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Builds the Item the way a list row would, lets Utilities.play start its intent (false means
     * do not autoplay), takes that intent off the queue and builds the activity from it.
     */
    private PlayActivity open() {
        Contact contact = new Contact();
        contact.setContactId("7");
        contact.setContactName("Ann");
        contact.setContactNumber(ANN_NUMBER);
        contact.setCallDate(1_000_000L);
        contact.setIsIncoming(true);
        contact.setComment("note");
        Item item = new Item();
        item.setContact(contact);
        item.setFile(file);
        item.setFileName("talk");
        item.setFileDuration("1:00");
        Utilities.play(app, item, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    private String text(PlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsAndPlaysInTheExternalPlayerByDefault() {
        PlayActivity activity = open();

        assertEquals("talk", text(activity, R.id.file_name));
        assertEquals("Ann", text(activity, R.id.contact_name));
        assertEquals(ANN_NUMBER, text(activity, R.id.contact_number));
        assertEquals(Utilities.getDateStringFromMilisec(1_000_000L), text(activity, R.id.call_date));
        assertEquals("note", text(activity, R.id.comment));
        // stop_time shows the item's duration string, "1:00", as passed in open().
        assertEquals("1:00", text(activity, R.id.stop_time));
        assertEquals(R.drawable.contact, shadowOf(activity.findViewById(R.id.contact_image).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.button_play).performClick();

        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("audio/*", view.getType());
        assertNull(AudioRecorder.mPlayer);
    }

    @Test
    public void inAppPlayerPlaysSeeksAndStops() {
        // PLAYER_KEY false switches play to the in-app MediaPlayer.
        prefs.edit().putBoolean(Constants.PLAYER_KEY, false).commit();
        PlayActivity activity = open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.play_bar);

        activity.findViewById(R.id.button_play).performClick();
        assertTrue(AudioRecorder.mPlayer.isPlaying());
        assertEquals(60_000, seekBar.getMax());

        // A drag that the user made (fromUser true) to 30000 ms becomes a seek on the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        assertEquals(30_000, shadowOf(AudioRecorder.mPlayer).getPendingSeek());

        // A second press stops playback: the player is released and cleared, and the bar and start
        // time are reset to zero.
        activity.findViewById(R.id.button_play).performClick();
        assertNull(AudioRecorder.mPlayer);
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(activity, R.id.start_time));
    }

    @Test
    public void playerThatPlaysToTheEndIsReleased() {
        prefs.edit().putBoolean(Constants.PLAYER_KEY, false).commit();
        PlayActivity activity = open();
        activity.findViewById(R.id.button_play).performClick();
        MediaPlayer player = AudioRecorder.mPlayer;

        // Reaching the end runs the completion listener, which releases the player (state END) and
        // clears the static field.
        shadowOf(player).invokeCompletionListener();

        assertNull(AudioRecorder.mPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void upGoesBackToTheList() {
        PlayActivity activity = open();

        // The home menu item starts MainActivity, so "up" returns to the list.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tapOnTheContactOpensIt() {
        PlayActivity activity = open();

        // Tapping the contact name views contacts/7, built from the contact id.
        activity.findViewById(R.id.contact_name).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.android.contacts/contacts/7", intent.getDataString());
    }
}
