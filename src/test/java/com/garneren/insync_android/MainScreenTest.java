/*
 * Drives the main screen through whole user journeys under Robolectric. Each test signs a fresh
 * account in with Host.signIn and may change the server's data through DocsStandIn.request. It
 * then taps rows, buttons, menu items or touch gestures, and waits with Host.idleUntil until the
 * list titles, overlays or started intents match. The private helpers turn titles into list
 * positions and clicks (open, up, label), fake a pull-down gesture, build Atom entries to post,
 * and find the auto-update thread by its stack (wakePoll). Every test uses its own account name,
 * and endScreens after each test destroys the screens Host built.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.garneren.insync_android.SignInTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, from the launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs after every test, even a failed one, so the activities Host built are destroyed and
     * their background threads do not outlive the test.
     */
    @After
    public void endScreens() {
        Host.endScreens();
    }
    /**
     * Base feed of the user's documents: posting an Atom entry here adds it at the root, and
     * appending "/" plus a resource id addresses one entry.
     */
    private static final String DOCS = "https://docs.google.com/feeds/default/private/full";
    /**
     * Titles the Projects folder lists once loaded, in list order; the tests compare with equals,
     * so order matters.
     */
    private static final List<String> PROJECTS = Arrays.asList("Photos", "Roadmap", "todo.txt");

    @Test
    public void signingIntoAnotherAccountListsBothAndSignsTheNewOneIn() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main1@example.com");
        // Gives the app's AccountManager a com.google authenticator before the dialog's "sign into
        // another account" row is used.
        shadowOf(main.getApp().accountManager.manager).addAuthenticator("com.google");

        main.findViewById(R.id.profile_pic).performClick();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With one account on the device, the dialog has two rows: that account and, at index 1,
        // the row for signing into another.
        assertEquals(2, rows.getCount());
        rows.performItemClick(null, 1, 1); // "sign into another account"
        // the host's account screen: the user signs in as main2, and the device then has both accounts
        Host.addGoogleAccount("main2@example.com", DocsStandIn.token("main2@example.com"));
        // The dialog refreshes as the device's accounts change; three rows means both accounts
        // plus the sign-in row.
        Host.idleUntil("the accounts dialog with both", () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 3);

        Host.pickAccount("main2@example.com");
        // Waits for both the account database marking main2 initialized and a root title, so the
        // list is main2's synced root rather than an empty or loading list.
        Host.idleUntil("main2's root", () -> main.getApp().accountsDb.accountIsInitialized("main2@example.com")
                && titles(main).contains("Manual.pdf"));
        assertEquals("main2@example.com", main.getCurrentAccount().name);
        assertEquals(10, titles(main).size());
    }

    @Test
    public void theAccountAndTheOpenFolderComeBackAfterARestart() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main3@example.com");
        open(main, "Projects");
        Host.idleUntil("Projects", () -> titles(main).equals(PROJECTS));
        open(main, "Photos");
        Host.idleUntil("Photos", () -> titles(main).equals(Arrays.asList("caption.txt")));

        // Tears the screen down through Instrumentation as the system would. The screen is then
        // marked destroyed, so endScreens skips it later.
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnDestroy(main);
        main.getApp().currentAccount = null; // a new process starts without the app's memory
        // The launcher is built directly rather than through Host.build, so endScreens does not
        // track it; it hands over to a new main screen as on a cold start.
        InsyncAndroidActivity again = Host.startNext(Robolectric.buildActivity(PasscodeLockActivity.class).setup().get(),
                InsyncAndroidActivity.class);
        // The new screen reopens Photos by itself, which shows the last open folder was stored
        // outside the Application object cleared above.
        Host.idleUntil("Photos again", () -> titles(again).equals(Arrays.asList("caption.txt")));
        assertEquals("main3@example.com", again.getCurrentAccount().name);
        assertEquals("Photos", folderTitle(again));

        // One step up reaches Projects, so the whole folder path came back after the restart, not
        // only the current folder.
        up(again);
        assertEquals(PROJECTS, titles(again));
        assertEquals("Projects", folderTitle(again));
    }

    @Test
    public void browsingOpensFoldersPageByPageAndComesBackUp() throws Exception {
        String email = "main4@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        open(main, "Projects");
        // Right after the tap, row 0 is the up row, row 1 the loading placeholder, and the loading
        // overlay is visible. This holds until the fetch's callback replaces them, which is why
        // the next line waits.
        assertSame(DocumentListEntry.SCOURGE_LOADING_FILE, main.getListView().getItemAtPosition(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_overlay).getVisibility());
        Host.idleUntil("Projects", () -> titles(main).equals(PROJECTS));
        assertEquals("Projects", folderTitle(main));
        assertEquals("Up one folder", label(main, 0));
        assertTrue(((TextView) main.getListView().getChildAt(0).findViewById(R.id.label)).getWidth() > 0); // beside the gone action button

        open(main, "Photos");
        Host.idleUntil("Photos", () -> titles(main).equals(Arrays.asList("caption.txt")));
        up(main); // from the cache, at once
        assertEquals(PROJECTS, titles(main));
        // Back inside a folder goes up one level. From Projects that is the root, where the
        // directory title hides and the logo shows again.
        main.onBackPressed();
        assertEquals(10, titles(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.directory_title).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.insync_logo).getVisibility());

        // Archive gets more than one page (25 rows) of documents and an empty folder
        String archive = DOCS + "/" + ScreenSteps.mainRow(main, "Archive").resourceId + "/contents";
        // Posting to Archive's contents feed adds entries inside that folder. With Empty plus 25
        // documents Archive holds 26 entries, one more than a page, so the last one only arrives
        // with the second page.
        DocsStandIn.request(email, "POST", archive, "application/atom+xml", atom("folder", "Empty"));
        for (int i = 1; i <= 25; i++)
            DocsStandIn.request(email, "POST", archive, "application/atom+xml", atom("document", String.format("Doc %02d", i)));
        open(main, "Archive");
        // Waiting for 26 titles proves the second page was fetched and appended, not just the
        // first.
        Host.idleUntil("both pages of Archive", () -> titles(main).size() == 26);
        // The folder Empty is listed before all the documents.
        assertEquals("Empty", titles(main).get(0));
        assertEquals(View.GONE, main.findViewById(R.id.emptyfolder_overlay).getVisibility());
        open(main, "Empty");
        // An empty folder lists only the up row, and then the empty-folder overlay appears instead
        // of staying gone as it did for Archive.
        Host.idleUntil("Empty", () -> main.getListView().getCount() == 1 && main.getListView().getItemAtPosition(0) == DocumentListEntry.SCOURGE_UP_ONE_FOLDER);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyfolder_overlay).getVisibility());

        // The files tab button jumps straight to the root from any depth.
        main.findViewById(R.id.files_button).performClick();
        assertEquals(10, titles(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.directory_title).getVisibility());
        main.onBackPressed(); // at the root, Back asks first
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void openingAFileDownloadsItForTheViewerAndADocumentOpensInTheBrowser() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main5@example.com");
        // the device has a text viewer, and nothing for PDF
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // Registers a viewer that answers ACTION_VIEW for text/plain only, so readme.txt has an
        // app to open it and Manual.pdf has none.
        packages.addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        packages.addIntentFilterForActivity(viewer, text);

        open(main, "readme.txt");
        // The viewer is only started after the download ends, so the test waits for a started
        // intent to appear.
        Host.idleUntil("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The intent's data is a path inside the app's download cache; its bytes must equal the
        // seed file the server serves for readme.txt.
        File cached = new File(view.getData().getPath());
        assertTrue(cached.getPath().startsWith(InsyncAndroidActivity.getDownloadCacheDirectory().getPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/docs-server/seed/readme.txt")), Files.readAllBytes(cached.toPath()));

        // Notes starts the browser straight away with no download, so no wait is needed before
        // reading the next started activity.
        open(main, "Notes");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ScreenSteps.mainRow(main, "Notes").getBrowserLink(), browser.getDataString());
        assertTrue(browser.getDataString().startsWith("https://docs.google.com/document/d/"));

        // With no app for PDF, the screen shows an alert with this message after the download, and
        // starts no activity.
        open(main, "Manual.pdf");
        Host.idleUntil("dialog 28", () -> "Cannot open file. Please install an app that can open this type of file."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pullingDownAndTheRefreshItemBringInTheStandInsChanges() throws Exception {
        String email = "main6@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        // Three changes made on the server behind the screen: a new document Agenda, a rename of
        // readme.txt through its edit link, and a delete of Diagram.
        DocsStandIn.request(email, "POST", DOCS, "application/atom+xml", atom("document", "Agenda"));
        DocsStandIn.request(email, "PUT", ScreenSteps.mainRow(main, "readme.txt").getEditLink(), "application/atom+xml", "<entry xmlns='http://www.w3.org/2005/Atom'><title>readme-2012.txt</title></entry>");
        DocsStandIn.request(email, "DELETE", DOCS + "/" + ScreenSteps.mainRow(main, "Diagram").resourceId, null, null);

        pullDown(main.getListView());
        // Expected root after the pull: the first three rows keep their place, the rest stay
        // alphabetical, with Agenda added, readme.txt renamed and Diagram gone, which leaves ten
        // titles.
        List<String> changed = Arrays.asList("Archive", "Projects", "Shared Designs", "Agenda", "Budget 2012", "Manual.pdf",
                "Notes", "Quarterly Review", "readme-2012.txt", "Team Plan");
        Host.idleUntil("the pulled changes", () -> titles(main).equals(changed));

        DocsStandIn.request(email, "POST", DOCS, "application/atom+xml", atom("document", "Minutes"));
        // The options menu is built by calling onCreateOptionsMenu on a RoboMenu directly; item 0
        // must be Refresh.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Refresh", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        // Minutes sorts between Manual.pdf (index 5) and Notes, so it lands at index 6 and the
        // list grows from 10 to 11.
        Host.idleUntil("Minutes", () -> titles(main).size() == 11 && titles(main).get(6).equals("Minutes"));
    }

    @Test
    public void autoUpdatePollsTheChangeFeedWhileOtherTasksRun() throws Exception {
        String email = "main7@example.com";
        // auto_refresh is stored before sign-in, so the poll is already running when the main
        // screen is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_refresh", true).commit();
        InsyncAndroidActivity main = Host.signIn(email); // the first sync ran while the poll waited
        // wakePoll(false) only looks. True here means the poll is asleep, so the first sync
        // finished while it waited; the same check after the download shows the file task was not
        // held up behind the poll either.
        assertTrue(wakePoll(false));
        open(main, "Projects");
        Host.idleUntil("Projects", () -> titles(main).equals(PROJECTS));
        open(main, "todo.txt"); // downloaded, then there is no viewer
        Host.idleUntil("the download", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Open file".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(wakePoll(false));

        // Back at the root, each idle round interrupts the poll's sleep so it reads the change
        // feed now rather than after its full wait; the loop ends once Agenda is listed.
        main.findViewById(R.id.files_button).performClick();
        DocsStandIn.request(email, "POST", DOCS, "application/atom+xml", atom("document", "Agenda"));
        Host.idleUntil("the poll", () -> {
            wakePoll(true);
            return titles(main).contains("Agenda");
        });
    }

    @Test
    public void thePollFollowsAutoUpdateFromSettingsAndEndsWithTheApp() throws Exception {
        String email = "main12@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        // Without auto_refresh no thread sleeps in the poll.
        assertFalse(wakePoll(false));
        toggleAutoUpdate(main); // on
        Host.idleUntil("the poll", () -> wakePoll(false));
        DocsStandIn.request(email, "POST", DOCS, "application/atom+xml", atom("document", "Agenda"));
        Host.idleUntil("the poll", () -> {
            wakePoll(true);
            return titles(main).contains("Agenda");
        });

        toggleAutoUpdate(main); // off
        // Turning auto-update off clears background_polling at once, but the thread only leaves
        // its sleep later, so the next line waits for that.
        assertNull(main.background_polling);
        Host.idleUntil("the poll's end", () -> !wakePoll(false));

        // Auto-update is on again, then two Back presses at the root finish the screen; the poll
        // is expected to stop only once endScreens destroys the activity.
        toggleAutoUpdate(main); // on, then Back twice leaves the app
        Host.idleUntil("the poll", () -> wakePoll(false));
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Host.endScreens();
        Host.idleUntil("the poll's end", () -> !wakePoll(false));
    }

    @Test
    public void searchListsCachedMatchesAndTheServerAddsItsOwn() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main8@example.com");
        // Local search matches cached titles regardless of case: "ma" finds Manual.pdf. Roadmap
        // also contains "ma" but sits in the unopened Projects folder, so only the server search
        // brings it in.
        search(main, "ma");
        assertEquals("Search results for: ma", ((TextView) main.findViewById(R.id.search_results_label)).getText().toString());
        assertEquals(Arrays.asList("Manual.pdf"), titles(main));

        main.findViewById(R.id.btn_search_server).performClick();
        Host.idleUntil("the server's matches", () -> titles(main).equals(Arrays.asList("Manual.pdf", "Roadmap")));
    }

    @Test
    public void serverSearchAfterALocalMissInsideAFolderAddsTheMatches() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main9@example.com");
        // Archive is empty for this account, so only the up row shows.
        open(main, "Archive");
        Host.idleUntil("Archive", () -> main.getListView().getCount() == 1 && main.getListView().getItemAtPosition(0) == DocumentListEntry.SCOURGE_UP_ONE_FOLDER);
        search(main, "Road"); // nothing cached matches: the folder's rows stay
        assertEquals("Search results for: Road", ((TextView) main.findViewById(R.id.search_results_label)).getText().toString());
        assertEquals(1, main.getListView().getCount());

        main.findViewById(R.id.btn_search_server).performClick();
        Host.idleUntil("Roadmap", () -> titles(main).equals(Arrays.asList("Roadmap")));
    }

    @Test
    public void theAccountsPictureShowsOnProfilePic() throws Exception {
        String email = "main10@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        // Waits until the app holds this account's icon in memory and the profile view shows that
        // same drawable object.
        Host.idleUntil("the picture", () -> main.getApp().getUserProfileIcon(email) != null
                && ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable() == main.getApp().getUserProfileIcon(email));

        // Pulls the picture URL out of the userinfo JSON the server returns. The bytes fetched
        // from it must match the PNG the app saved under external storage for this account.
        Matcher picture = Pattern.compile("\"picture\":\\s*\"([^\"]+)\"")
                .matcher(DocsStandIn.request(email, "GET", "https://www.googleapis.com/oauth2/v1/userinfo?alt=json", null, null));
        assertTrue(picture.find());
        byte[] served = new URL(picture.group(1)).openStream().readAllBytes();
        File saved = new File(Environment.getExternalStoragePublicDirectory(""), "Insync/profile_icons/" + email + ".png");
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable();
        assertEquals(96, shown.getBitmap().getWidth());
    }

    @Test
    public void tabsOpenWithTheAccountAndWhatTheyHandBackIsActedOn() throws Exception {
        InsyncAndroidActivity main = Host.signIn("main11@example.com");
        Account account = main.getCurrentAccount();
        // Every tab is started with the current account as its "account" extra.
        main.findViewById(R.id.offline_button).performClick();
        OfflineActivity offline = Host.startNext(main, OfflineActivity.class);
        assertEquals(account, offline.getIntent().getParcelableExtra("account"));

        offline.findViewById(R.id.upload_button).performClick(); // Offline asks for the Upload tab
        // handBack passes the Offline screen's result to main, and then main starts the tab that
        // Offline asked for.
        ScreenSteps.handBack(main, offline);
        UploadActivity upload = Host.startNext(main, UploadActivity.class);
        assertEquals(account, upload.getIntent().getParcelableExtra("account"));
        upload.findViewById(R.id.offline_button).performClick(); // Upload asks for the Offline tab
        ScreenSteps.handBack(main, upload);
        Host.startNext(main, OfflineActivity.class);

        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Host.startNext(main, SettingsActivity.class);
        assertEquals(account, settings.getIntent().getParcelableExtra("account"));
    }

    /** Taps "Enable auto-update" in Settings and goes Back; the system pauses the main screen meanwhile. */
    private static void toggleAutoUpdate(InsyncAndroidActivity main) {
        SettingsActivity settings = SettingsTest.openSettings(main);
        // Pauses main while Settings is in front and resumes it after Settings goes Back, the
        // order the system uses. This lets main's resume see the new auto-update value.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        SettingsTest.tap(settings, SettingsTest.AUTO_UPDATE);
        settings.onBackPressed();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
    }

    private static void open(InsyncAndroidActivity main, String title) {
        // Clicks by position through the list's item-click path, as a tap on that row does.
        int i = ScreenSteps.mainPosition(main, title);
        main.getListView().performItemClick(null, i, i);
    }

    private static void rowAction(InsyncAndroidActivity main, String title) {
        ListView list = main.getListView();
        list.getAdapter().getView(ScreenSteps.mainPosition(main, title), null, list).findViewById(R.id.action_button).performClick();
    }

    private static void up(InsyncAndroidActivity main) {
        // Fails here if row 0 is not the up row, rather than silently opening whatever row is
        // first.
        assertSame(DocumentListEntry.SCOURGE_UP_ONE_FOLDER, main.getListView().getItemAtPosition(0));
        main.getListView().performItemClick(null, 0, 0);
    }

    private static String label(InsyncAndroidActivity main, int row) {
        ListView list = main.getListView();
        // A fresh row view is built from the adapter, so the label can be read even for a row that
        // is not laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.label)).getText().toString();
    }

    private static String folderTitle(InsyncAndroidActivity main) {
        return ((TextView) main.findViewById(R.id.directory_title)).getText().toString();
    }

    private static void search(InsyncAndroidActivity main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
    }

    /** A finger pulls the list down from its top by well over 60dp. */
    private static void pullDown(ListView list) {
        // Converts 120 dp to pixels. The move stops half way so the list sees a drag in progress
        // before the release at the full distance.
        float distance = 120 * list.getResources().getDisplayMetrics().density;
        long start = SystemClock.uptimeMillis();
        // The touch starts at y = 5, at the very top of the list, where the pull-down begins.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_MOVE, 50, 5 + distance / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, 50, 5 + distance, 0));
    }

    /** Whether the auto-update poll is sleeping out its ten minutes; interrupt cuts that wait short. */
    private static boolean wakePoll(boolean interrupt) {
        // Scans every live thread's stack for UpdateChangefeedAsyncTask.doSleep. The TIMED_WAITING
        // check skips a thread that is only entering or leaving the sleep, so an interrupt lands
        // on an actual wait.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("UpdateChangefeedAsyncTask") && frame.getMethodName().equals("doSleep")
                        && thread.getKey().getState() == Thread.State.TIMED_WAITING) {
                    if (interrupt)
                        thread.getKey().interrupt();
                    return true;
                }
            }
        }
        return false;
    }

    private static String atom(String kind, String title) {
        // Builds a minimal Atom entry with a kind category, "folder" or "document" in these tests.
        // The title goes in as given, so it must contain no XML special characters.
        return "<entry xmlns='http://www.w3.org/2005/Atom'><category scheme='http://schemas.google.com/g/2005#kind'"
                + " term='http://schemas.google.com/docs/2007#" + kind + "'/><title>" + title + "</title></entry>";
    }
}
