/*
 * Drives the recordings list screen end to end against files and database rows that each test
 * seeds before opening the activity. Every test calls open() only after seeding, because the list
 * is read while the activity is being created. Rows are reached as laid-out children of the
 * RecyclerView, and the "more" menu is driven by item index. The tests then check what lands on
 * disk and in the database, and which intents are started. The selection tests go through the
 * fragment's action mode and the snackbar, where undo keeps the files and a timed-out snackbar
 * deletes them.
 */
package com.solladex.callrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solladex.callrecorder.adapter.CustomListViewAdapter;
import com.solladex.callrecorder.utils.AudioRecorder;
import com.solladex.callrecorder.utils.Item;
import com.solladex.callrecorder.utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of recordings, each row's "more" actions, and deleting a selection.
 */
public class MainScreenTest extends AppCase {

    /**
     * Set by open(); every helper below reads views through it, so they fail if called before
     * open().
     */
    private MainActivity main;

    /**
     * The activity is taken through create, start and resume, and then idle() runs the queued work
     * that fills the list.
     */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.recyclerview_recordings);
    }

    /**
     * The row index is a child position among laid-out views, not an adapter position, so only
     * rows that fit on screen can be read.
     */
    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * The dialog item indices used in this class are 0 play, 1 rename, 2 delete, 3 comment, 4
     * share, 5 call and 6 contact. The returned dialog is whatever is newest after the click: the
     * follow-up input or confirm dialog when the action opens one.
     */
    private AlertDialog more(int row, int action) {
        list().getChildAt(row).findViewById(R.id.button_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each call takes one intent off the queue of started activities, so a second call after a
     * single start returns null.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The tall h1000dp screen lets all three rows be laid out as children, so text() can reach row
     * 2.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void listShowsRecordingsNewestFirstWithTheirDetails() throws Exception {
        addContacts();
        File older = saveRecording("older", 1_000_000L, true, ANN_NUMBER, "7", "first");
        // 125000 ms of media shows as "2:05" (125 s is 2 min 5 s); a file without media info shows
        // "0:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        saveRecording("newer", 3_000_000L, false, "5550008", "8", "second");
        // The file has no database row and a date of 2_000_000, between the two saved calls. Its
        // expected middle place shows the order is 3M, 2M, 1M, and its blank contact name shows
        // that a file without a row still gets a list entry.
        File plain = new File(AudioRecorder.getMyDirectoryPath(), "plain.3gp");
        write(plain, AUDIO);
        plain.setLastModified(2_000_000L);

        open();

        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("newer", text(0, R.id.file_name));
        assertEquals("Bob", text(0, R.id.contact_name));
        assertEquals(Utilities.getDateStringFromMilisec(3_000_000L), text(0, R.id.call_date));
        assertEquals("second", text(0, R.id.comment));
        assertEquals(R.drawable.ic_call_made_custom_24dp, drawableOf(0));
        assertEquals("plain", text(1, R.id.file_name));
        assertEquals("", text(1, R.id.contact_name));
        assertEquals("0:00", text(1, R.id.duration));
        assertEquals("Ann", text(2, R.id.contact_name));
        assertEquals(ANN_NUMBER, text(2, R.id.contact_number));
        assertEquals("2:05", text(2, R.id.duration));
        assertEquals(R.drawable.ic_call_received_custom_24dp, drawableOf(2));
    }

    /**
     * Returns the drawable resource that the direction icon was inflated from: incoming rows use
     * the received icon and outgoing rows use the made icon.
     */
    private int drawableOf(int row) {
        return shadowOf(list().getChildAt(row).findViewById(R.id.call_direction).getBackground()).getCreatedFromResId();
    }

    @Test
    public void emptyListShowsTheMessageAndTheBanner() {
        open();

        // The empty-list message is the first child of the fragment_player container.
        TextView message = (TextView) ((android.view.ViewGroup) main.findViewById(R.id.fragment_player)).getChildAt(0);
        assertEquals("No recordings yet", message.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adMobView).getVisibility());
    }

    @Test
    public void proHidesTheBanner() {
        // Committed before open() so the activity sees the Pro flag while it is being created.
        prefs.edit().putBoolean("is_pro", true).commit();

        open();

        assertEquals(View.INVISIBLE, main.findViewById(R.id.adMobView).getVisibility());
    }

    @Test
    public void menuOpensTheSettings() {
        open();

        shadowOf(main).clickMenuItem(R.id.action_settings);

        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void swipeToRefreshReloadsTheList() throws Exception {
        saveRecording("first", 1_000_000L, true, ANN_NUMBER, "7", "");
        open();
        saveRecording("second", 2_000_000L, true, ANN_NUMBER, "7", "");

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, instead of faking a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("second", text(0, R.id.file_name));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tapOpensThePlayScreenWithTheRecording() throws Exception {
        saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        // Tapping the row body opens the play screen with play_recording false; the "more" play
        // action sends true.
        list().getChildAt(0).performClick();

        Intent intent = nextStarted();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("play_recording", true));
        Item item = intent.getParcelableExtra("com.solladex.callrecorder.contact.parcelable");
        assertEquals("talk", item.getFileName());
        assertEquals("note", item.getContact().getComment());
    }

    @Test
    public void listItemsWithAndWithoutARowCrossAParcel() throws Exception {
        write(new File(AudioRecorder.getMyDirectoryPath(), "plain.3gp"), AUDIO);
        saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();
        // The parcel is rewound to position 0 before reading. The round trip must carry both a
        // file without a row (null contact) and one with a full contact.
        Parcel parcel = Parcel.obtain();

        parcel.writeTypedList(((CustomListViewAdapter) list().getAdapter()).getListItems());
        parcel.setDataPosition(0);
        List<Item> items = parcel.createTypedArrayList(Item.CREATOR);

        assertEquals("plain", items.get(0).getFileName());
        assertNull(items.get(0).getContact());
        assertEquals("talk", items.get(1).getFileName());
        assertEquals("note", items.get(1).getContact().getComment());
    }

    @Test
    public void morePlayOpensThePlayScreenPlaying() throws Exception {
        saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        more(0, 0);

        Intent intent = nextStarted();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("play_recording", false));
    }

    @Test
    public void moreRenameMovesTheFileAndTheRowFollows() throws Exception {
        addContacts();
        File file = saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        // Rename shows an EditText that takes a name without extension, and the file becomes
        // "Lunch Call.3gp".
        AlertDialog dialog = more(0, 1);
        ((EditText) shadowOf(dialog).getView()).setText("Lunch Call");
        clickOk(dialog);

        assertFalse(file.exists());
        assertTrue(new File(AudioRecorder.getMyDirectoryPath(), "Lunch Call.3gp").exists());
        Cursor row = db.getDataByName("Lunch Call");
        assertTrue(row.moveToFirst());
        // The database row follows the rename and keeps the original call_time.
        assertEquals(1_000_000L, row.getLong(row.getColumnIndex("call_time")));
        assertEquals("Lunch Call", text(0, R.id.file_name));
        assertEquals("Ann", text(0, R.id.contact_name));
        assertEquals("note", text(0, R.id.comment));
    }

    @Test
    public void moreRenameToAnExistingNameIsAskedFirstAndReplacesItsRow() throws Exception {
        File talk = saveRecording("talk", 2_000_000L, true, ANN_NUMBER, "7", "note");
        File other = saveRecording("other", 1_000_000L, true, "5550008", "8", "");
        open();

        // Renaming onto an existing name first asks to overwrite; "talk" stays on disk until OK.
        // After OK, exactly one row named "other" remains, and it carries talk's time (2_000_000)
        // and comment.
        AlertDialog dialog = more(0, 1);
        ((EditText) shadowOf(dialog).getView()).setText("other");
        clickOk(dialog);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("other already exists. Overwrite it?", ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        assertTrue(talk.exists());
        clickOk(question);
        assertFalse(talk.exists());
        assertTrue(other.exists());
        Cursor row = db.getDataByName("other");
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals(2_000_000L, row.getLong(row.getColumnIndex("call_time")));
        assertEquals("note", text(0, R.id.comment));
    }

    @Test
    public void moreDeleteRemovesTheFileAndTheRow() throws Exception {
        File file = saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        // Delete returns its confirm dialog; OK removes the file and the row, and the emptied list
        // shows the message again.
        clickOk(more(0, 2));

        assertFalse(file.exists());
        assertFalse(db.getDataByName("talk").moveToFirst());
        TextView message = (TextView) ((android.view.ViewGroup) main.findViewById(R.id.fragment_player)).getChildAt(0);
        assertEquals("No recordings yet", message.getText().toString());
    }

    @Test
    public void moreCommentUpdatesTheRowAndTheList() throws Exception {
        saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        AlertDialog dialog = more(0, 3);
        ((EditText) shadowOf(dialog).getView()).setText("Important");
        clickOk(dialog);

        Cursor row = db.getDataByName("talk");
        assertTrue(row.moveToFirst());
        assertEquals("Important", row.getString(row.getColumnIndex("comment")));
        assertEquals("Important", text(0, R.id.comment));
    }

    @Test
    public void moreShareSendsTheFile() throws Exception {
        File file = saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        more(0, 4);

        // Share starts a chooser; the real ACTION_SEND, carrying the file URI as its stream, is
        // inside EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void moreCallAndContactOpenTheRowsNumberAndContact() throws Exception {
        saveRecording("talk", 1_000_000L, true, ANN_NUMBER, "7", "note");
        open();

        more(0, 5);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + ANN_NUMBER, dial.getDataString());

        more(0, 6);
        Intent contact = nextStarted();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // Contact id "7" from the saved row becomes contacts/7 in the contacts content URI.
        assertEquals("content://com.android.contacts/contacts/7", contact.getDataString());
    }

    @Test
    public void moreCallAndContactWithoutThemSayUnavailable() throws Exception {
        // Number "Unavailable" with contact id "-1" stands for a call with no number and no
        // contact.
        saveRecording("talk", 1_000_000L, true, "Unavailable", "-1", "note");
        open();

        more(0, 5);
        assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so the next assertion reads only the second action's toast.
        ShadowToast.reset();
        more(0, 6);
        assertEquals("Unavailable", ShadowToast.getTextOfLatestToast());
        // Null means neither action started any activity.
        assertEquals(null, nextStarted());
    }

    /**
     * The three recordings dated 3M, 2M and 1M appear as one, two, three. A long click on row 0
     * starts action mode and a click on row 1 adds it, so the title counts "2". Delete takes both
     * rows out of the adapter at once and shows a "2 deleted" snackbar, while the files stay on
     * disk until that snackbar closes.
     */
    private PlayerFragment deleteFirstTwo() throws Exception {
        saveRecording("one", 3_000_000L, true, ANN_NUMBER, "7", "");
        saveRecording("two", 2_000_000L, true, ANN_NUMBER, "7", "");
        saveRecording("three", 1_000_000L, true, ANN_NUMBER, "7", "");
        open();
        PlayerFragment fragment = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        list().getChildAt(0).performLongClick();
        list().getChildAt(1).performClick();
        idle();
        assertEquals("2", fragment.getActionMode().getTitle().toString());
        int selected = main.getResources().getColor(R.color.selected_row);
        assertEquals(selected, ((ColorDrawable) list().getChildAt(1).getBackground()).getColor());
        fragment.getActionMode().getMenu().performIdentifierAction(R.id.action_delete_multiple, 0);
        idle();

        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("2 deleted", ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        return fragment;
    }

    @Test
    public void deletedSelectionComesBackWithUndo() throws Exception {
        deleteFirstTwo();

        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Five seconds of idling lets the undo's restore work finish before the counts are read.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(3, list().getAdapter().getItemCount());
        // Undo brings back all three files on disk as well as the rows.
        assertEquals(3, AudioRecorder.getFilesFromDirectory().length);
    }

    @Test
    public void snackbarThatGoesAwayDeletesTheFiles() throws Exception {
        // Runs AsyncTask work inline, so the deletion that follows the snackbar's dismissal
        // completes inside the looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        deleteFirstTwo();

        // Five seconds lets the snackbar time out, and its dismissal deletes the two selected
        // files.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        File[] left = AudioRecorder.getFilesFromDirectory();
        assertEquals(1, left.length);
        assertEquals("three.3gp", left[0].getName());
    }
}
