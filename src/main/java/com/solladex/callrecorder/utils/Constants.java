package com.solladex.callrecorder.utils;

import android.media.MediaRecorder;

/**
 * Keys and settings shared by the recorder and its screens.
 */
public class Constants {

    /**
     * String resource for file extension
     */
    private static final String FILE_3GP = ".3gp";

    /**
     * Must match OUTPUT_FORMAT (THREE_GPP). Recordings are found by this suffix, so files saved
     * under an earlier value would no longer be listed.
     */
    public static String getExtension() {
        return FILE_3GP;
    }

    /**
     * These strings are used as stored or passed keys. Changing one makes values already stored
     * under the old key unreachable.
     */
    public static final String CALL_DATE = "call_date";
    public static final String IS_INCOMING = "call_direction";
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String COMMENT = "comment";
    public static final String CONTACT_KEY = "contact";
    public static final String CONTACT_PARCELABLE = "com.solladex.callrecorder.contact.parcelable";
    public static final String RECORD_RESULT = "record_result";
    public static final String PLAY_RESULT = "play_result";

    public static final String PLAY_RECORDING = "play_recording";

    /**
     * Audio source {@link Integer} key in shared preferences. Possible values in
     * {@link MediaRecorder.AudioSource}
     */
    public static final String AUDIO_SOURCE_KEY = "audio_source";

    /**
     * Sample rate {@link Integer} key in shared preferences.
     */
    public static final String SAMPLE_RATE_KEY = "sample_rate";
    /**
     * These rates match VALID_SAMPLE_RATES in AudioRecorder. QUALITY_8k also selects the AMR_NB
     * encoder.
     */
    public static final int QUALITY_44k = 44100;
    public static final int QUALITY_32k = 32000;
    public static final int QUALITY_22k = 22050;
    public static final int QUALITY_16k = 16000;
    public static final int QUALITY_8k = 8000;

    /**
     * Recording settings key in shared preferences.
     */
    public static final String RECORD_KEY = "record_setting";

    /**
     * Notification settings key in shared preferences.
     */
    public static final String NOTIFICATION_KEY = "settings_notification";

    /**
     * Filter contacts key in shared preferences.
     */
    public static final String FILTER_KEY = "filter_contacts";

    /**
     * Recordings folder key in shared preferences.
     */
    public static final String FOLDER_KEY = "recordings_folder";

    /**
     * Default media format
     */
    public static final int OUTPUT_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;

    /**
     * Encoding bitrate used for audio recording
     */
    public static final int BIT_RATE = QUALITY_16k;

    /**
     * Show tips
     */
    public static final String SHOW_TIPS = "show_tips_dialog";

    /**
     * Tips settings key in shared preferences.
     */
    public static final String TIPS_KEY = "tips_setting";

    /**
     * Available memory key in shared preferences.
     */
    public static final String MEMORY_KEY = "available_memory";

    /**
     * Pro settings key in shared preferences.
     */
    public static final String PRO_KEY = "pro";

    /**
     * More games settings key in shared preferences.
     */
    public static final String MORE_GAMES_KEY = "more_games";

    /**
     * Share settings key in shared preferences.
     */
    public static final String SHARE_KEY = "share";

    /**
     * External player settings key in shared preferences.
     */
    public static final String PLAYER_KEY = "external_player";

    /**
     * In-app purchase product id of the pro version.
     */
    public static final String ITEM_SKU = "com.solladex.callrecorder.pro";
    /**
     * isPro is mutable global state and starts false on every process start.
     */
    public static final String IS_PRO = "is_pro";
    public static final String TOKEN = "call_recorder_pro_purchased_token";
    public static boolean isPro = false;

    /**
     * Public key used to verify that in-app billing purchases were signed by Google Play.
     */
    public static final String BASE64ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

}
