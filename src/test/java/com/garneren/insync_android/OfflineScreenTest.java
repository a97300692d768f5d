/*
 * Tests the Offline screen, which lists the copies saved from the main screen. Each test signs in,
 * saves main-screen rows with saveToOffline, which waits for the documents database to count the
 * saved files, and opens Offline through main's tab button. Rows are read and found by the label
 * text the adapter draws, so helpers turn a label into an index before clicking or reading the
 * row's item. Leaving Offline is checked by handing its result back to main and seeing which
 * activity main starts next.
 */
package com.garneren.insync_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.garneren.insync_android.ScreenSteps.DOCS;
import static com.garneren.insync_android.ScreenSteps.handBack;
import static com.garneren.insync_android.ScreenSteps.mainRow;
import static com.garneren.insync_android.ScreenSteps.menu;
import static com.garneren.insync_android.ScreenSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineScreenTest {
    @After
    public void endScreens() {
        Host.endScreens();
    }

    @Test
    public void browsesOpensAndRemovesTheSavedCopies() throws Exception {
        InsyncAndroidActivity main = Host.signIn("offline1@example.com");
        saveToOffline(main, "readme.txt", 1);
        saveToOffline(main, "Projects", 4);
        OfflineActivity offline = openOffline(main);
        assertEquals(Arrays.asList("Projects", "readme.txt"), rows(offline));
        assertTrue(((TextView) offline.findViewById(R.id.directory_title)).getText().toString().equals("Offline") && offline.findViewById(R.id.directory_title).isShown());

        click(offline, "Projects");
        assertEquals(Arrays.asList("Up one folder", "Photos", "todo.txt", "Roadmap"), rows(offline));
        // The list reuses a file's row for the up row, which then shows no delete button.
        ListView list = offline.getListView();
        View up = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.GONE, up.findViewById(R.id.cancel_download_button).getVisibility());
        click(offline, "todo.txt");
        // With no viewer installed, tapping a file shows the "Open file" dialog. Once installApp
        // registers a VIEW handler for file data, the same tap starts an activity on the saved
        // copy.
        assertEquals("Open file", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ScreenSteps.installApp(Intent.ACTION_VIEW, "file");
        click(offline, "todo.txt");
        Intent view = shadowOf(offline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("todo: write tests\n", ScreenSteps.read(new File(view.getData().getPath())));

        click(offline, "Up one folder");
        assertEquals(Arrays.asList("Projects", "readme.txt"), rows(offline));
        // The File is taken before removal, so its deletion can be checked after the row is gone.
        File readme = fileOf(offline, "readme.txt");
        // The first delete prompt is cancelled and must keep the row; the second is confirmed, and
        // only then do the row and its file go.
        row(offline, "readme.txt").findViewById(R.id.cancel_download_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        row(offline, "readme.txt").findViewById(R.id.cancel_download_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.idleUntil("the removal", () -> rows(offline).equals(Arrays.asList("Projects")));
        assertFalse(readme.exists());
    }

    @Test
    public void searchesTheSavedCopiesAndBackLeavesTheSearchThenTheScreen() throws Exception {
        InsyncAndroidActivity main = Host.signIn("offline2@example.com");
        saveToOffline(main, "readme.txt", 1);
        saveToOffline(main, "Projects", 4);
        OfflineActivity offline = openOffline(main);

        offline.findViewById(R.id.search_button_icon).performClick();
        EditText query = (EditText) offline.findViewById(R.id.search_text);
        // After settle, a one-letter query lists no rows, although readme.txt contains a t.
        query.setText("t");
        Host.settle();
        assertEquals(Arrays.asList(), rows(offline));
        query.setText("to");
        Host.idleUntil("the results", () -> new HashSet<String>(rows(offline)).equals(new HashSet<String>(Arrays.asList("Photos", "todo.txt"))));
        // Back first leaves the search and restores the top-level rows.
        offline.onBackPressed();
        assertEquals(Arrays.asList("Projects", "readme.txt"), rows(offline));

        offline.findViewById(R.id.search_button_icon).performClick();
        ((EditText) offline.findViewById(R.id.search_text)).setText("Pho");
        Host.idleUntil("the folder hit", () -> rows(offline).equals(Arrays.asList("Photos")));
        // A folder opened from the results shows its contents; Back then returns to the top level,
        // not to the results.
        click(offline, "Photos");
        assertEquals(Arrays.asList("Up one folder", "caption.txt"), rows(offline));
        offline.onBackPressed();
        assertEquals(Arrays.asList("Projects", "readme.txt"), rows(offline));
        // Only a second Back at the top level finishes the screen.
        assertFalse(offline.isFinishing());
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void moreMenuSortsFiltersAndOpensSettings() throws Exception {
        InsyncAndroidActivity main = Host.signIn("offline3@example.com");
        // The counts add up: 1, 2, 3, then Projects brings three more files, giving 6.
        saveToOffline(main, "Budget 2012", 1);
        saveToOffline(main, "Quarterly Review", 2);
        saveToOffline(main, "readme.txt", 3);
        saveToOffline(main, "Projects", 6);
        OfflineActivity offline = openOffline(main);
        // The default order is the reverse of the save order, the same as the Modified sort
        // restores below.
        assertEquals(Arrays.asList("Projects", "readme.txt", "Quarterly Review", "Budget 2012"), rows(offline));

        // Sorting by name keeps the folder first, then the files alphabetically.
        menu(offline, "Name");
        assertEquals(Arrays.asList("Projects", "Budget 2012", "Quarterly Review", "readme.txt"), rows(offline));
        menu(offline, "Presentations");
        assertEquals(Arrays.asList("Quarterly Review"), rows(offline));
        menu(offline, "Spreadsheets");
        assertEquals(Arrays.asList("Budget 2012"), rows(offline));
        menu(offline, "Folders");
        assertEquals(Arrays.asList("Projects"), rows(offline));
        // All clears the Folders filter before Modified, so all four rows come back.
        menu(offline, "All");
        menu(offline, "Modified");
        assertEquals(Arrays.asList("Projects", "readme.txt", "Quarterly Review", "Budget 2012"), rows(offline));

        menu(offline, "Settings");
        // Offline does not start Settings itself: main starts it after the hand-back.
        handBack(main, offline);
        Host.startNext(main, SettingsActivity.class);
    }

    @Test
    public void tabsSwipesAndAccountSwitchGoBackToTheMainScreen() throws Exception {
        InsyncAndroidActivity main = Host.signIn("offline4@example.com");
        OfflineActivity offline = openOffline(main);
        offline.findViewById(R.id.upload_button).performClick();
        handBack(main, offline);
        Host.startNext(main, UploadActivity.class);

        offline = openOffline(main);
        offline.findViewById(R.id.files_button).performClick();
        handBack(main, offline);
        // The files tab only closes Offline, so main starts nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        offline = openOffline(main);
        // Search is opened and closed first, then a swipe from x 400 to 100 asks for the Upload
        // tab, which main starts after the hand-back.
        offline.findViewById(R.id.search_button_icon).performClick();
        offline.onBackPressed();
        swipe(offline, 400, 100);
        handBack(main, offline);
        Host.startNext(main, UploadActivity.class);
        offline = openOffline(main);
        // A swipe the other way finishes Offline without the upload-tab extra.
        swipe(offline, 100, 400);
        assertTrue(offline.isFinishing());
        assertFalse(shadowOf(offline).getResultIntent().hasExtra("com.garneren.insync_android.SPAWN_UPLOAD_TAB"));

        // Keeps Manual.pdf's resource id, so the switch is shown by the same title coming back
        // with another id from the other account's root.
        String before = mainRow(main, "Manual.pdf").resourceId;
        Host.addGoogleAccount("offline12@example.com", DocsStandIn.token("offline12@example.com"));
        offline = openOffline(main);
        offline.findViewById(R.id.profile_pic).performClick();
        Host.pickAccount("offline12@example.com");
        handBack(main, offline);
        Host.idleUntil("the other account's root", () -> mainRow(main, "Manual.pdf") != null
                && !mainRow(main, "Manual.pdf").resourceId.equals(before));
        assertEquals("offline12@example.com", main.getApp().currentAccount.name);
    }

    @Test
    public void pullToRefreshFetchesCopiesChangedOrRenamedElsewhere() throws Exception {
        String email = "offline5@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        saveToOffline(main, "readme.txt", 1);
        saveToOffline(main, "Manual.pdf", 2);
        OfflineActivity offline = openOffline(main);
        File readme = fileOf(offline, "readme.txt");
        File manual = fileOf(offline, "Manual.pdf");
        byte[] pdf = Files.readAllBytes(manual.toPath());

        // A pull with nothing changed on the server leaves the saved PDF at its original size.
        pull(offline);
        Host.settle();
        assertEquals(pdf.length, manual.length());
        // Changes readme's content and renames Manual.pdf to Handbook.pdf on the server, so the
        // next pull has both kinds of change to fetch.
        DocsStandIn.request(email, "PUT", DOCS + "/download/file/" + entry(offline, "readme.txt").resourceId.substring(5), "text/plain", "Changed elsewhere.");
        DocsStandIn.request(email, "PUT", DOCS + "/default/private/full/" + entry(offline, "Manual.pdf").resourceId, "application/atom+xml",
                "<entry xmlns='http://www.w3.org/2005/Atom'><title>Handbook.pdf</title></entry>");
        pull(offline);
        // After the pull, the renamed copy sorts first and readme's same File on disk holds the
        // new text.
        Host.idleUntil("the new copies", () -> rows(offline).equals(Arrays.asList("Handbook.pdf", "readme.txt"))
                && "Changed elsewhere.".equals(ScreenSteps.read(readme)));
        // The renamed copy keeps the bytes it had before the rename.
        assertTrue(Arrays.equals(pdf, Files.readAllBytes(fileOf(offline, "Handbook.pdf").toPath())));
    }

    /** Saves a main-screen row to offline (row action button, "Save to Offline") and waits for the copies. */
    private static void saveToOffline(InsyncAndroidActivity main, String title, int copies) {
        ListView list = main.getListView();
        // Finds the row by identity with the entry mainRow returns. The title must be on the main
        // list, since the scan stops only on a match.
        int pos = 0;
        while (list.getItemAtPosition(pos) != mainRow(main, title))
            pos++;
        list.getAdapter().getView(pos, null, list).findViewById(R.id.action_button).performClick();
        // The row's action button opens a dialog of choices; the one whose text is "Save to
        // Offline" is clicked.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Save to Offline".equals(choices.getItemAtPosition(i)))
                choices.performItemClick(null, i, i);
        }
        // Waits on the database count, not the screen, since the saved files are what each call
        // adds.
        Host.idleUntil("the offline copies", () -> offlineCopies(main) == copies);
    }

    private static int offlineCopies(InsyncAndroidActivity main) {
        // Counts the current account's downloaded entries that are not folders and are marked
        // offline-updated. For example, saving readme.txt then Projects gives 1 and then 4.
        int n = 0;
        Cursor c = main.getApp().documentsDb.getAllDownloadedDocumentsOfAccount(main.getApp().currentAccount);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            DocumentListEntry entry = main.getApp().documentsDb.createEntryFromCursor(c);
            if (!entry.isFolder() && entry.isOfflineUpdated())
                n++;
        }
        return n;
    }

    private static OfflineActivity openOffline(InsyncAndroidActivity main) {
        main.findViewById(R.id.offline_button).performClick();
        return Host.startNext(main, OfflineActivity.class);
    }

    /** The labels of the Offline screen's rows, as shown. */
    private static List<String> rows(OfflineActivity offline) {
        List<String> ret = new ArrayList<String>();
        ListView list = offline.getListView();
        for (int i = 0; i < list.getCount(); i++)
            ret.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
        return ret;
    }

    private static View row(OfflineActivity offline, String label) {
        ListView list = offline.getListView();
        // indexOf returns -1 for a missing label, so callers must pass a label that is listed.
        return list.getAdapter().getView(rows(offline).indexOf(label), null, list);
    }

    private static File fileOf(OfflineActivity offline, String label) {
        // Each list item is a FileDocumentListEntryPair: first is the saved File, second the
        // document entry that entry() reads.
        return ((OfflineActivity.FileDocumentListEntryPair) offline.getListView().getItemAtPosition(rows(offline).indexOf(label))).first;
    }

    private static void click(OfflineActivity offline, String label) {
        int pos = rows(offline).indexOf(label);
        assertTrue(label + " is not listed", pos >= 0);
        offline.getListView().performItemClick(null, pos, pos);
    }

    /** A horizontal fling across the screen. */
    private static void swipe(Activity screen, float fromX, float toX) {
        // Three events at y = 300, 10 ms apart, so the move crosses the screen quickly enough to
        // count as a fling.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** Pulls the list down from its top. */
    private static void pull(OfflineActivity offline) {
        ListView list = offline.getListView();
        long t = SystemClock.uptimeMillis();
        // From a touch at the list's top, the finger moves 40 dp and releases at 80 dp.
        float dp = offline.getResources().getDisplayMetrics().density;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 5 + 40 * dp, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 5 + 80 * dp, 0));
    }

    private static DocumentListEntry entry(OfflineActivity offline, String label) {
        return ((OfflineActivity.FileDocumentListEntryPair) offline.getListView().getItemAtPosition(rows(offline).indexOf(label))).second;
    }
}
