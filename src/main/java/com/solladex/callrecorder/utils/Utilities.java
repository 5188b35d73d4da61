/*
 * Static helpers for the call recorder: they format times, durations and sizes, and build the
 * dialogs and intents for acting on one recording. showMoreButtonDialog is the entry point for a
 * list item. It shows a cached seven-entry adapter and routes the chosen index to play, rename,
 * delete, comment, share, dial or open the contact. Rename, delete and list comments change the
 * file through AudioRecorder, then the row through DBHelper, then post MainActivity's
 * refreshListRunnable. Those paths cast the context to MainActivity, so they must be started from
 * that activity.
 */
package com.solladex.callrecorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solladex.callrecorder.MainActivity;
import com.solladex.callrecorder.PlayActivity;
import com.solladex.callrecorder.R;
import com.solladex.callrecorder.adapter.MoreDialogAdapter;
import com.solladex.callrecorder.db.DBHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Utilities
{
    public final static boolean IS_GOOGLE = true;
    /**
     * Shared by every call of showMoreButtonDialog and null until the first one; it keeps a
     * reference to the context it was built with.
     */
    private static MoreDialogAdapter moreButtonAdapter = null;

    /**
     * Day, abbreviated month name, year, hour, minute and second, joined by underscores, in the
     * default locale; dots are stripped because some locales add one after the abbreviated month.
     */
    public static String getFileNameFromTime()
    {
        DateFormat dateFormat = new SimpleDateFormat("dd_MMM_yyyy_HH_mm_ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime()).replace(".", "");
    }

    /**
     * Interprets the value as epoch milliseconds in the default time zone and renders weekday,
     * day-month-year and 24-hour time.
     */
    public static String getDateStringFromMilisec(long milisec)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milisec);
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy, HH:mm");
        return dateFormat.format(cal.getTime());
    }

    /**
     * The duration comes from a MediaPlayer that is released as soon as it is read; if the file is
     * null or create returns null, millis stays 0 and the result is "0:00".
     */
    public static String getAudioFileDuration(Context context, File file)
    {
        int millis = 0;
        if (file != null)
        {
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
            if (mp != null) {millis = mp.getDuration(); mp.release();}
        }
        // Seconds are the total seconds minus whole minutes, and minutes are not capped at 60: for
        // example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "2:05".
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static String getMinsSecsFromMilisecs(long millis)
    {
        // Same formula as getAudioFileDuration with a known length; there is no hours field, so
        // 3600000 ms gives "60:00".
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static String getSizeInKb(double d)
    {
        // "#.0" always prints exactly one decimal and drops a leading zero, so 0.5 becomes ".5kB"
        // and 12.34 becomes "12.3kB"; the value is not divided or converted here.
        DecimalFormat df = new DecimalFormat("#.0");
        return df.format(d) + "kB";
    }

    /**
     * Prefills the field with the name without its extension and passes the old full name on to
     * rename.
     */
    private static void showRenameDialog(final Context context, final String titleWithExtension)
    {
        final Resources res = context.getResources();
        AlertDialog.Builder dialogSave = new AlertDialog.Builder(context);
        dialogSave.setTitle(res.getString(R.string.rename));
        dialogSave.setIcon(R.drawable.ic_create_custom_24dp);
        final EditText input = new EditText(context);
        input.requestFocus();
        input.setSelectAllOnFocus(true);
        String title =  getFileNameNoExtension(titleWithExtension);
        input.setText(title);
        dialogSave.setView(input);
        dialogSave.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int whichButton)
            {
                Editable value = input.getText();
                final String newValueName = value.toString();
                // Reattaches the old extension, taken from the last dot, so the old title must
                // contain a dot; for example, typing "boss" over "call_1.amr" gives "boss.amr".
                final String newValue = newValueName + titleWithExtension.substring(titleWithExtension.lastIndexOf("."));
                //If the  path already exists: Show confirmation Dialog
                if (AudioRecorder.fileExists(newValueName))
                {
                    // The target already exists, so overwriting must be confirmed first; only OK
                    // reaches rename, with overwrite set.
                    AlertDialog.Builder dialogDelete = new AlertDialog.Builder(context);
                    dialogDelete.setTitle(res.getString(R.string.save_recording));
                    dialogDelete.setMessage(newValueName + " " + res.getString(R.string.warning_file_exists));
                    dialogDelete.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rename(context, newValue, titleWithExtension, true);
                        }
                    });
                    dialogDelete.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    dialogDelete.show();
                }
                else
                {
                    rename(context, newValue, titleWithExtension, false);
                }
            }
        });
        dialogSave.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        });
        dialogSave.show();
    }

    /**
     * Builds a custom dialog from tips_layout; the email button starts the support email intent
     * and then closes the dialog, and OK only closes it.
     */
    public static void showTips(final Context context)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.tips_layout);
        Button emailButton = (Button) dialog.findViewById(R.id.button_email);
        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utilities.sendEmail(context);
                dialog.dismiss();
            }
        });
        Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Renames the file first; the list refresh and the database update happen only when
     * AudioRecorder.renameFile reports success, otherwise only a toast is shown.
     */
    private static void rename(Context context, String newValue, String oldValue, boolean overwrite)
    {
        if (AudioRecorder.renameFile(newValue, oldValue))
        {
            MainActivity mainActivity = (MainActivity)context;
            mainActivity.runOnUiThread(mainActivity.refreshListRunnable);
            //If recording is present in the database: update the name in the database as well
            DBHelper dbHelper = new DBHelper(context);
            // The overwritten recording's row goes with its file; a change of letter case only
            // renames the same file, whose row stays.
            if (overwrite && !newValue.equalsIgnoreCase(oldValue))
            {
                dbHelper.deleteRecordingByName(newValue);
            }
            // The row is found by its old name, but the update is keyed on that row's call_time,
            // so the row found by call time receives the new name.
            Cursor res = dbHelper.getDataByName(oldValue);
            if (res != null && res.moveToFirst())
            {
                long callTime = res.getLong(res.getColumnIndex("call_time"));
                // Closed before res is reassigned, because the second query would otherwise leave
                // this cursor open.
                res.close();
                res = dbHelper.getDataByCallTime(callTime);
                if (res != null && res.moveToFirst())
                {
                    dbHelper.updateRecordingByCallTime(callTime, null, null, null, null, newValue);
                }
            }
            // Closes whichever cursor is still open: the first one when no row matched it, or the
            // second one.
            if (res != null && !res.isClosed())
            {
                res.close();
            }
        }
        else
        {
            Utilities.showToast(context, context.getResources().getString(R.string.rename_error));
        }
    }

    /**
     * The title shows the name without its extension, while the file and the row are both
     * addressed by the full file name.
     */
    private static void showDeleteDialog(final Context context, final String title)
    {
        AlertDialog.Builder dialogDelete = new AlertDialog.Builder(context);
        dialogDelete.setTitle(context.getResources().getString(R.string.delete_recording) + " " + getFileNameNoExtension(title) + "?");
        dialogDelete.setIcon(R.drawable.ic_delete_custom_24dp);
        dialogDelete.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                //Delete record from the file system:
                AudioRecorder.deleteRecording(title);
                //Delete record from the database, if present:
                DBHelper dbHelper = new DBHelper(context);
                dbHelper.deleteRecordingByName(title);
                //Refresh list in main window
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.runOnUiThread(mainActivity.refreshListRunnable);
            }
        });
        dialogDelete.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        dialogDelete.show();
    }

    private static void showShare(Context context, File file)
    {
        // Sends the file as a file URI with an audio MIME type; the chooser title is empty.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    /**
     * The order of these items fixes the indexes 0 to 6 that the listener in showMoreButtonDialog
     * switches on, so reordering here requires the same change in that switch.
     */
    private static MoreDialogAdapter createMoreButtonAdapter(Context context)
    {
        ArrayList<MoreDialogItem> items = new ArrayList<>();
        Resources res = context.getResources();
        items.add(new MoreDialogItem(R.drawable.ic_play_arrow_custom_24dp, res.getString(R.string.play)));
        items.add(new MoreDialogItem(R.drawable.ic_create_custom_24dp, res.getString(R.string.rename)));
        items.add(new MoreDialogItem(R.drawable.ic_delete_custom_24dp, res.getString(R.string.delete_recording)));
        items.add(new MoreDialogItem(R.drawable.ic_comment_custom_24dp, res.getString(R.string.comment)));
        items.add(new MoreDialogItem(R.drawable.ic_share_custom_24dp, res.getString(R.string.share)));
        items.add(new MoreDialogItem(R.drawable.ic_phone_custom_24dp, res.getString(R.string.call)));
        items.add(new MoreDialogItem(R.drawable.ic_account_box_custom_24dp, res.getString(R.string.contact_details)));

        return new MoreDialogAdapter(context, R.layout.more_dialog, items);
    }

    /**
     * The view must be the TextView that shows the item's comment, because the Comment action
     * casts it and writes the edited text into it.
     */
    public static void showMoreButtonDialog(final Context context, final Item item, final View view)
    {
        final File file = item.getFile();

        // The adapter is cached in a static field and built again for another context, so that a
        // recreated screen never uses the old one's. Its labels are resolved at that moment.
        if (moreButtonAdapter == null || moreButtonAdapter.getContext() != context) { moreButtonAdapter = createMoreButtonAdapter(context);}

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped row's position in the adapter built by
                // createMoreButtonAdapter.
                switch (which)
                {
                    case 0:
                        //Play:
                        play(context, item, true);
                        break;
                    case 1:
                        //Rename:
                        showRenameDialog(context, file.getName());
                        break;
                    case 2:
                        //Delete:
                        showDeleteDialog(context, file.getName());
                        break;
                    case 3:
                        //Comment:
                        showCommentDialog(context, getFileNameNoExtension(file.getName()), (TextView) view);
                        break;
                    case 4:
                        //Share:
                        showShare(context, file);
                        break;
                    case 5: //Call
                    case 6: //Contact details
                        // Call and Contact details share one lookup of the row by file name. If no
                        // row matches, neither action runs and no message is shown.
                        DBHelper dbHelper = new DBHelper(context);
                        Cursor res = dbHelper.getDataByName(file.getName());
                        if (res != null && res.moveToFirst())
                        {
                            if (which == 5)
                            {
                                //Call
                                Utilities.call(context, res.getString(res.getColumnIndex("contact_number")));
                            }
                            else if (which == 6)
                            {
                                //Contact details
                                Utilities.goToContact(context, res.getString(res.getColumnIndex("contact_id")));
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        if (res != null && !res.isClosed())
                        {
                            res.close();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getFileNameNoExtension(file.getName()));
        builder.setIcon(R.drawable.ic_folder_custom_24dp);
        // Passing the adapter with the listener makes each tapped row close the dialog and report
        // its position as which.
        builder.setAdapter(moreButtonAdapter, listener);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    //Gets the Publisher name, to be use in <More Games> functionality:
    private static String getPubName(Context context)
    {
        String packageName = context.getPackageName();
        // Takes the text after the first "com." up to the next dot, so "com.solladex.callrecorder"
        // yields "solladex"; the package name must contain "com." followed by another dot.
        packageName = packageName.substring(packageName.indexOf("com.") + 4);
        return packageName.substring(0, packageName.indexOf("."));
    }

    //Opens the Google play in the Publisher page:
    public static void moreGames(Context context)
    {
        // Uses the market: scheme, so an app that handles that scheme must be installed to receive
        // the intent.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getPubName(context))));
    }

    public static void share(Context context)
    {
        // Reads the app name from the label resource in the application info; the shared text
        // pairs it with a market details link for this package.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = context.getString(stringId);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, appName + ": market://details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    public static void sendEmail(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The subject combines the app name and the package name, and the body is left empty.
        String subject = context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")";
        Uri data = Uri.parse("mailto:support@mail.example?subject=" + subject + "&body=");
        intent.setData(data);
        context.startActivity(intent);
    }

    private static boolean isTelephonyEnabled(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no voice radio, for example a Wi-Fi-only tablet.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getMemorySummary(Context context)
    {
        String summary;
        DecimalFormat df = new DecimalFormat("#.##");
        // Both DiskUtils values are divided by 1000 and then labeled as GB in the summary.
        double freeSpace = (double)DiskUtils.freeSpace(true) / 1000;
        double totalSpaceDouble = (double)DiskUtils.totalSpace(true) / 1000;
        summary = context.getResources().getString(R.string.unavailable);
        // The total is truncated to an int, so a total below 1 leaves the "unavailable" text.
        int totalSpace = (int)totalSpaceDouble;
        if (totalSpace > 0)
        {
            // Integer division: for a free value of 12.5 and a total of 31.9, totalSpace is 31 and
            // the result is 1250 / 31 = 40 percent.
            int percent = (int)(freeSpace*100) / totalSpace;
            summary = context.getResources().getString(R.string.available) + " " + df.format(freeSpace) + "GB of " + df.format(totalSpace) + "GB" + " (" + percent + "%)";
        }
        return summary;
    }

    /**
     * The field is prefilled with the text currently shown in commentView, so cancelling leaves
     * the view unchanged.
     */
    public static void showCommentDialog(final Context context, final String recordingName, final TextView commentView)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.comment));
        builder.setIcon(R.drawable.ic_comment_custom_24dp);
        final EditText input = new EditText(context);
        input.requestFocus();
        input.setSelectAllOnFocus(true);
        input.setText(commentView.getText().toString());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String comment = input.getText().toString();
                // An empty entry is replaced by the "comment" label, so the view never goes blank
                // and that label is what gets saved.
                if (comment.isEmpty()) {comment = context.getResources().getString(R.string.comment);}
                commentView.setText(comment);
                // commit writes the preference synchronously on this thread before the dialog
                // closes.
                if (recordingName.equals("CurrentRecording")) //Comment for the current recording: kept in the preferences
                {
                    SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = mySharedPreferences.edit();
                    editor.putString("comment", comment);
                    editor.commit();
                }
                else //We are editing a comment for a recording that exists in the database
                {
                    //Refresh the list, but only if we are not editing the comment of the current recording
                    MainActivity mainActivity = (MainActivity)context;
                    mainActivity.runOnUiThread(mainActivity.refreshListRunnable);
                    DBHelper dbHelper = new DBHelper(context);
                    // Sets only the comment column, matching the row by recordingName as passed
                    // in.
                    dbHelper.updateRecordingByName(null, null, null, null, comment, recordingName);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }

    public static String getFileNameNoExtension(String fileName)
    {
        // The name is cut only when it ends with the configured extension, at that extension's
        // first occurrence; for example, "a.amr" becomes "a" when the extension is ".amr".
        return fileName.endsWith(Constants.getExtension()) ? fileName.substring(0, fileName.indexOf(Constants.getExtension())):fileName;
    }

    public static void goToContact(Context context, String contactId)
    {
        // Only a numeric id of 0 or more opens a contact; a null, empty or negative id shows the
        // "unavailable" toast.
        if (contactId != null && !contactId.equals("") && Long.parseLong(contactId) > -1)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(contactId));
            i.setData(uri);
            context.startActivity(i);
        }
        else
        {
            showToast(context, context.getResources().getString(R.string.unavailable));
        }
    }

    private static void call(Context context, String number)
    {
        // The "unavailable" label can be stored in place of a number, so it is rejected like a
        // missing number.
        if(number != null && !number.isEmpty()
                && !number.equals(context.getResources().getString(R.string.unavailable)))
        {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call; the
            // trimmed number is URI-encoded so characters such as # survive.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(number.trim())));
            context.startActivity(intent);
        }
        else
        {
            showToast(context, context.getResources().getString(R.string.unavailable));
        }
    }

    public static void play(Context context, Item item, boolean start)
    {
        Bundle dataBundle = new Bundle();
        // Item is passed as a Parcelable under this key, and "play_recording" tells PlayActivity
        // whether to start playback right away.
        dataBundle.putParcelable("com.solladex.callrecorder.contact.parcelable", item);
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtras(dataBundle);
        intent.putExtra("play_recording", start);
        // NEW_TASK lets this start even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void promptExternalPlayer(Context context, String fileName)
    {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        File file;
        // A null name means the default recording file; any other name is looked up in the
        // recorder's directory.
        if (fileName == null)
        {
            file = AudioRecorder.getDefaultFile();
        }
        else
        {
            file = new File(AudioRecorder.getMyDirectoryPath() + "/" + fileName);
        }
        viewIntent.setDataAndType(Uri.fromFile(file), "audio/*");
        context.startActivity(Intent.createChooser(viewIntent, null));
    }

    public static void showToast(final Context context, final String message)
    {
        // A null context makes this do nothing. Otherwise the context must be an Activity, and the
        // toast is posted to its UI thread, so this can be called from a background thread.
        if (context != null)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
