package com.garneren.insync_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.garneren.insync_android.docs.DocumentListEntry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;


import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the Offline and Upload screen tests share: the user's taps, the system's and the host's parts. */
final class ScreenSteps {
    static final String DOCS = "https://docs.google.com/feeds";

    private ScreenSteps() {
    }

    /** Presses a button of the showing dialog; its listener runs once the main looper turns. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the more menu's popup. */
    static void menu(Activity screen, String item) {
        screen.findViewById(R.id.more_button).performClick();
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Delivers a finished screen's result to the one that started it, as the system does. */
    static void handBack(Activity parent, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The main screen's position of the entry titled title (with null, of the loading row), or -1. */
    static int mainPosition(InsyncAndroidActivity main, String title) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            DocumentListEntry item = (DocumentListEntry) list.getItemAtPosition(i);
            if (title == null ? item == DocumentListEntry.SCOURGE_LOADING_FILE : !DocumentListEntry.isScourge(item) && item.getFilename().equals(title))
                return i;
        }
        return -1;
    }

    /** The main screen's entry titled title, or null. */
    static DocumentListEntry mainRow(InsyncAndroidActivity main, String title) {
        int at = mainPosition(main, title);
        return at < 0 ? null : (DocumentListEntry) main.getListView().getItemAtPosition(at);
    }

    /** An app on the device that takes the action for every type (a viewer, a file chooser). */
    static void installApp(String action, String scheme) throws Exception {
        ComponentName app = new ComponentName("org.example." + action.hashCode(), "org.example.App");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
