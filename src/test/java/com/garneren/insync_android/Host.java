package com.garneren.insync_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.garneren.insync_android.docs.DocumentListEntry;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The device's part for tests and the start: its Google accounts, and the system starting activities. */
final class Host {
    static final String ACCOUNT = "user@example.com";

    /** The screens the system has started for the running test, until endScreens ends them. */
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private Host() {
    }

    /** A com.google account with a token for the app's token type, as a signed-in phone has. */
    static Account addGoogleAccount(String name, String token) {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, "com.google");
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, InsyncAndroidActivity.SCOPE, token);
        return account;
    }

    /** Runs the main looper (and so the tasks' callbacks) until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in from the launcher as a user does: the device has the account, the user taps sign-in on
     * the accounts screen and picks it; returns once the first sync has listed the root.
     */
    static InsyncAndroidActivity signIn(String email) throws Exception {
        DocsStandIn.start();
        addGoogleAccount(email, DocsStandIn.token(email));
        PasscodeLockActivity launcher = build(PasscodeLockActivity.class, null);
        final InsyncAndroidActivity main = startNext(launcher, InsyncAndroidActivity.class);
        main.findViewById(R.id.btn_createAccount).performClick();
        pickAccount(email);
        idleUntil("the first sync", () -> main.getApp().accountsDb.accountIsInitialized(email)
                && main.getListView().getCount() > 0 && !(main.getListView().getItemAtPosition(0) == DocumentListEntry.SCOURGE_LOADING_FILE));
        settle();
        return main;
    }

    /**
     * Waits until the tasks the app has queued so far (and those their results queue) are done:
     * AsyncTask.execute runs them one after another, so a marker queued behind them ends after them.
     */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }
            };
            marker.execute();
            idleUntil("the app's tasks", () -> marker.getStatus() == AsyncTask.Status.FINISHED);
        }
    }

    /** Taps the account's row in the accounts dialog that is showing. */
    static void pickAccount(String email) {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            Object account = rows.getItemAtPosition(i);
            if (account != null && ((Account) account).name.equals(email)) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row for " + email);
    }

    /** Starts the activity that the given one asked the system for, as the system would. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return build(expected, intent);
    }

    /** Starts a screen as the system does (created, started, shown) and keeps it to be ended. */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Ends the screens as the system does when they are finished or the app goes, so that their
     * background work (the main screen's poll and folder checker) stops with the test.
     */
    static void endScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        screens.clear();
    }
}
