package com.garneren.insync_android;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void endScreens() {
        Host.endScreens();
    }

    @Test
    public void pickingTheDevicesAccountListsTheRootAndStorage() throws Exception {
        InsyncAndroidActivity main = Host.signIn("signin@example.com");

        assertEquals(Arrays.asList("Archive", "Projects", "Shared Designs", "Budget 2012", "Diagram", "Manual.pdf",
                "Notes", "Quarterly Review", "readme.txt", "Team Plan"), titles(main));

        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Host.startNext(main, SettingsActivity.class);
        ListView list = settings.getListView();
        View storageRow = list.getAdapter().getView(2, null, list);
        assertEquals("0.12KB of 15GB used", ((TextView) storageRow.findViewById(R.id.label_subname)).getText().toString());
    }

    /** The documents the main screen lists, in order. */
    static List<String> titles(InsyncAndroidActivity main) {
        List<String> ret = new ArrayList<String>();
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            DocumentListEntry item = (DocumentListEntry) list.getItemAtPosition(i);
            if (!DocumentListEntry.isScourge(item))
                ret.add(item.getFilename());
        }
        return ret;
    }
}
