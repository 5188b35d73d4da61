/*
 * Records a phone call into one working file in a recordings folder, copies that file out under a
 * chosen name, plays recordings back, and renames, lists or deletes files in the folder. The
 * folder path, the working-file path and their File objects are static state. initValues rebuilds
 * them when the class loads, at each recording start, when a custom folder is set, and from any
 * getter that finds its field null. To record, startMediaRecording sets up a MediaRecorder from
 * preferences and writes to the working file; stopRecording stops and releases it; saveRecording
 * then copies the working file to the requested name. Playback raises the music stream to full
 * volume and remembers the old level, which the completion listener or stopPlaying puts back.
 */
package com.solladex.callrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the recorder, the player and the paths are shared by all callers in
 * the process.
 */
public class AudioRecorder {

    /**
     * Ordered highest first, so the first rate the device accepts is the highest one.
     */
    private static final int[] VALID_SAMPLE_RATES = new int[] {Constants.QUALITY_44k, Constants.QUALITY_32k,
            Constants.QUALITY_22k, Constants.QUALITY_16k, Constants.QUALITY_8k};
    /**
     * Folder that holds every recording; only initValues assigns it.
     */
    private static String myDirectoryPath;
    /** The folder given to setMyDirectoryPath; null keeps the default one. */
    private static String customDirectoryPath;
    /**
     * Working file that each recording writes into; saveRecording copies out of it.
     */
    private static String defaultFilePath;
    private static File myDirectoryFile;
    private static File defaultFile;

    /**
     * Base name of the working file; deleteAll and deleteSelectedFiles skip the file with this
     * name plus the extension.
     */
    public static final String CURRENT_RECORDING = "CurrentRecording";
    /**
     * Set by startMediaRecording, or lazily by startPlaying; the completion listener and
     * stopPlaying use it to restore the volume.
     */
    private static AudioManager mAudioManager;
    /**
     * Music-stream volume read just before startPlaying raises the stream to its maximum.
     */
    private static int originalVolume;

    static {
        // Runs initValues once at class load, so the getters have values before the first call.
        initValues();
    }

    /**
     * The boolean result of mkdirs is not checked; it is also false when the folder already
     * exists.
     */
    private static void initValues() {
        myDirectoryPath = customDirectoryPath != null ? customDirectoryPath
                : Environment.getExternalStorageDirectory().getAbsolutePath() + "/SolladexCallRecorder";
        // With the default folder and the ".3gp" extension this gives
        // ".../SolladexCallRecorder/CurrentRecording.3gp".
        defaultFilePath = myDirectoryPath + "/" + CURRENT_RECORDING + getRecordingFormat();

        myDirectoryFile = new File(myDirectoryPath);
        myDirectoryFile.mkdirs();

        defaultFile = new File(defaultFilePath);
    }

    /**
     * Non-null only from a successful start until stopRecording; a failed start sets it back to
     * null.
     */
    private static MediaRecorder mRecorder = null;
    public static MediaPlayer mPlayer = null;

    /**
     * Start call media recording.
     * @param context {@link Context}
     * @param preferences {@link SharedPreferences}
     * @return true if recording started else false
     */
    public static boolean startMediaRecording(Context context, SharedPreferences preferences, boolean isIncoming) {

        // Rebuilds the paths and recreates the folder, which deleteFilesIfExists may have removed,
        // before the recorder writes into it.
        initValues();

        boolean started = false;

        // Preferences hold these numbers as strings, so parseInt throws NumberFormatException on a
        // stored value that is not numeric. The defaults are VOICE_CALL and 16000.
        int audioSource = Integer.parseInt(preferences.getString(Constants.AUDIO_SOURCE_KEY, String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)));
        int sampleRate = Integer.parseInt(preferences.getString(Constants.SAMPLE_RATE_KEY, String.valueOf(Constants.QUALITY_16k)));
        // Backup plan in case sample rate is not correct.
        if (!isSupportedSampleRate(sampleRate)) {
            // Takes the first rate in VALID_SAMPLE_RATES that the device gives a buffer size for;
            // for example 44100 if 44.1 kHz works.
            sampleRate = getMaxSupportedSampleRate();
        }
        // Gives AMR_NB for an 8000 setting and AMR_WB for any other setting.
        int audioEncoder = getAudioEncoder(context);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //  new MediaRecorder object.
        mRecorder = new MediaRecorder();

        // MediaRecorder needs the source set before the output format, and the format set before
        // the encoder and the output file, so these calls must stay in this order.
        mRecorder.setAudioSource(audioSource);
        mRecorder.setOutputFormat(Constants.OUTPUT_FORMAT);
        mRecorder.setAudioSamplingRate(sampleRate);
        mRecorder.setAudioEncodingBitRate(Constants.BIT_RATE);

        // If the encoder is rejected, the recorder falls back to AMR_NB at 8000 Hz.
        try {
            mRecorder.setAudioEncoder(audioEncoder);
        }
        catch (Exception e) {
            Log.d("AudioRecorder", "error setting sampling rate: " + sampleRate);
            Log.d("AudioRecorder", "attempting audio encoder AMR_NB");
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioSamplingRate(Constants.QUALITY_8k);
        }

