/*
 * Shows one recording's call details and plays it, either by handing the file to an external
 * player or through the shared player in AudioRecorder, with a seek bar that follows playback.
 * onCreate binds the views, reads the Item passed in the intent, fills the details through
 * setContactDetails, then sets up banner and interstitial ads. The play button keeps its state in
 * its view tag: 2 means stopped and the next click starts, 3 means playing and the next click
 * stops. Completion, onPause and the auto-play extra all drive playback by setting the tag and
 * calling performClick, so one click handler holds every start and stop step.
 */
package com.solladex.callrecorder;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Constants;
import com.solladex.callrecorder.utils.Item;
import com.solladex.callrecorder.utils.Utilities;

import java.io.InputStream;

public class PlayActivity extends AppCompatActivity {

    /**
     * Recording shown on screen; read from the intent in onCreate and checked for null by the
     * click listeners.
     */
    private Item item = null;
    private ImageButton playButton;
    private TextView startTimeView;
    private TextView stopTimeView;
    private TextView fileNameView;
    private TextView contactName;
    private TextView contactNumber;
    private TextView callDate;
    private ImageView contactImage;
    private ImageView callDirectionImage;
    private TextView comment;
    private SeekBar seekBar;
    private InterstitialAd interstitialAd;
    /**
     * Created on the main thread with the activity, so seekRunnable runs there and may touch the
     * seek bar and time label.
     */
    private final Handler seekHandler = new Handler();

