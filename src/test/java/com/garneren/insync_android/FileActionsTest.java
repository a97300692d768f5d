/*
 * Drives the main screen under Robolectric against the DocsStandIn server, with each test signed
 * in to its own account. act opens a row's action-choice dialog and picks an entry by its label.
 * press clicks a dialog button and runs main-looper tasks one at a time until the expected next
 * dialog exists. The server side is checked by fetching folder feeds through onServer and pulling
 * titles, resource ids, links and checksums out of the Atom text with regexes. Upload mode is
 * started with its own intent through uploadMode.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's file actions (row action button, dialog 3) and Create folder, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    /**
     * JUnit runs this after every test, whether it passes or fails.
     */
    @After
    public void endScreens() {
        Host.endScreens();
    }

    @Test
    public void saveFileToOfflineShowsRowProgressThenTheOfflineTag() throws Exception {
        String email = "actions1@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "readme.txt", "Save to Offline");
        View row = row(main, "readme.txt");
        // These are checked right after the action, before any idleUntil, so the row must already
        // show progress and a cancel button while the download is running.
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_progressBar).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel_download_button).getVisibility());

        // row builds a fresh view on every poll, so the condition sees the adapter's current
        // state.
        Host.idleUntil("the offline copy", () -> row(main, "readme.txt").findViewById(R.id.offline_tag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(main, "readme.txt").findViewById(R.id.download_progressBar).getVisibility());
        File[] copies = offlineFolder(email).listFiles();
        // Exactly one copy must exist. Its text must equal what the server returns for the entry's
        // content src, and its name is the idToFilename of the resource id plus .txt.
        assertEquals(1, copies.length);
        String id = resourceId(onServer(email, "folder:root").get("readme.txt"));
        assertEquals(DocsStandIn.request(email, "GET", contentSrc(onServer(email, "folder:root").get("readme.txt")), null, null), read(copies[0]));
        assertEquals(DocumentListEntry.idToFilename(id) + ".txt", copies[0].getName());
    }

    @Test
    public void saveFolderToOfflineSavesEveryFileThenDeleteFromOfflineRemovesThem() throws Exception {
        String email = "actions2@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "Projects", "Save to Offline");
        // Saving a folder shows the downloading-queue dialog at once.
        assertTrue(shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DOWNLOADING_QUEUE).isShowing());
        Map<String, String> projects = onServer(email, resourceId(onServer(email, "folder:root").get("Projects")));
        String photos = resourceId(projects.get("Photos"));
        List<String> files = Arrays.asList(resourceId(projects.get("Roadmap")), resourceId(projects.get("todo.txt")),
                resourceId(onServer(email, photos).get("caption.txt")));
        // The wait ends when the offline folder lists exactly three files and none of the three
        // ids is still reported by isDownloading.
        Host.idleUntil("every file saved", () -> offlineFolder(email).list() != null && offlineFolder(email).list().length == 3
                && files.stream().noneMatch(main::isDownloading));
        // The queue dialog has been removed once every file is saved.
        assertNull(shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DOWNLOADING_QUEUE));
        // Roadmap is stored with .doc and the two text files with .txt, each named by idToFilename
        // of its resource id.
        assertEquals(new HashSet<>(Arrays.asList(DocumentListEntry.idToFilename(files.get(0)) + ".doc", DocumentListEntry.idToFilename(files.get(1)) + ".txt",
                DocumentListEntry.idToFilename(files.get(2)) + ".txt")), new HashSet<>(Arrays.asList(offlineFolder(email).list())));
        assertEquals(View.VISIBLE, row(main, "Projects").findViewById(R.id.offline_tag).getVisibility());

        act(main, "Projects", "Delete from Offline");
        // Removal asks for confirmation first, and its positive button must lead to the deleting
        // dialog.
        press(main, InsyncAndroidActivity.DIALOG_CONFIRM_OFFLINE_REMOVAL, DialogInterface.BUTTON_POSITIVE, InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE);
        Host.idleUntil("the copies removed", () -> shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE) == null);
        assertEquals(0, offlineFolder(email).list().length);
        // The tag goes back to INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(main, "Projects").findViewById(R.id.offline_tag).getVisibility());
    }

    @Test
    public void editOnGoogleDocsOpensTheAlternateLink() throws Exception {
        String email = "actions3@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "Notes", "Edit on Google Docs");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The VIEW intent's data must equal the alternate link that the server lists for Notes.
        assertEquals(link(onServer(email, "folder:root").get("Notes"), "alternate"), view.getDataString());
    }

    @Test
    public void shareOpensTheSharingScreenAndThenPullsTheChangeFeed() throws Exception {
        String email = "actions4@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "Archive", "Share");
        // peek leaves the intent queued for Host.startNext, and the copy is kept so that the
        // result can be routed back by receiveResult later.
        Intent started = shadowOf(main).peekNextStartedActivity();
        InsyncContributorActivity sharing = Host.startNext(main, InsyncContributorActivity.class);
        assertEquals("Archive", ((TextView) sharing.findViewById(R.id.file_name)).getText().toString());
        // The access list starts with a single rule.
        Host.idleUntil("the access list", () -> sharing.getListAdapter() != null && sharing.getListAdapter().getCount() == 1);
        sharing.findViewById(R.id.add_user_button).performClick();
        EditText address = (EditText) sharing.findViewById(R.id.new_acl_email);
        address.setText("friend@example.com");
        // Enter in the address field adds the rule, which shows up as a second list row.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idleUntil("the new rule", () -> sharing.getListView().getChildCount() == 2);
        // Save shows once a role is changed: the new user is made a reader
        sharing.getListView().getChildAt(1).findViewById(R.id.acl_action_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Change role
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Can view
        assertEquals(View.VISIBLE, sharing.findViewById(R.id.linearLayout2).getVisibility());
        sharing.findViewById(R.id.btn_contrib_ok).performClick();
        Host.idleUntil("the sharing screen to close", sharing::isFinishing);
        // The closing result must carry the DoPullChangefeed extra set to true.
        assertTrue(shadowOf(sharing).getResultIntent().getBooleanExtra("com.garneren.insync_android.DoPullChangefeed", false));

        // Hands the sharing screen's result code and intent to main against the intent that
        // started it, as the system would deliver them. Main must then mark Archive as a shared
        // folder.
        shadowOf(main).receiveResult(started, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());
        Host.idleUntil("Archive shown as shared", () -> ScreenSteps.mainRow(main, "Archive") != null && ScreenSteps.mainRow(main, "Archive").isSharedFolder());
    }

    @Test
    public void copyLinkShowsTheShortLinkCopiesItAndOpensTheDocumentToAnyoneWithIt() throws Exception {
        String email = "actions5@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "Diagram", "Copy Link");
        // The link dialog appears only after the server replies, hence the wait.
        Host.idleUntil("dialog 26", () -> shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_COPY_LINK) != null);
        AlertDialog copy = (AlertDialog) shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_COPY_LINK);
        String message = shadowOf(copy).getMessage().toString();
        assertTrue(message, message.startsWith("URL: https://docs.google.com/s/"));
        // The short link is the message after its prefix, and redirect must lead it, without
        // following, to the entry's alternate link.
        String shortLink = message.substring("URL: ".length());
        String diagram = onServer(email, "folder:root").get("Diagram");
        assertEquals(link(diagram, "alternate"), redirect(shortLink));

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The neutral button copies the link. press runs looper tasks until the clipboard holds
        // text.
        press(copy, DialogInterface.BUTTON_NEUTRAL, clipboard::hasText);
        assertEquals(shortLink, clipboard.getText().toString());
        String acl = DocsStandIn.request(email, "GET", "https://docs.google.com/feeds/default/private/full/" + resourceId(diagram) + "/acl", null, null);
        // Copying the link also opens the document to everyone: the entry's access list must hold
        // a reader role with default scope.
        assertTrue(acl, acl.contains("<gAcl:role value=\"reader\"/>\n <gAcl:scope type=\"default\"/>"));
    }

    @Test
    public void sendStartsAnEmailWithTheLink() throws Exception {
        String email = "actions6@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "readme.txt", "Send");
        // The send intent starts only after a server call, so it is awaited with peek before being
        // taken.
        Host.idleUntil("the send intent", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Link to the file readme.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The first link in the body that matches the short-link pattern must redirect to the
        // file's alternate link.
        Matcher link = Pattern.compile("https://docs.google.com/s/\\w+").matcher(text);
        assertTrue(text, text.startsWith("Hey there! Here is a link for the file readme.txt : ") && link.find());
        assertEquals(link(onServer(email, "folder:root").get("readme.txt"), "alternate"), redirect(link.group()));
    }

    @Test
    public void deleteRemovesTheItemThereAndFromTheList() throws Exception {
        String email = "actions7@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        act(main, "Manual.pdf", "Delete");
        // Confirm, then expect the deleting dialog; the completion dialog is awaited separately
        // after that.
        press(main, InsyncAndroidActivity.DIALOG_DELETE_CONFIRM, DialogInterface.BUTTON_POSITIVE, InsyncAndroidActivity.DIALOG_DELETING);
        Host.idleUntil("dialog 8", () -> shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DELETE_COMPLETE) != null);
        assertTrue(shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DELETE_COMPLETE).isShowing());
        // The item must be gone both from the screen's titles and from the server's root feed.
        assertFalse(SignInTest.titles(main).contains("Manual.pdf"));
        assertFalse(onServer(email, "folder:root").containsKey("Manual.pdf"));
    }

    @Test
    public void renameKeepsAFilesExtensionUnlessTheNewNameHasOneOrTheItemIsNative() throws Exception {
        String email = "actions8@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        // The bare name guide takes on readme.txt's .txt extension.
        rename(main, "readme.txt", "guide", InsyncAndroidActivity.DIALOG_RENAMING);
        Host.idleUntil("the new name", () -> SignInTest.titles(main).contains("guide.txt")
                && shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_RENAMING) == null);
        assertFalse(SignInTest.titles(main).contains("readme.txt"));
        // A new name with its own extension replaces .txt instead of gaining a second extension.
        rename(main, "guide.txt", "notes.md", InsyncAndroidActivity.DIALOG_RENAMING);
        Host.idleUntil("notes.md", () -> SignInTest.titles(main).contains("notes.md"));
        // Notes gets no extension added, matching the native case in the test name.
        rename(main, "Notes", "Minutes", InsyncAndroidActivity.DIALOG_RENAMING);
        Host.idleUntil("Minutes", () -> SignInTest.titles(main).contains("Minutes"));
        rename(main, "Manual.pdf", "Guide", InsyncAndroidActivity.DIALOG_RENAMING); // a PDF keeps .pdf
        Host.idleUntil("Guide.pdf", () -> SignInTest.titles(main).contains("Guide.pdf"));
        // Archive is given a dotted name so that the next rename checks that nothing after the dot
        // is treated as an extension.
        rename(main, "Archive", "Studio v2.1", InsyncAndroidActivity.DIALOG_RENAMING);
        Host.idleUntil("Studio v2.1", () -> SignInTest.titles(main).contains("Studio v2.1"));
        rename(main, "Studio v2.1", "Studio", InsyncAndroidActivity.DIALOG_RENAMING); // a folder has no extension
        Host.idleUntil("Studio", () -> SignInTest.titles(main).contains("Studio"));

        // The server's root titles must hold every final name and none of the intermediate ones.
        Set<String> titles = onServer(email, "folder:root").keySet();
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("notes.md", "Minutes", "Guide.pdf", "Studio")));
        assertFalse(titles.toString(), titles.contains("guide.txt") || titles.contains("Notes") || titles.contains("Studio v2.1"));
    }

    @Test
    public void createFolderAtTheRootAndInsideAFolder() throws Exception {
        String email = "actions9@example.com";
        InsyncAndroidActivity main = Host.signIn(email);

        createFolder(main, "Drafts", InsyncAndroidActivity.DIALOG_CREATING_FOLDER);
        Host.idleUntil("Drafts listed", () -> SignInTest.titles(main).contains("Drafts"));
        // isFolder tests the resource id's folder: prefix of the new entry.
        assertTrue(isFolder(onServer(email, "folder:root").get("Drafts")));

        open(main, "Archive");
        createFolder(main, "Old", InsyncAndroidActivity.DIALOG_CREATING_FOLDER);
        Host.idleUntil("Old listed", () -> SignInTest.titles(main).contains("Old"));
        String archiveId = resourceId(onServer(email, "folder:root").get("Archive"));
        // The new folder must be Archive's only child on the server, not an item created at the
        // root.
        assertEquals(new HashSet<>(Arrays.asList("Old")), onServer(email, archiveId).keySet());
    }

    @Test
    public void emptyNamesAreRefused() throws Exception {
        String email = "actions10@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        // A snapshot of the root titles, used to show that neither refused action changed the
        // server.
        Set<String> before = onServer(email, "folder:root").keySet();

        // A whitespace-only name counts as empty, and the empty-name alert follows in place of the
        // renaming dialog.
        rename(main, "readme.txt", "   ", InsyncAndroidActivity.DIALOG_RENAMING_EMPTY_ALERT);
        createFolder(main, "", InsyncAndroidActivity.DIALOG_NEWFOLDER_EMPTY_ALERT);
        assertEquals(before, onServer(email, "folder:root").keySet());
        assertTrue(SignInTest.titles(main).contains("readme.txt"));
    }

    @Test
    public void uploadModeSendsOnePictureInChunksOrSeveralIntoThePickedFolder() throws Exception {
        String email = "actions11@example.com";
        Host.signIn(email);
        // big.jpg at 1300000 bytes is the picture the test name expects to go in chunks, while
        // small.jpg has 2000 bytes.
        File big = picture("big.jpg", 1300000), small = picture("small.jpg", 2000);

        // The imgUri extra carries a single picture as a file URI.
        InsyncAndroidActivity upload = uploadMode(email, "imgUri", Uri.fromFile(big).toString());
        open(upload, "Archive");
        upload.findViewById(R.id.btn_upload_ok).performClick();
        Host.idleUntil("the upload", upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // The result extra must name the resource id of the new entry in Archive.
        String id = shadowOf(upload).getResultIntent().getStringExtra("com.garneren.insync_android.UPLOADED_FILE_RESOURCE_ID");
        String uploaded = onServer(email, resourceId(onServer(email, "folder:root").get("Archive"))).get("big.jpg");
        assertEquals(resourceId(uploaded), id);
        // The server's checksum must equal the local MD5, so every byte arrived intact and in
        // order.
        assertEquals(md5(big), part(uploaded, "<docs:md5Checksum>([^<]*)<"));

        // The imgList extra carries newline-separated paths, and the ids come back newline-joined
        // in the same order.
        InsyncAndroidActivity several = uploadMode(email, "imgList", small.getPath() + "\n" + big.getPath());
        open(several, "Projects");
        several.findViewById(R.id.btn_upload_ok).performClick();
        Host.idleUntil("the uploads", several::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(several).getResultCode());
        String ids = shadowOf(several).getResultIntent().getStringExtra("com.garneren.insync_android.UPLOADED_FILES_RESOURCE_IDS");
        Map<String, String> projects = onServer(email, resourceId(onServer(email, "folder:root").get("Projects")));
        assertEquals(resourceId(projects.get("small.jpg")) + "\n" + resourceId(projects.get("big.jpg")), ids);
        assertEquals(md5(big), part(projects.get("big.jpg"), "<docs:md5Checksum>([^<]*)<"));
    }

    @Test
    public void actionsOnItemsRemovedElsewhereReportTheFailure() throws Exception {
        String email = "actions12@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        Map<String, String> root = onServer(email, "folder:root");
        // The entries are deleted directly on the server, so the app's list still shows them.
        DocsStandIn.request(email, "DELETE", "https://docs.google.com/feeds/default/private/full/" + resourceId(root.get("Manual.pdf")), null, null);
        DocsStandIn.request(email, "DELETE", "https://docs.google.com/feeds/default/private/full/" + resourceId(root.get("readme.txt")), null, null);

        act(main, "Manual.pdf", "Delete");
        press(main, InsyncAndroidActivity.DIALOG_DELETE_CONFIRM, DialogInterface.BUTTON_POSITIVE, InsyncAndroidActivity.DIALOG_DELETING);
        // The delete fails with its own dialog, and the stale row stays listed.
        Host.idleUntil("dialog 9", () -> shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_DELETE_FAILED) != null);
        assertTrue(SignInTest.titles(main).contains("Manual.pdf"));
        // Renaming the other removed item ends in the rename-failed dialog.
        rename(main, "readme.txt", "guide", InsyncAndroidActivity.DIALOG_RENAMING);
        Host.idleUntil("dialog 18", () -> shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_RENAME_FAILED) != null);

        InsyncAndroidActivity upload = uploadMode(email, "imgUri", Uri.fromFile(picture("late.jpg", 2000)).toString());
        open(upload, "Archive");
        // The target folder is removed after it is opened and before OK, so the upload itself must
        // fail.
        DocsStandIn.request(email, "DELETE", "https://docs.google.com/feeds/default/private/full/" + resourceId(root.get("Archive")), null, null);
        upload.findViewById(R.id.btn_upload_ok).performClick();
        Host.idleUntil("the upload to fail", upload::isFinishing);
        assertTrue(shadowOf(upload).getDialogById(InsyncAndroidActivity.DIALOG_UPLOAD_FAILED).isShowing());
        // A failed upload closes the screen with RESULT_CANCELED rather than RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen in upload mode, started as the Upload screen starts it; it lists the root's folders. */
    private static InsyncAndroidActivity uploadMode(String email, String extra, String pictures) {
        // Sets the account extra, upload mode, and one picture extra whose name picks a single URI
        // or a list.
        Intent intent = new Intent().putExtra("account", new Account(email, "com.google")).putExtra("mode", "upload").putExtra(extra, pictures);
        InsyncAndroidActivity upload = Host.build(InsyncAndroidActivity.class, intent);
        Host.idleUntil("the folders", () -> ScreenSteps.mainPosition(upload, "Archive") >= 0);
        // The upload button bar must be visible, and root files such as readme.txt must not be
        // listed.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_button_bar).getVisibility());
        assertEquals(-1, ScreenSteps.mainPosition(upload, "readme.txt"));
        return upload;
    }

    private static void open(InsyncAndroidActivity main, String folder) {
        int at = ScreenSteps.mainPosition(main, folder);
        // The folder counts as opened once its first row is the up-one-folder entry and
        // mainPosition with a null title is negative.
        main.getListView().performItemClick(null, at, at);
        Host.idleUntil(folder + " opened", () -> main.getListView().getItemAtPosition(0) == DocumentListEntry.SCOURGE_UP_ONE_FOLDER
                && ScreenSteps.mainPosition(main, null) < 0);
    }

    /** A picture on the device: size bytes that are the same on every run. */
    private static File picture(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeat on every run, so two pictures of the
        // same size are identical.
        new Random(size).nextBytes(bytes);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        // Registers jpg in the shadow MimeTypeMap, so that extension lookups during the upload
        // return image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        return file;
    }

    private static String md5(File file) throws Exception {
        // Signum 1 keeps the BigInteger positive, and %032x pads back the leading zeros, so a
        // digest starting with 0x0a prints as 0a rather than a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
    }

    /** Rename in dialog 3, the new name in dialog 13, OK; then the dialog that should follow. */
    private static void rename(InsyncAndroidActivity main, String title, String name, int next) {
        act(main, title, "Rename");
        // The dialog's name field is found by walking its view tree.
        editText(shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_RENAME_DOCUMENT)).setText(name);
        press(main, InsyncAndroidActivity.DIALOG_RENAME_DOCUMENT, DialogInterface.BUTTON_POSITIVE, next);
    }

    /** Taps the row's action button and picks the action in dialog 3. */
    private static void act(InsyncAndroidActivity main, String title, String action) {
        row(main, title).findViewById(R.id.action_button).performClick();
        Dialog choice = shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_FILE_ACTION_CHOICE);
        assertNotNull("dialog 3", choice);
        ListView items = ((AlertDialog) choice).getListView();
        // Items are matched by their exact label text; if no label matches, the test fails naming
        // the action.
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no action " + action);
    }

    /** Create folder: dialog 14, the name, OK; then the dialog that should follow. */
    private static void createFolder(InsyncAndroidActivity main, String name, int next) {
        main.findViewById(R.id.create_folder_button).performClick();
        editText(shadowOf(main).getDialogById(InsyncAndroidActivity.DIALOG_CREATE_FOLDER)).setText(name);
        press(main, InsyncAndroidActivity.DIALOG_CREATE_FOLDER, DialogInterface.BUTTON_POSITIVE, next);
    }

    /** Presses a button of the dialog with that id and checks that the dialog next shows. */
    private static void press(InsyncAndroidActivity main, int id, int which, int next) {
        // Waits for the next dialog to exist, then also requires that it is showing, not merely
        // created.
        press(shadowOf(main).getDialogById(id), which, () -> shadowOf(main).getDialogById(next) != null);
        assertTrue(shadowOf(main).getDialogById(next).isShowing());
    }

    /**
     * A dialog button's click goes through the main looper: its tasks run one at a time until what
     * should follow holds, so that no task's result has yet replaced it.
     */
    private static void press(Dialog dialog, int which, BooleanSupplier next) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Bounded at 50 tasks: if next never holds, the assert below fails instead of looping
        // forever.
        for (int i = 0; i < 50 && !next.getAsBoolean(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(next.getAsBoolean());
    }

    private static EditText editText(Dialog dialog) {
        // The decor view holds the dialog's whole view tree, so the first EditText found
        // depth-first is the field the helper fills.
        return find(dialog.getWindow().getDecorView());
    }

    private static EditText find(View view) {
        // Searches depth-first in child order and returns the first EditText, or null if the
        // subtree has none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View row(InsyncAndroidActivity main, String title) {
        ListView list = main.getListView();
        int at = ScreenSteps.mainPosition(main, title);
        // A missing title fails the test with that title in the message.
        assertTrue("no row " + title, at >= 0);
        // Builds a new view from the adapter with a null convertView, so it reflects the adapter's
        // current data rather than what the ListView last drew.
        return list.getAdapter().getView(at, null, list);
    }

    private static File offlineFolder(String email) {
        // Offline copies live under Insync/ followed by the account name, in the public external
        // storage root.
        return new File(Environment.getExternalStoragePublicDirectory(""), "Insync/" + email);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in's entries in a folder ("folder:root" for the root), by title: each one's Atom text. */
    private static Map<String, String> onServer(String email, String folder) throws IOException {
        String feed = DocsStandIn.request(email, "GET", "https://docs.google.com/feeds/default/private/full/" + folder + "/contents", null, null);
        Map<String, String> ret = new LinkedHashMap<String, String>();
        // Splitting on <entry leaves the feed header in element 0, hence i starts at 1. Titles are
        // keys, so a duplicate title keeps the later entry's text in the first one's place.
        String[] entries = feed.split("<entry");
        for (int i = 1; i < entries.length; i++)
            ret.put(part(entries[i], "<title>([^<]*)</title>"), entries[i]);
        return ret;
    }

    private static String part(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A missing match fails the test with the pattern as the message; only group 1 of the
        // first match is returned.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    private static String resourceId(String entry) {
        return part(entry, "<gd:resourceId>([^<]*)<");
    }

    private static String link(String entry, String rel) {
        // Expects the rel, type and href attributes in that order.
        return part(entry, "<link rel=\"" + rel + "\" type=\"[^\"]*\" href=\"([^\"]*)\"");
    }

    private static String contentSrc(String entry) {
        // &amp; is unescaped so that the src can be requested as a URL.
        return part(entry, "<content type=\"[^\"]*\" src=\"([^\"]*)\"").replace("&amp;", "&");
    }

    private static boolean isFolder(String entry) {
        // Folder resource ids carry the folder: prefix, as the root's folder:root id does.
        return resourceId(entry).startsWith("folder:");
    }

    /** Where a short link leads. */
    private static String redirect(String shortLink) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
        // Redirects are not followed, so the 302 status and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