        // Each recording overwrites the working file; saveRecording must run before the next start
        // to keep it.
        mRecorder.setOutputFile(getDefaultFilePath());

        // Preparing the recorder (should have all above properties properly set when calling the following)
        try {
            // prepare must come before start. On any failure the recorder is released and nulled,
            // so a later stopRecording does nothing and returns false.
            mRecorder.prepare();
            mRecorder.start();
            started = true;
        }
        catch (Exception e) {
            Log.d("AudioRecorder", "error starting recording");
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }

        return started;
    }

    /**
     * Stop call recording
     * @return true if recording stopped else false
     */
    public static boolean stopRecording() {

        // Stays false when no recorder is active or when stop throws.
        boolean stopped = false;

        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
                // The generic catch takes it, and the finally block still releases the recorder,
                // so the next start begins fresh.
                mRecorder.stop();

                stopped = true;
            }
            catch (IllegalStateException e) {
                Log.d("AudioRecorder", "Illegal exception, could not stop recording");
                e.printStackTrace();

            }
            catch (Exception e) {
                Log.d("AudioRecorder", "Exception, could not stop recording");
                e.printStackTrace();
            }
            finally {
                mRecorder.release();
                mRecorder = null;
            }
        }

        return stopped;
    }

    /**
     * fileName is a bare name inside the folder, and null plays the working file. Returns true
     * only once playback has started.
     */
    public static boolean startPlaying(String fileName, Activity activity) {

        boolean started = false;

        if (mAudioManager == null)
            mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the volume without showing any volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        mPlayer = new MediaPlayer();

        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player plays at 0.7 gain on the stream that was just raised to full volume.
        mPlayer.setVolume(0.7f, 0.7f);

        try {
            if (mPlayer != null) {

                if (fileName != null) {
                    // Unlike saveRecording and fileExists, nothing is appended here, so the name
                    // must include the extension, for example "call1.3gp".
                    mPlayer.setDataSource(AudioRecorder.getMyDirectoryPath() + "/" + fileName);
                }
                else {
                    mPlayer.setDataSource(AudioRecorder.getDefaultFilePath());
                }
                mPlayer.prepare();

                mPlayer.start();

                // Only restores the volume when playback ends on its own; the player stays
                // allocated until stopPlaying.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer m) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                    }
                });

                started = true;
            }

        } catch (IOException e) {
            // stopPlaying releases the half-set-up player and restores the volume, and the method
            // returns false. Unchecked exceptions are not caught here.
            Log.e("AudioRecorder", "play prepare() failed: " + e.getMessage());
            e.printStackTrace();
            stopPlaying();
        }

        return started;
    }

    /**
     * Stop playing the audio. Call this before finishing the calling activity.
     */
    public static void stopPlaying() {

        // The player is stopped while it is still playing, and released either way, also after
        // it played to the end.
        if (mPlayer != null) {
            // isPlaying is false after playback completes, so stop is skipped and only release
            // runs.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        // Restore original volume
        if (mAudioManager != null)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    /**
     * Delete a specific recording
     * @param fileName if null or empty current recording will be deleted
     */
    public static void deleteRecording(String fileName) {

        // A null or empty name targets the working file; any other name is resolved inside the
        // folder.
        if (fileName == null || fileName.isEmpty()) {
            if (getDefaultFile() != null)
                getDefaultFile().delete();
        }
        else {
            // The name must include the extension; File.delete simply returns false if nothing is
            // there.
            File fileToBeDeleted = new File(getMyDirectoryPath() + "/" + fileName);
            fileToBeDeleted.delete();
        }
    }

    public static void deleteAll() {

        File directory = new File(myDirectoryPath);
        // A folder that is gone has nothing to delete.
        if (!directory.isDirectory()) return;

        // Deletes every entry except the working file, including files with other extensions.
        // File.delete removes a subfolder only if it is empty.
        for (File f : directory.listFiles()) {
            if (!f.getName().equals(CURRENT_RECORDING + AudioRecorder.getRecordingFormat())) {
                f.delete();
            }
        }
    }

    /**
     * Deletes every file in the folder except the working file and the files of the given items.
     */
    public static void deleteSelectedFiles(List<Item> itemsToKeep) {

        ArrayList<File> filesToKeep = new ArrayList<File>();
        for (Item item : itemsToKeep) {
            filesToKeep.add(item.getFile());
        }

        File directory = new File(myDirectoryPath);
        if (!directory.isDirectory()) return;

        for (File f : directory.listFiles()) {
            if (!f.getName().equals(CURRENT_RECORDING + AudioRecorder.getRecordingFormat())) {
                // ArrayList.contains uses File.equals, which compares path strings, so item files
                // must be built with the same path form that listFiles returns.
                if (!filesToKeep.contains(f))
                    f.delete();
            }
        }
    }

    public static boolean fileExists(String filename) {

        // The extension is appended, so "call1" checks ".../call1.3gp".
        filename = filename + getRecordingFormat();
        File file = new File(getMyDirectoryPath(), filename);
        return file.exists();
    }

    /**
     * Save the current recording.
     * @param filename the requested filename for the recording.
     * @return true if file could be saved else false
     */
    public static boolean saveRecording(String filename) {

        boolean saved = false;
        filename = filename + getRecordingFormat();

        // FileOutputStream truncates an existing file of that name, so saving under a used name
        // overwrites it.
        File copyTo = new File(getMyDirectoryPath(), filename);

        InputStream in = null;
        OutputStream out = null;

        try {

            in = new FileInputStream(getDefaultFilePath());
            out = new FileOutputStream(copyTo);

            byte[] buffer = new byte[1024];
            int len;

            // read returns -1 at end of file, which ends the loop; each chunk is up to 1024 bytes.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            // Set only if the whole copy ran without an IOException. The working file is left in
            // place.
            saved = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Each stream is closed in its own try, so an error closing one still lets the other
            // close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return saved;
    }

    /**
     * Rename an existing recording
     * @param newPath new file name
     * @param oldPath old file name
     * @return true if renamed else false
     */
    public static boolean renameFile(String newPath, String oldPath) {

        // Both names are relative to the folder and must include the extension; note the new name
        // comes first. renameTo returns false, for example, when the old file is missing.
        File oldPathFile = new File(getMyDirectoryPath() + "/" + oldPath);
        File newPathFile = new File(getMyDirectoryPath() + "/" + newPath);

        return oldPathFile.renameTo(newPathFile);
    }

    public static File[] getFilesFromDirectory() {

        // listFiles returns null when the folder is missing or unreadable, and the method then
        // returns an empty array.
        File[] allFiles = AudioRecorder.getMyDirectoryFile().listFiles();
        ArrayList<File> recordings = new ArrayList<File>();

        if (allFiles != null) {
            for (File recording : allFiles) {

                // The working file also ends with the extension, so it appears in this list.
                if (recording.getName().endsWith(Constants.getExtension())) {
                    recordings.add(recording);
                }
            }
        }

        return recordings.toArray(new File[recordings.size()]);
    }

    /**
     * Rebuilds the paths only if this field is still null; otherwise it returns the cached value.
     */
    public static String getMyDirectoryPath() {
        if(null == myDirectoryPath) {
            initValues();
        }
        return myDirectoryPath;
    }

    private static File getMyDirectoryFile() {
        if(null == myDirectoryFile) {
            initValues();
        }
        return myDirectoryFile;
    }

    /**
     * A null argument switches back to the default folder. The paths are rebuilt at once, which
     * also creates the new folder.
     */
    public static void setMyDirectoryPath(String myDirectoryPath) {
        AudioRecorder.customDirectoryPath = myDirectoryPath;
        initValues();
    }

    public static String getDefaultFilePath() {
        if (defaultFilePath == null)
            initValues();

        return defaultFilePath;
    }

    public static File getDefaultFile() {
        if (defaultFile == null)
            initValues();

        return defaultFile;
    }

    public static String getRecordingFormat() {
        return Constants.getExtension();
    }

    /**
     * Deletes every entry, including the working file, and then the folder itself. The folder
     * delete fails if a non-empty subfolder remains.
     */
    public static void deleteFilesIfExists() {
        File dir = new File(AudioRecorder.getMyDirectoryPath());

        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File child : directoryListing) {
                child.delete();
            }
        }
        dir.delete();
    }

    /**
     * Reads the default SharedPreferences rather than a passed-in instance; the switch always
     * overwrites the initial value.
     */
    private static int getAudioEncoder(Context context) {
        int output = 1;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int quality = Integer.parseInt(sharedPrefs.getString(Constants.SAMPLE_RATE_KEY, String.valueOf(Constants.QUALITY_16k)));

        switch (quality) {
            case Constants.QUALITY_8k:
                output = MediaRecorder.AudioEncoder.AMR_NB;
                break;
            default:
                output = MediaRecorder.AudioEncoder.AMR_WB;
        }

        return output;
    }

    /**
     * True only when sampleRate is one of the five listed rates and the device reports a positive
     * mono 16-bit buffer size for it; for example, 12000 gives false.
     */
    private static boolean isSupportedSampleRate(int sampleRate) {

        boolean output = false;

        for (int i=0; i<VALID_SAMPLE_RATES.length; i++) {
            int result = AudioRecord.getMinBufferSize(VALID_SAMPLE_RATES[i], android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            if (result != AudioRecord.ERROR && result != AudioRecord.ERROR_BAD_VALUE && result > 0 && sampleRate == VALID_SAMPLE_RATES[i]) {
                output = true;
                break;
            }
        }

        return output;
    }

    /**
     * Returns -1 when the device accepts none of the listed rates.
     */
    private static int getMaxSupportedSampleRate() {
        int output = -1;

        for (int i=0; i<VALID_SAMPLE_RATES.length; i++) {
            int result = AudioRecord.getMinBufferSize(VALID_SAMPLE_RATES[i], android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            if (result != AudioRecord.ERROR && result != AudioRecord.ERROR_BAD_VALUE && result > 0) {
                    output = VALID_SAMPLE_RATES[i];
                break;
            }
        }

        return output;
    }
}