    // used for ads in order to show ads every X clicks, not all the time
    private static int playPressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_play);

        startTimeView = (TextView) findViewById(R.id.start_time);
        stopTimeView = (TextView) findViewById(R.id.stop_time);
        fileNameView = (TextView) findViewById(R.id.file_name);
        callDate = (TextView) findViewById(R.id.call_date);
        contactName = (TextView) findViewById(R.id.contact_name);
        contactName.setOnClickListener(contactListener);
        contactNumber = (TextView) findViewById(R.id.contact_number);
        contactNumber.setOnClickListener(contactListener);
        contactImage = (ImageView) findViewById(R.id.contact_image);
        contactImage.setOnClickListener(contactListener);
        callDirectionImage = (ImageView) findViewById(R.id.call_direction);
        comment = (TextView) findViewById(R.id.comment);

        playButton = (ImageButton) findViewById(R.id.button_play);
        // Tag 2 marks the stopped state; the click handler switches on this tag to decide whether
        // to start or stop.
        playButton.setTag(2);
        playButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The image is cleared first; the branches below that start or stop playback set the
            // icon for the state they leave.
            playButton.setBackgroundResource(0);
            int tag = (int) playButton.getTag();
            switch(tag) {
                case 2:
                    // An interstitial may take this click instead of playback (see isAdShown);
                    // when it is shown nothing plays and the tag stays 2.
                    if (!isAdShown()) {
                        // first, check if external player is set
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlayActivity.this);

                        // With the preference missing the external player is used; that path only
                        // prompts with the file name plus the recording format suffix and leaves
                        // the tag at 2, so no seek updates run.
                        if (sharedPreferences.getBoolean("external_player", true)) {
                            if (item != null) {
                                Utilities.promptExternalPlayer(PlayActivity.this, item.getFileName() + AudioRecorder.getRecordingFormat());
                            }
                        } else {
                            // A false return from startPlaying resets the button and breaks out of
                            // the switch before mPlayer is touched.
                            if (item != null && !AudioRecorder.startPlaying(item.getFileName() + AudioRecorder.getRecordingFormat(), PlayActivity.this)) {
                                Utilities.showToast(PlayActivity.this, getResources().getString(R.string.playing_error));
                                playButton.setTag(2);
                                playButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
                                break;
                            }
                            playButton.setBackgroundResource(R.drawable.ic_stop_custom_48dp);
                            playButton.setTag(3);
                            // At the natural end, forcing tag 3 and clicking reuses the stop
                            // branch, which resets the icon, seek bar and time label.
                            AudioRecorder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    playButton.setTag(3);
                                    playButton.performClick();
                                }
                            });
                            // The bar range is in milliseconds, matching getCurrentPosition and
                            // seekTo; a 90,000 ms file gives a max of 90000.
                            seekBar.setMax(AudioRecorder.mPlayer.getDuration());
                            // Starts the update loop, which keeps reposting itself until the stop
                            // branch removes seekRunnable.
                            seekUpdation();
                        }
                    }
                    break;
                case 3:
                    AudioRecorder.stopPlaying();
                    playButton.setBackgroundResource(R.drawable.ic_play_arrow_custom_48dp);
                    playButton.setTag(2);
                    seekHandler.removeCallbacks(seekRunnable);
                    seekBar.setProgress(0);
                    startTimeView.setText("0:00");
                    break;
            }
            }
        });
        seekBar = (SeekBar) findViewById(R.id.play_bar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from seekUpdation also arrive here with fromUser false and are
                // ignored; only drags seek. With no player the thumb snaps back to 0.
                if (fromUser) {
                    if (AudioRecorder.mPlayer != null) {
                        AudioRecorder.mPlayer.seekTo(progress);
                    }
                    else seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // setContactDetails dereferences this Item and its contact without null checks, so the
        // caller must supply both.
        item = getIntent().getParcelableExtra("com.solladex.callrecorder.contact.parcelable");
        setContactDetails(item);

        AdView bannerAdView = (AdView) findViewById(R.id.adMobView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("D905B4E614F35E01AC5B3033DA5BA269")
                .addTestDevice("600A8EF6C98B4C13B8FB8545D03542B2")
                .addTestDevice("ECF4CCF9327D9D32426812679A85F330")
                .build();
        // Pro users load no ads; the interstitial is still created but stays unloaded, so
        // isAdShown never shows it.
        if (!Constants.isPro) bannerAdView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        if (!Constants.isPro) interstitialAd.loadAd(adRequest);
        // Each close requests the next interstitial so one can be ready for a later even-numbered
        // press.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // when ad is closed, request another one
                if (!Constants.isPro) interstitialAd.loadAd(adRequest);
            }
        });

        // starts playback right away when the intent asks for it
        if (getIntent().getBooleanExtra("play_recording", false)) {
            // Runs last so seekBar, item and the ads exist before the handler uses them; forcing
            // tag 2 makes the click start playback, subject to the ad check.
            playButton.setTag(2);
            playButton.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Leaving the screen always runs the stop branch, which stops the player and removes the
        // seek loop even when nothing was playing.
        playButton.setTag(3);
        playButton.performClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Posted by seekUpdation to call it again, giving a repeating position refresh.
     */
    private final Runnable seekRunnable = new Runnable() {
        public void run() {
            seekUpdation();
        }
    };

    /**
     * Shared by the name, number and photo; opens the contact by id only when the item has a
     * contact.
     */
    private final View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (item != null && item.getContact() != null)
                Utilities.goToContact(PlayActivity.this, item.getContact().getContactId());
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, opens MainActivity with play_result 1 instead of
        // finishing, and is always reported as handled.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("play_result", 1);
        startActivity(intent);

        return true;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Recolours the existing title white over its whole length by wrapping it in a span.
            Spannable text = new SpannableString(actionBar.getTitle());
            text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(text);
        }
    }

    private void setContactDetails(Item item) {
        fileNameView.setText(item.getFileName());

        // A call time of 0 is treated as unknown and leaves the date blank.
        long milisec = item.getContact().getCallDate();
        if (milisec != 0)
            callDate.setText(Utilities.getDateStringFromMilisec(milisec));
        else
            callDate.setText("");

        comment.setText(item.getContact().getComment());
        contactName.setText(item.getContact().getContactName());

        contactNumber.setText(item.getContact().getContactNumber());

        // The placeholder is set up front so it stays whenever no photo is found below.
        contactImage.setBackgroundResource(0);
        contactImage.setBackgroundResource(R.drawable.contact);
        String contactId = item.getContact().getContactId();
        if (contactId != null && !contactId.equals("")) {
            if (Long.parseLong(contactId) > -1) {
                Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                Uri uri = Uri.withAppendedPath(personUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                // The stream only tests that a photo exists; the view then loads it through the
                // photo URI.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), personUri);
                if (inputStream == null) {
                    contactImage.setBackgroundResource(R.drawable.contact);
                } else {
                    contactImage.setImageURI(uri);
                }

            } else {
                contactImage.setBackgroundResource(R.drawable.contact);
            }
        }

        callDirectionImage.setBackgroundResource(0);
        if (item.getContact().getIsIncoming()) {
            callDirectionImage.setBackgroundResource(R.drawable.ic_call_received_custom_24dp);
        } else {
            callDirectionImage.setBackgroundResource(R.drawable.ic_call_made_custom_24dp);
        }
        startTimeView.setText("0:00");
        // The end label uses the item's stored duration string, not the player.
        stopTimeView.setText(item.getFileDuration());
    }

    /**
     * Copies the player's position to the label and bar, then reposts seekRunnable with no delay,
     * so it runs again on each pass of the main loop until removed. With no player it returns
     * without reposting, ending the loop.
     */
    private void seekUpdation() {
        if (AudioRecorder.mPlayer != null) {
            startTimeView.setText(Utilities.getMinsSecsFromMilisecs(AudioRecorder.mPlayer.getCurrentPosition()));
            seekBar.setProgress(AudioRecorder.mPlayer.getCurrentPosition());
            seekHandler.postDelayed(seekRunnable, 0);
        }
    }

    /**
     * Counts each start press and shows a loaded interstitial on even counts, resetting the count.
     * With an ad ready, press 1 returns false and plays, press 2 shows the ad and returns true;
     * with none loaded at press 2 the count goes on to 3, and press 4 checks again.
     */
    private boolean isAdShown() {
        boolean isAdShown = false;
        playPressCount++;
        if (interstitialAd != null && interstitialAd.isLoaded() && (playPressCount % 2 == 0)) {
            interstitialAd.show();
            playPressCount = 0;
            isAdShown = true;
        }
        return isAdShown;
    }
}
