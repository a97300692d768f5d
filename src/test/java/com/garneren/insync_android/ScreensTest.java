/*
 * Robolectric tests that each screen opens and fills its views: one follows the launcher to the
 * main screen, and the other builds every remaining screen directly and checks one view or adapter
 * it fills on creation. The second test depends on its order of steps. It builds the main screen
 * first, then sets the shared current account and current document that later screens use, and
 * only then builds them.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belteria.android.photopickerplus.PhotoPickerActivity;
import com.garneren.insync_android.docs.DocumentListEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so Host.endScreens always
     * gets the screens the test left open.
     */
    @After
    public void endScreens() {
        Host.endScreens();
    }

    @Test
    public void launcherReachesTheAccountsScreen() {
        // setup() takes the launcher through create, start and resume, so by the next line it has
        // already acted on the empty preferences and started its next screen.
        PasscodeLockActivity launcher = Robolectric.buildActivity(PasscodeLockActivity.class).setup().get();
        InsyncAndroidActivity main = Host.startNext(launcher, InsyncAndroidActivity.class);

        // With no account signed in, the main screen is expected to open on its accounts view,
        // which is where the create-account button lives.
        assertEquals(InsyncAndroidActivity.VIEW_ACCOUNTS, main.m_currentView);
        assertNotNull(main.findViewById(R.id.btn_createAccount));
    }

    @Test
    public void everyOtherScreenOpensWithItsViews() {
        // The account exists before any screen is built, so both the shared app field and the
        // intent extra below can carry it.
        Account account = Host.addGoogleAccount(Host.ACCOUNT, DocsStandIn.token(Host.ACCOUNT));
        // The main screen sets up the app's databases and account manager, which the other screens share.
        InsyncAndroidActivity main = Host.build(InsyncAndroidActivity.class, null);
        InsyncApp app = main.getApp();
        // The same account goes into the shared app field and into the extra that Offline, Upload
        // and Settings are built with.
        app.currentAccount = account;
        Intent withAccount = new Intent().putExtra("account", account);

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, withAccount).setup().get();
        assertEquals("No files have been saved to offline", ((TextView) offline.findViewById(R.id.dirview_empty_text)).getText().toString());
        assertTrue(offline.getListView() instanceof ListView);

        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, withAccount).setup().get();
        assertNotNull(upload.findViewById(R.id.start_upload_button));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, withAccount).setup().get();
        assertEquals("Account Settings", settings.getListAdapter().getItem(0));

        DocumentListEntry doc = new DocumentListEntry();
        doc.title = "Plan";
        doc.resourceId = "document:plan";
        app.currentDocumentListEntry = doc;
        // Built with no intent, the sharing screen shows the title of
        // app.currentDocumentListEntry, which is set just above.
        InsyncContributorActivity sharing = Robolectric.buildActivity(InsyncContributorActivity.class).setup().get();
        assertEquals("Plan", ((TextView) sharing.findViewById(R.id.file_name)).getText().toString());

        // With the lock on and a code saved, the launcher screen shows its code field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("passcodeLock", true).putString("passcode", "1234").commit();
        PasscodeLockActivity passcode = Robolectric.buildActivity(PasscodeLockActivity.class).setup().get();
        assertNotNull(passcode.findViewById(R.id.passcode));

        EditDefaultAppActivity defaults = Robolectric.buildActivity(EditDefaultAppActivity.class).setup().get();
        // One row is expected even though this test sets no defaults; SettingsTest shows that row
        // reads "No default apps" when none exist.
        assertEquals(1, defaults.getListAdapter().getCount());

        InsyncAboutActivity about = Robolectric.buildActivity(InsyncAboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        assertNotNull(picker.getListView());
    }
}
