/*
 * Drives the settings screen as a signed-in user would, and checks what its rows show and what
 * tapping them changes: the passcode lock, auto-update, the default-apps screen and About. Each
 * test signs in its own account through Host.signIn, opens settings from the main screen's
 * settings button and taps rows by their fixed list positions. Results are read back three ways:
 * from row views the adapter builds afresh, from the default shared preferences, and from a fresh
 * start through launch(). The helpers at the end add installed apps and preferred activities to
 * the package manager, which the default-apps screen then lists.
 */
package com.garneren.insync_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (from the Settings tab), the passcode lock, Unset default apps and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void endScreens() {
        Host.endScreens();
    }
    // Rows of the settings list; each section starts with its header row.
    static final int NAME = 1, STORAGE = 2, PASSCODE = 3, AUTO_UPDATE = 5, DEFAULT_APPS = 7, ABOUT = 9;

    /**
     * Each test signs in a different address, so accounts and documents from one test cannot match
     * another's expectations.
     */
    @Test
    public void settingsShowTheAccountAndTurnTheLockAndAutoUpdateOnAndOff() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings1@example.com"));
        assertEquals("settings1@example.com", subtitle(settings, NAME));
        assertEquals("0.12KB of 15GB used", subtitle(settings, STORAGE));

        enterPasscode(settings, "123456");
        assertTrue(checked(settings, PASSCODE));
        assertEquals("1234", prefs().getString("passcode", null));
        // Tapping a checked lock row turns it off, and the saved code becomes an empty string
        // rather than being removed: getString with a null default returns "".
        tap(settings, PASSCODE);
        assertFalse(checked(settings, PASSCODE));
        assertEquals("", prefs().getString("passcode", null));

        // Auto-update is checked through a new launch. With it on, the main screen that opens has
        // a background_polling object, and with it off that field is null.
        tap(settings, AUTO_UPDATE);
        assertTrue(checked(settings, AUTO_UPDATE));
        assertNotNull(launch().background_polling);
        tap(settings, AUTO_UPDATE);
        assertFalse(checked(settings, AUTO_UPDATE));
        assertNull(launch().background_polling);
    }

    @Test
    public void passcodeMistakesLeaveTheLockOff() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings2@example.com"));
        // Cancel, the negative button, leaves the row unchecked.
        tap(settings, PASSCODE);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked(settings, PASSCODE));
        // Back on the dialog cancels it as Cancel does.
        tap(settings, PASSCODE);
        // Back goes to the dialog itself, and idling the main looper lets whatever that posted run
        // before the row is read.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checked(settings, PASSCODE));
        // The default of true would make this assertion fail if the key were missing, so it proves
        // the preference was written as false.
        assertFalse(prefs().getBoolean("passcodeLock", true));

        // Header and storage rows do nothing when tapped.
        tap(settings, 0);
        tap(settings, STORAGE);
        // Neither tap started a screen; getNextStartedActivity returns null when nothing was
        // started.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // A code the lock screen cannot take (not all digits) turns the lock off at the next start.
        enterPasscode(settings, "12#");
        // Right after entry the row still shows checked; only the launch below clears the
        // preference.
        assertTrue(checked(settings, PASSCODE));
        launch();
        assertFalse(prefs().getBoolean("passcodeLock", true));
    }

    @Test
    public void theLauncherAsksForTheCodeWhileTheLockIsOn() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings3@example.com"));
        enterPasscode(settings, "4321");

        // Built while the lock is on, the launcher stops at its code field instead of going on.
        PasscodeLockActivity lock = Robolectric.buildActivity(PasscodeLockActivity.class).setup().get();
        EditText code = lock.findViewById(R.id.passcode);
        code.setText("1234");
        lock.findViewById(R.id.passcode_ok).performClick();
        // A wrong code only shows the toast; it starts no screen.
        assertEquals(lock.getString(R.string.toast_wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedActivity());
        code.setText("4321");
        lock.findViewById(R.id.passcode_ok).performClick();
        // With the right code the launcher goes on to the main screen, which startNext collects.
        Host.startNext(lock, InsyncAndroidActivity.class);

        // After the lock is turned off again, launch() takes the main screen straight from a new
        // launcher, with no code asked.
        tap(settings, PASSCODE);
        launch();
    }

    @Test
    public void unsetDefaultAppsListsTheDefaultsAndRefreshesAfterTheAppsPage() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings4@example.com"));
        PackageManager pm = settings.getPackageManager();
        // Two apps share three preferred types. The expected rows list Reader before Viewer
        // although Viewer's defaults were added first, and Viewer's types appear in the order they
        // were preferred.
        install("com.example.viewer", "Viewer");
        install("com.example.reader", "Reader");
        prefer("com.example.viewer", "image/png");
        prefer("com.example.viewer", "image/jpeg");
        prefer("com.example.reader", "application/pdf");

        tap(settings, DEFAULT_APPS);
        EditDefaultAppActivity defaults = Host.startNext(settings, EditDefaultAppActivity.class);
        assertEquals(Arrays.asList("Reader: application/pdf", "Viewer: image/png, image/jpeg"), rows(defaults));

        // The user opens Viewer's page, clears its defaults there and comes back.
        defaults.getListView().performItemClick(null, 1, 1);
        Intent page = shadowOf(defaults).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:com.example.viewer", page.getDataString());
        // The test clears the defaults itself, as the user would on that page. Returning with
        // RESULT_CANCELED is enough for the list to reload without Viewer.
        pm.clearPackagePreferredActivities("com.example.viewer");
        shadowOf(defaults).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("Reader: application/pdf"), rows(defaults));

        defaults.getListView().performItemClick(null, 0, 0);
        pm.clearPackagePreferredActivities("com.example.reader");
        shadowOf(defaults).receiveResult(shadowOf(defaults).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // With no defaults left, the list keeps one row whose label reads "No default apps" and
        // whose subtitle is empty, and tapping it starts nothing.
        assertEquals(Arrays.asList("No default apps: "), rows(defaults));
        defaults.getListView().performItemClick(null, 0, 0);
        assertNull(shadowOf(defaults).getNextStartedActivity());
    }

    @Test
    public void aDefaultWithoutTypeOrInstalledAppStillGetsARow() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings5@example.com"));
        // A preferred activity matched by scheme rather than MIME type, owned by a package that
        // was never installed, still gets a row: its package name as label and no types.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        settings.getPackageManager().addPreferredActivity(links, IntentFilter.MATCH_CATEGORY_SCHEME, null,
                new ComponentName("com.example.gone", "com.example.gone.Main"));
        // An app whose label is styled text, not a plain String.
        SpannableString styled = new SpannableString("Styled");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), 0);
        // The row shows the label's plain text, "Styled", not its spans.
        install("com.example.styled", styled);
        prefer("com.example.styled", "text/plain");

        tap(settings, DEFAULT_APPS);
        List<String> rows = rows(Host.startNext(settings, EditDefaultAppActivity.class));
        assertEquals(2, rows.size());
        // Only that both rows are present is checked here, not their order.
        assertTrue(rows.contains("com.example.gone: ") && rows.contains("Styled: text/plain"));
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        SettingsActivity settings = openSettings(Host.signIn("settings6@example.com"));
        tap(settings, ABOUT);
        InsyncAboutActivity about = Host.startNext(settings, InsyncAboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
    }

    /**
     * Opens settings the way a user does and returns the screen that the button click started.
     */
    static SettingsActivity openSettings(InsyncAndroidActivity main) {
        main.findViewById(R.id.settings_button).performClick();
        return Host.startNext(main, SettingsActivity.class);
    }

    /**
     * Taps by adapter position, so it works whether or not the row is laid out. The click gets a
     * newly built row view, with the row number as both position and id.
     */
    static void tap(SettingsActivity settings, int row) {
        ListView list = settings.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Builds a new view from the adapter's current state on every call, so reads made right after
     * a tap see its effect without waiting for the list to lay out again.
     */
    private static View row(SettingsActivity settings, int row) {
        ListView list = settings.getListView();
        return list.getAdapter().getView(row, null, list);
    }

    /**
     * Reads the row's second line of text, such as the account address on the NAME row.
     */
    private static String subtitle(SettingsActivity settings, int row) {
        return ((TextView) row(settings, row).findViewById(R.id.label_subname)).getText().toString();
    }

    /**
     * The row's state is read from its action_button widget cast to CheckBox.
     */
    private static boolean checked(SettingsActivity settings, int row) {
        return ((CheckBox) row(settings, row).findViewById(R.id.action_button)).isChecked();
    }

    /** Turns the lock on and types the code into dialog 50. */
    private static void enterPasscode(SettingsActivity settings, String code) {
        // The lock must be off when this is called: tapping the unchecked row opens the code
        // dialog, which the cast below expects.
        tap(settings, PASSCODE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // press idles the looper, so whatever OK posted has run before the caller reads the row or
        // the preferences.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks the button, then runs pending main-looper work, as ScreenSteps.press does for the
     * latest dialog.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher, as a user does, and returns the main screen it opens. */
    private static InsyncAndroidActivity launch() {
        // A new launcher on every call reads the preferences as they are now, which is how these
        // tests see the lock and auto-update settings take effect.
        PasscodeLockActivity launcher = Robolectric.buildActivity(PasscodeLockActivity.class).setup().get();
        return Host.startNext(launcher, InsyncAndroidActivity.class);
    }

    /**
     * The preferences that hold passcodeLock and passcode, read by both the settings screen and
     * the launcher in these tests.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Only the package name and a non-localized label are set; the default-apps row shows that
     * label.
     */
    private static void install(String pkg, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Makes the package's activity the device's default for the type. */
    private static void prefer(String pkg, String type) throws Exception {
        // The two-argument IntentFilter constructor can throw on a malformed MIME type, hence
        // throws Exception. The filter matches ACTION_VIEW on one type, and the null set gives no
        // competing components.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, type);
        RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(filter,
                IntentFilter.MATCH_CATEGORY_TYPE, null, new ComponentName(pkg, pkg + ".Main"));
    }

    /** The default-apps rows as "app: types". */
    private static List<String> rows(EditDefaultAppActivity defaults) {
        // Reads every row through the adapter, so rows off screen count too. A row is "label:
        // subtitle", and an empty subtitle leaves the trailing ": ", as in "com.example.gone: ".
        List<String> ret = new ArrayList<String>();
        ListView list = defaults.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ret.add(((TextView) row.findViewById(R.id.label)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.label_subname)).getText());
        }
        return ret;
    }
}
