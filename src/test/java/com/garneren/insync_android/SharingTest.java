/*
 * Drives the sharing screen from the main screen's Share action and checks both its rows and the
 * access list that DocsStandIn holds for the document. The helpers follow the user's path: share()
 * taps a document's action button and then Share, addUser types an address and presses Enter,
 * tapSetting and pickRole go through a row's dialogs, and save() presses OK and waits for the
 * screen to finish. Each test signs in its own account. rules() reads the stored list back,
 * showing what a save sent and that Cancel and Back sent nothing.
 */
package com.garneren.insync_android;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sharing screen, opened from a row's Share on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    @After
    public void endScreens() {
        Host.endScreens();
    }
    private static final String FRIEND = "friend@example.com";

    @Test
    public void shareListsAddsChangesAndRemovesUsersOnSave() throws Exception {
        String me = "settings7@example.com";
        InsyncAndroidActivity main = Host.signIn(me);
        InsyncContributorActivity sharing = share(main, "Team Plan");
        // The signed-in user's own row has ", logged in" after its role.
        assertEquals(Arrays.asList("other@example.com: owner", me + ": writer, logged in"), rows(sharing));

        addUser(sharing, FRIEND);
        // An added user shows at once as a writer and the count rises to 3. rules() shows the new
        // writer is already stored before any save.
        assertEquals(FRIEND + ": writer", rows(sharing).get(2));
        assertEquals("3", text(sharing, R.id.number_of_users));
        assertEquals(Arrays.asList("other@example.com=owner", me + "=writer", FRIEND + "=writer"), rules(me, main, "Team Plan"));

        // The row shows reader as soon as Can view is picked; the save after it sends the change.
        pickRole(sharing, 2, "Can view");
        assertEquals(FRIEND + ": reader", rows(sharing).get(2));
        save(sharing);
        assertEquals(FRIEND + "=reader", rules(me, main, "Team Plan").get(2));

        // save() finished the screen, so removing the user needs a new sharing screen. The removal
        // reaches the stored list with the second save.
        sharing = share(main, "Team Plan");
        tapSetting(sharing, 2, "Remove user");
        save(sharing);
        assertEquals(Arrays.asList("other@example.com=owner", me + "=writer"), rules(me, main, "Team Plan"));
    }

    @Test
    public void cancelAndBackDiscardTheChanges() throws Exception {
        String me = "settings8@example.com";
        InsyncAndroidActivity main = Host.signIn(me);
        InsyncContributorActivity sharing = share(main, "Notes");
        // The first row, the signed-in owner, shows no action button, so its role cannot be
        // changed here.
        assertEquals(View.GONE, sharing.getListView().getChildAt(0).findViewById(R.id.acl_action_button).getVisibility());

        // An empty address sends nothing; Back first closes the address field.
        sharing.findViewById(R.id.add_user_button).performClick();
        pressEnter(sharing);
        sharing.findViewById(R.id.add_user_button).performClick();
        sharing.onBackPressed();
        assertEquals(View.GONE, sharing.findViewById(R.id.new_acl_item).getVisibility());
        addUser(sharing, FRIEND);

        tapSetting(sharing, 1, "Remove user");
        // Removing a user makes linearLayout2 visible; Cancel hides it again and keeps the user.
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.linearLayout2).getVisibility());
        sharing.findViewById(R.id.btn_contrib_cancel).performClick();
        assertEquals(View.GONE, sharing.findViewById(R.id.linearLayout2).getVisibility());
        pickRole(sharing, 1, "Can comment");
        // The first Back after a role change undoes it and leaves the screen open; only the second
        // Back finishes the screen.
        sharing.onBackPressed();
        assertEquals(FRIEND + ": writer", rows(sharing).get(1));
        assertFalse(sharing.isFinishing());
        sharing.onBackPressed();
        assertTrue(sharing.isFinishing());
        // Neither the removal nor Can comment reached the stored list; only the add, which was
        // stored at once, did.
        assertEquals(Arrays.asList(me + "=owner", FRIEND + "=writer"), rules(me, main, "Notes"));
    }

    @Test
    public void aCommenterReadsBackAsCanComment() throws Exception {
        String me = "settings9@example.com";
        InsyncAndroidActivity main = Host.signIn(me);
        InsyncContributorActivity sharing = share(main, "Notes");
        addUser(sharing, FRIEND);
        pickRole(sharing, 1, "Can comment");
        save(sharing);
        // Can comment is stored as role reader with the additional role commenter, which rules()
        // joins with ";".
        assertEquals(FRIEND + "=reader;commenter", rules(me, main, "Notes").get(1));

        sharing = share(main, "Notes");
        // A reopened screen shows the stored roles as they are, and its role dialog preselects Can
        // comment from them.
        assertEquals(FRIEND + ": reader;commenter", rows(sharing).get(1));
        tapSetting(sharing, 1, "Change role");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Can comment", choices.getItemAtPosition(choices.getCheckedItemPosition()));
        choices.performItemClick(null, 1, 1);
        assertEquals(View.GONE, sharing.findViewById(R.id.linearLayout2).getVisibility());

        // A spreadsheet offers no commenter role.
        sharing = share(main, "Budget 2012");
        addUser(sharing, FRIEND);
        tapSetting(sharing, 1, "Change role");
        ListAdapter offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(2, offered.getCount());
        assertEquals("Can view", offered.getItem(1));
    }

    /** Taps the row's action button and Share in the dialog; returns the sharing screen once it listed the users. */
    private static InsyncContributorActivity share(InsyncAndroidActivity main, String title) {
        // Checks every entry rather than stopping at the first match, so if two titles match, the
        // last row's dialog is the latest one used below. isScourge rows are skipped before
        // getFilename is called on them.
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            DocumentListEntry entry = (DocumentListEntry) list.getItemAtPosition(i);
            if (!DocumentListEntry.isScourge(entry) && entry.getFilename().equals(title))
                list.getAdapter().getView(i, null, list).findViewById(R.id.action_button).performClick();
        }
        // Share is found by its label, not by its position in the action dialog.
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < actions.getCount(); i++) {
            if (actions.getItemAtPosition(i).equals("Share"))
                actions.performItemClick(null, i, i);
        }
        final InsyncContributorActivity sharing = Host.startNext(main, InsyncContributorActivity.class);
        // The rows only mean something once the loading overlay is GONE, so the helper waits for
        // that before returning.
        Host.idleUntil("the access list", () -> sharing.findViewById(R.id.acl_loading_overlay).getVisibility() == View.GONE);
        return sharing;
    }

    private static void addUser(final InsyncContributorActivity sharing, String email) {
        // The count is taken before the add so the wait ends on exactly one new row; an address
        // that never adds a row leaves the wait unmet.
        final int before = sharing.getListView().getCount();
        sharing.findViewById(R.id.add_user_button).performClick();
        ((EditText) sharing.findViewById(R.id.new_acl_email)).setText(email);
        pressEnter(sharing);
        Host.idleUntil("the new user", () -> sharing.getListView().getCount() == before + 1);
    }

    private static void pressEnter(InsyncContributorActivity sharing) {
        // Only a key-down Enter is sent; idling the looper then runs whatever the field's key
        // handling posted.
        sharing.findViewById(R.id.new_acl_email).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row button's dialog (doTapSetting): picks the item. */
    private static void tapSetting(InsyncContributorActivity sharing, int row, String item) {
        // Pending work runs first so the list has laid out its rows: getChildAt returns null for
        // an index outside the laid-out children.
        shadowOf(Looper.getMainLooper()).idle();
        sharing.getListView().getChildAt(row).findViewById(R.id.acl_action_button).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(item))
                items.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickRole(InsyncContributorActivity sharing, int row, String role) {
        // Relies on tapSetting leaving the role dialog as the latest dialog. The role is matched
        // by its label, so no item is clicked if the document does not offer that role.
        tapSetting(sharing, row, "Change role");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).equals(role))
                choices.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(final InsyncContributorActivity sharing) {
        sharing.findViewById(R.id.btn_contrib_ok).performClick();
        // Waits until the screen is finishing, which is what the save leads to; a save that never
        // finishes leaves the wait unmet.
        Host.idleUntil("the changes to be saved", sharing::isFinishing);
    }

    private static String text(InsyncContributorActivity sharing, int id) {
        return ((TextView) sharing.findViewById(id)).getText().toString();
    }

    /** The rows as the user sees them, "name: role". */
    private static List<String> rows(InsyncContributorActivity sharing) {
        // Reads laid-out children, not the adapter, so only rows on screen count. Idling first
        // lets the list rebuild them after a change.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ret = new ArrayList<String>();
        ListView list = sharing.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ret.add(((TextView) row.findViewById(R.id.label_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.label_subname)).getText());
        }
        return ret;
    }

    /** The access list the stand-in holds for the main screen's document, as "email=role[;additional role]". */
    private static List<String> rules(String account, InsyncAndroidActivity main, String title) throws Exception {
        // Finds the document's resourceId by title, keeping the last match, then fetches its
        // access feed as the given account.
        String resourceId = null;
        for (int i = 0; i < main.getListView().getCount(); i++) {
            DocumentListEntry entry = (DocumentListEntry) main.getListView().getItemAtPosition(i);
            if (!DocumentListEntry.isScourge(entry) && entry.getFilename().equals(title))
                resourceId = entry.resourceId;
        }
        String feed = DocsStandIn.request(account, "GET", "https://docs.google.com/feeds/default/private/full/"
                + resourceId + "/acl", null, null);
        List<String> ret = new ArrayList<String>();
        Matcher entry = Pattern.compile("<entry>.*?</entry>", Pattern.DOTALL).matcher(feed);
        while (entry.find()) {
            Matcher role = Pattern.compile("<gAcl:(role|additionalRole|scope type=\"\\w+\") value=\"([^\"]*)\"").matcher(entry.group());
            String rule = "";
            while (role.find())
                rule = role.group(1).startsWith("scope") ? role.group(2) + "=" + rule : rule + (rule.isEmpty() ? "" : ";") + role.group(2);
            ret.add(rule);
        }
        return ret;
    }
}
