/*
 * Robolectric tests of the recent and contacts tabs, call recording, the recordings browser and
 * player, and CallLogStore and CallLogAdapter on their own. Call-log tests seed a CallLogStore
 * before MainActivity starts, so its tab reads those rows. The contacts test registers the
 * in-memory Contacts provider under the contacts authority. Recording tests drive CallRecorder
 * frame by frame and read the saved WAV back. Work that finishes later is awaited with
 * AppHarness.waitFor and idle, and dialogs, popups, toasts and started activities are read through
 * Robolectric shadows.
 */
package com.ci.connectdialer;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.ci.connectdialer.core.b.CallLogEntry;
import com.ci.connectdialer.core.b.CallLogStore;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallRecorder;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.ui.AudioPlayerActivity;
import com.ci.connectdialer.ui.CallLogAdapter;
import com.ci.connectdialer.ui.CallRecordsActivity;
import com.ci.connectdialer.ui.CallsFragment;
import com.ci.connectdialer.ui.FileManagerActivity;
import com.ci.connectdialer.ui.MainActivity;
import com.tajahmed.social.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recent tab, contacts tab, call recording, recordings browser, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndRecordsTest {
    /**
     * Milliseconds in a day, 86,400,000, used to date entries yesterday or five days back.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set on each test instance; JUnit makes a new instance for every test method.
     */
    final Context c = RuntimeEnvironment.getApplication();

    /** Contacts and their phone rows in SQLite, as Robolectric's contacts provider. */
    public static class Contacts extends ContentProvider {
        /**
         * One in-memory database per provider instance, made in onCreate; add and query both use
         * it, so add only works after setupContentProvider has run onCreate.
         */
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // contacts.lookup equals data.lookup, the only link between a contact and its phone
            // rows.
            db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data(lookup TEXT, mimetype TEXT, data1 TEXT)");
            return true;
        }

        void add(long id, String name, String... numbers) {
            // The lookup key is "L" plus the id, e.g. id 2 gives "L2" for the contact and for each
            // of its numbers; the photo is NULL and has_phone_number is always 1.
            db.execSQL("INSERT INTO contacts VALUES(?,?,?,NULL,1)", new Object[]{id, "L" + id, name});
            // One data row per number with the phone item type, so Bob with two numbers gets two
            // rows.
            for (String n : numbers)
                db.execSQL("INSERT INTO data VALUES(?,?,?)", new Object[]{"L" + id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, n});
        }

        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            String t = uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : "";
            // Projection, selection and sort go straight to SQLite, so the app's queries must use
            // these column names.
            return t.equals("contacts") || t.equals("data") ? db.query(t, p, sel, args, null, null, sort) : null;
        }

        /**
         * Writes are ignored: insert gives null, and delete and update report zero rows.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Dates and durations are milliseconds in these tests; a duration of 65000 is shown as "1 min
     * 5 sec".
     */
    static CallLogEntry entry(String name, String number, int type, long date, long duration) {
        CallLogEntry e = new CallLogEntry();
        e.setName(name);
        e.setNumber(number);
        e.setType(type);
        e.setDate(date);
        e.setDuration(duration);
        return e;
    }

    /**
     * Inserts in argument order and returns the store still open; the caller closes it, as the
     * recent-tab test does before MainActivity reads the log.
     */
    CallLogStore store(CallLogEntry... entries) {
        CallLogStore s = new CallLogStore(c).open();
        for (CallLogEntry e : entries) s.insert(e);
        return s;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Gives posted work a moment, then requires the keypad to be shown, since a dialing tap is
     * expected to switch to it with the number filled in.
     */
    static String dialed(MainActivity main) {
        AppHarness.idle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialerFragmentKeypad).getVisibility());
        return ((EditText) main.findViewById(R.id.EditTextPhoneNumber)).getText().toString();
    }

    @Test
    public void recentTabListsLogAndShortcutsAndTapDials() {
        long now = System.currentTimeMillis();
        // Ann's number twice and an unnamed number once, so Ann ranks first among shortcuts; the
        // missed call is a day old to get a "Yesterday" header.
        store(entry("Ann", "5550101", CallLog.Calls.OUTGOING_TYPE, now - 1000, 65000),
                entry("Ann", "5550101", CallLog.Calls.INCOMING_TYPE, now - 2000, 0),
                entry("", "5550199", CallLog.Calls.MISSED_TYPE, now - DAY, 0)).close();
        MainActivity main = AppHarness.startMain().get();
        // a shortcut tapped before the log has loaded does nothing
        new CallsFragment().onClick(main.findViewById(R.id.freq_1st));
        ListView log = (ListView) main.findViewById(R.id.logList);
        // The log fills later; three rows, one per entry, not one per number.
        assertTrue(AppHarness.waitFor(() -> log.getAdapter().getCount() == 3));
        assertTrue(AppHarness.waitFor(() -> text(main.findViewById(R.id.freq_1st), R.id.freq_person_tv).equals("Ann")));
        assertEquals("5550199", text(main.findViewById(R.id.freq_2nd), R.id.freq_person_tv));
        // Only two distinct numbers exist, so the fourth shortcut shows the placeholder "(None)".
        assertEquals("(None)", text(main.findViewById(R.id.freq_4th), R.id.freq_person_tv));
        // Row 2 is the missed call; rows run newest first, as dates are now-1000, now-2000 and
        // now-DAY.
        View missed = log.getAdapter().getView(2, null, log);
        assertEquals("Yesterday", text(missed, R.id.dateSectionHeader));
        log.performItemClick(missed, 2, 0);
        assertEquals("5550199", dialed(main));
    }

    @Test
    public void contactsTabSearchesAndDials() {
        // Registered under the platform contacts authority, so the app's ContentResolver queries
        // reach this SQLite provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add(1, "Alice Smith", "5550111");
        contacts.add(2, "Bob Jones", "5550122", "5550133");
        MainActivity main = AppHarness.startMain().get();
        // Tab index 1 is the contacts list.
        main.selectTab(1);
        AppHarness.idle(500);
        ListView list = (ListView) main.findViewById(R.id.contactList);
        // Two rows, one per contact, not one per phone number.
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 2));
        EditText search = (EditText) main.findViewById(R.id.find_contacts);
        // "Bo" matches only Bob Jones.
        search.setText("Bo");
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 1));
        // Bob has two numbers, so a tap asks which one in a list dialog titled with his name.
        list.performItemClick(null, 0, 0);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob Jones", shadowOf(choice).getTitle().toString());
        assertEquals(2, shadowOf(choice).getItems().length);
        // Item 1 is Bob's second number, 5550133, the items following insertion order.
        shadowOf(choice).clickOnItem(1);
        assertEquals("5550133", dialed(main));

        // Alice has a single number, so her tap dials it directly with no choice dialog; the
        // dialed text is awaited since dialing happens later.
        search.setText("Al");
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        assertTrue(AppHarness.waitFor(() -> dialed(main).equals("5550111")));
    }

    /** Records two 20 ms frames through CallRecorder as a call does, and returns the saved file. */
    File record(short[] near, short far) {
        // Recordings go under external storage, the app label, then today's yyyy-MM-dd folder; it
        // is emptied first so exactly one file can be awaited.
        File day = new File(Environment.getExternalStorageDirectory(), PhoneUtils.getAppLabel(c) + "/"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // listFiles is null for a missing folder, hence the empty array.
        for (File old : day.exists() ? day.listFiles() : new File[0]) old.delete();
        // A singleton shared by every test, so enabled and the static callEstablished are reset
        // before returning.
        CallRecorder r = CallRecorder.getInstance();
        r.setCallPrefix("Alice Wonderland", "5550111");
        r.setEnabled(true);
        // Set as a connected call would set it.
        CallManager.callEstablished = true;
        // 160 samples are 20 ms at 8000 Hz, the rate the WAV header reports.
        short[] farFrame = new short[160];
        java.util.Arrays.fill(farFrame, far);
        // Two far and two near frames mixed pairwise give 320 samples: 640 data bytes after the
        // 44-byte header, which is the size awaited.
        for (int f = 0; f < 2; f++) {
            r.queueIncomingAudio(c, farFrame);
            short[] frame = new short[160];
            // The near pattern repeats across the frame; a 4-sample pattern fills 160 samples 40
            // times.
            for (int i = 0; i < 160; i++) frame[i] = near[i % near.length];
            r.onOutgoingAudio(c, frame);
        }
        // The file is written later, so its presence and full size of 684 bytes are awaited.
        r.finishRecording(c);
        assertTrue(AppHarness.waitFor(() -> day.listFiles() != null && day.listFiles().length == 1
                && day.listFiles()[0].length() == 44 + 640));
        CallManager.callEstablished = false;
        r.setEnabled(false);
        return day.listFiles()[0];
    }

    @Test
    public void recordedCallIsMixedWavUnderTodaysFolderNamedFromContact() throws Exception {
        File wav = record(new short[]{2000, -1000, 500, -3500}, (short) 1000);
        // The name is expected as the contact name cut to eight characters, the number, then three
        // two-digit groups.
        assertTrue(wav.getName(), wav.getName().matches("Alice Wo_5550111_\\d\\d-\\d\\d-\\d\\d\\.wav"));
        // WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] a = b.array();
        // Layout checked: "RIFF" at 0, "WAVEfmt " at 8, the format block from 16, "data" at 36,
        // its size at 40 and samples from 44.
        assertEquals("RIFF", new String(a, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(a, 8, 8, "US-ASCII"));
        // Scaling by 32767/3000 gives 1500 to 16383.5, expected as 16384, and -2500 to -27305.8,
        // expected as -27306; byte 44+632 is sample 316, and 316 mod 4 is 0, so it is the first
        // pattern sample again, 3000, scaled to 32767.
        assertEquals("data", new String(a, 36, 4, "US-ASCII"));
        // 16-byte PCM format, mono, 8000 Hz, 16000 bytes/s, 2-byte frames of 16 bits, 640 data bytes
        assertEquals("16 1 1 8000 16000 2 16 640", b.getInt(16) + " " + b.getShort(20) + " " + b.getShort(22) + " "
                + b.getInt(24) + " " + b.getInt(28) + " " + b.getShort(32) + " " + b.getShort(34) + " " + b.getInt(40));
        // both sides summed (3000, 0, 1500, -2500), the loudest scaled to 32767
        assertEquals("32767 0 16384 -27306 32767", b.getShort(44) + " " + b.getShort(46) + " " + b.getShort(48)
                + " " + b.getShort(50) + " " + b.getShort(44 + 632));
    }

    @Test
    public void recordingWithNoStorageSaysSo() {
        CallRecorder r = CallRecorder.getInstance();
        r.setEnabled(true);
        CallManager.callEstablished = true;
        // The frame is taken while enabled with a call up; both are cleared before finishing, yet
        // finishRecording still tries to save it.
        r.onOutgoingAudio(c, new short[160]);
        CallManager.callEstablished = false;
        r.setEnabled(false);
        // Removing the empty storage root leaves nowhere to write; the assert fails the test if
        // the delete is refused.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        r.finishRecording(c);
        // Awaited since saving happens later; the expected toast text is exactly "File Error:
        // null".
        assertTrue(AppHarness.waitFor(() -> "File Error: null".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Makes an empty file whose modification time sets its place in the records list.
     */
    static File file(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        f.setLastModified(modified);
        return f;
    }

    /**
     * A chooser intent carries the real send intent in EXTRA_INTENT, and the shared file is that
     * intent's EXTRA_STREAM.
     */
    static Uri shared(Intent chooser) {
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Opens an item's popup, picks itemId and confirms the dialog that follows; throws
     * NullPointerException if no popup or dialog appears.
     */
    static void menuChoice(View options, int itemId) {
        options.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
    }

    @Test
    public void browserListsFoldersOpensRecordsAndDeletes() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), PhoneUtils.getAppLabel(c));
        File day = new File(root, "2026-01-02");
        File empty = new File(root, "2026-01-01");
        day.mkdirs();
        empty.mkdirs();
        // Times are milliseconds, so b_new, at 1100000000000, is newer than a_old.
        file(day, "a_old.wav", 1000000000000L);
        File newest = file(day, "b_new.wav", 1100000000000L);
        FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        ListView folders = (ListView) fm.findViewById(R.id.list);
        // The empty folder is listed too.
        assertEquals(2, folders.getAdapter().getCount());
        View row = folders.getAdapter().getView(0, null, folders);
        // 2026-01-02 comes first, before 2026-01-01.
        assertEquals("2026-01-02", text(row, R.id.fileName));
        // The count is the number of files in the folder.
        assertEquals("2", text(row, R.id.itemCount));
        View emptyRow = folders.getAdapter().getView(1, null, folders);
        assertEquals("0", text(emptyRow, R.id.itemCount));
        menuChoice(emptyRow.findViewById(R.id.item_options_fm), R.id.delCallRecordFolder);
        assertFalse(empty.exists());
        // The list drops the deleted folder in place, without restarting the activity.
        assertEquals(1, folders.getAdapter().getCount());

        // The old row view still stands for 2026-01-02, which is at position 0 both before and
        // after the delete.
        folders.performItemClick(row, 0, 0);
        Intent open = shadowOf(fm).getNextStartedActivity();
        assertEquals(CallRecordsActivity.class.getName(), open.getComponent().getClassName());
        CallRecordsActivity records = Robolectric.buildActivity(CallRecordsActivity.class, open).setup().get();
        ListView list = (ListView) records.findViewById(R.id.list);
        // Newest modification first, with the extension dropped from the shown name.
        assertEquals("b_new", text(list.getAdapter().getView(0, null, list), R.id.fileName));
        assertEquals("a_old", text(list.getAdapter().getView(1, null, list), R.id.fileName));
        list.performItemClick(null, 1, 0);
        Intent play = shadowOf(records).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The extra carries the full file name, extension included.
        assertEquals("a_old.wav", play.getStringExtra("fileName"));
        // the host's player is told of the file, as a device's would read it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(day, "a_old.wav").getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, play).setup().get();
        AppHarness.idle(100);
        assertTrue(player.isPlaying());
        // the sensor rebuilds the player between its preparation and the start that it posts;
        // the released one is not started, as a device's would throw
        MediaPlayer prepared = ReflectionHelpers.getField(player, "mediaPlayer");
        shadowOf(prepared).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Called directly to post a start for this player before the sensor event replaces it.
        player.onPrepared(prepared);
        player.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
                .setValues(new float[]{5}).build());
        AppHarness.idle(100);
        // both share buttons hand on the file itself
        Uri file = Uri.fromFile(new File(day, "a_old.wav"));
        player.findViewById(R.id.share_toolbar).performClick();
        assertEquals(file, shared(shadowOf(player).getNextStartedActivity()));
        // Row 1 is a_old, the same file the player shares.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_options_cr).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.shareCallRecordFile));
        assertEquals(file, shared(shadowOf(records).getNextStartedActivity()));
        // Row 0 is b_new, the newest, so that file is deleted.
        menuChoice(list.getAdapter().getView(0, null, list).findViewById(R.id.item_options_cr), R.id.delCallRecordFile);
        assertFalse(newest.exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void callLogStoreQueriesByTypeAndFrequency() {
        long t = 1000000;
        // Number "1" appears three times and "2" once; the last entry has an empty name and
        // number.
        CallLogStore s = store(entry("A", "1", CallLog.Calls.OUTGOING_TYPE, t + 1, 5000),
                entry("A", "1", CallLog.Calls.OUTGOING_TYPE, t + 2, 0),
                entry("B", "2", CallLog.Calls.MISSED_TYPE, t + 3, 0),
                entry("A", "1", CallLog.Calls.INCOMING_TYPE, t + 4, 9000),
                entry("", "", CallLog.Calls.MISSED_TYPE, t + 5, 0));
        Vector<CallLogEntry> recent = s.getRecentCalls();
        assertEquals(5, recent.size());
        // Newest first: t+5 down to t+1.
        assertEquals(t + 5, recent.get(0).getDate());
        assertEquals(t + 1, recent.get(4).getDate());
        // Only the outgoing call with a nonzero duration counts; the t+2 call with duration 0 is
        // left out.
        Vector<CallLogEntry> outgoing = s.getOutgoingCalls();
        assertEquals(1, outgoing.size());
        assertEquals(t + 1, outgoing.get(0).getDate());
        assertEquals(2, s.getMissedCalls().size());
        // Ranked by calls per number, "1" with three and "2" with one; the empty number is left
        // out, so slot 2 of the four is null.
        CallLogEntry[] frequent = s.getFrequentCalls(4);
        assertEquals("1", frequent[0].getNumber());
        assertEquals("2", frequent[1].getNumber());
        assertNull(frequent[2]);
        s.close();
        // a store made without a context opens to nothing and closes
        new CallLogStore(null).open().close();
    }

    @Test
    public void trimHistoryKeepsNewest500AndRecentShows50() {
        CallLogStore s = new CallLogStore(c).open();
        // Dates 0 to 504 and numbers "0" to "504", all distinct, so each row is its own number.
        for (int i = 0; i < 505; i++) s.insert(entry("", "" + i, CallLog.Calls.OUTGOING_TYPE, i, 0));
        s.trimHistory();
        Vector<CallLogEntry> recent = s.getRecentCalls();
        // The recent list is capped at 50 rows, newest first.
        assertEquals(50, recent.size());
        assertEquals(504, recent.get(0).getDate());
        // one row per number: 500 rows are left, none of the five oldest
        CallLogEntry[] left = s.getFrequentCalls(600);
        // A 600-slot request leaves slot 500 null, so exactly 500 rows remain.
        assertNull(left[500]);
        for (int i = 0; i < 500; i++) assertTrue(Integer.parseInt(left[i].getNumber()) >= 5);
        s.close();
    }

    @Test
    public void callLogAdapterHeadsEachDayAndFormatsDurations() {
        long now = System.currentTimeMillis();
        Vector<CallLogEntry> calls = new Vector<>();
        // 3725000 ms is 3725 s: 1 hr, 2 min and 5 sec.
        calls.add(entry("Ann", "1", CallLog.Calls.OUTGOING_TYPE, now, 3725000));
        calls.add(entry("", "2", CallLog.Calls.INCOMING_TYPE, now - 1, 45000));
        calls.add(entry("Bo", "3", CallLog.Calls.MISSED_TYPE, now - DAY, 65000));
        calls.add(entry("Bo", "3", CallLog.Calls.MISSED_TYPE, now - 5 * DAY, 0));
        CallLogAdapter adapter = new CallLogAdapter(c, null);
        adapter.setCalls(calls);
        ListView parent = new ListView(c);
        View[] rows = new View[4];
        // Each row is inflated fresh, with no recycled view.
        for (int i = 0; i < 4; i++) rows[i] = adapter.getView(i, null, parent);
        assertEquals("Today", text(rows[0], R.id.dateSectionHeader));
        // Row 1 falls on the same day as row 0, so its header is hidden.
        assertEquals(View.GONE, rows[1].findViewById(R.id.dateSectionHeader).getVisibility());
        assertEquals("Yesterday", text(rows[2], R.id.dateSectionHeader));
        // Older than yesterday, the header is the date as "EEE, MMM dd".
        assertEquals(new SimpleDateFormat("EEE, MMM dd").format(new Date(now - 5 * DAY)), text(rows[3], R.id.dateSectionHeader));
        assertEquals("1 hr 2 min 5 sec", text(rows[0], R.id.duration));
        assertEquals("45 sec", text(rows[1], R.id.duration));
        assertEquals("1 min 5 sec", text(rows[2], R.id.duration));
        // A zero duration still shows "0 sec", not an empty field.
        assertEquals("0 sec", text(rows[3], R.id.duration));
    }
}
