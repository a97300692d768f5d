package com.garneren.insync_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belteria.android.photopickerplus.PhotoPickerActivity;
import com.garneren.insync_android.db.UploadHistoryDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.garneren.insync_android.ScreenSteps.DOCS;
import static com.garneren.insync_android.ScreenSteps.handBack;
import static com.garneren.insync_android.ScreenSteps.mainRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadScreenTest {
    @After
    public void endScreens() {
        Host.endScreens();
    }

    @Test
    public void historyListsUploadsUnderTheirDaysWithTheirOwnDates() throws Exception {
        String email = "upload1@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        UploadActivity upload = openUpload(main);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.emptyfolder_overlay).getVisibility());
        upload.findViewById(R.id.files_button).performClick();
        handBack(main, upload);

        uploaded(email, "file:gone", 1, 9);
        String readme = uploaded(email, mainRow(main, "readme.txt").resourceId, 1, 11);
        String manual = uploaded(email, mainRow(main, "Manual.pdf").resourceId, 3, 12);
        uploaded(email, mainRow(main, "Notes").resourceId, 40, 12);
        upload = openUpload(main);
        assertEquals(View.GONE, upload.findViewById(R.id.emptyfolder_overlay).getVisibility());
        assertEquals(Arrays.asList("Yesterday", "readme.txt " + readme, "This week", "Manual.pdf " + manual), rows(upload, true));
    }

    @Test
    public void picturesFromThePickerUploadAndShowInTheHistory() throws Exception {
        String email = "upload2@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        deviceFile(Environment.DIRECTORY_PICTURES, "beach.jpg");
        deviceFile(Environment.DIRECTORY_DCIM, "Camera/dog.png");
        deviceFile(Environment.DIRECTORY_PICTURES, "list.txt");
        UploadActivity upload = openUpload(main);

        choose(upload, "Upload Picture");
        PhotoPickerActivity picker = Host.startNext(upload, PhotoPickerActivity.class);
        ListView pictures = picker.getListView();
        assertEquals(2, pictures.getCount());
        pictures.performItemClick(null, 0, 0);
        pictures.performItemClick(null, 1, 1);
        ((ViewGroup) pictures.getParent()).getChildAt(0).performClick();
        handBack(upload, picker);
        uploadMode(upload);

        assertEquals(Arrays.asList("Today", "beach.jpg", "dog.png"), rows(upload, false));
        String root = DocsStandIn.request(email, "GET", DOCS + "/default/private/full/folder:root/contents", null, null);
        assertTrue(root.contains("<title>beach.jpg</title>") && root.contains("<title>dog.png</title>"));
    }

    @Test
    public void aVideoFromTheChooserAndACameraPhotoUpload() throws Exception {
        String email = "upload3@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        UploadActivity upload = openUpload(main);
        choose(upload, "Upload File");
        assertEquals("File selection", dialogTitle());

        ScreenSteps.installApp(Intent.ACTION_GET_CONTENT, null);
        File clip = deviceFile(Environment.DIRECTORY_MOVIES, "clip.mp4");
        choose(upload, "Upload Video");
        Intent chooser = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        uploadMode(upload);
        assertEquals(Arrays.asList("Today", "clip.mp4"), rows(upload, false));

        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        choose(upload, "Upload from Camera");
        Intent camera = shadowOf(upload).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        uploadMode(upload);
        assertEquals(Arrays.asList("Today", "clip.mp4", photo.getName()), rows(upload, false));

        File empty = deviceFile(Environment.DIRECTORY_MOVIES, "empty.mp4");
        Files.write(empty.toPath(), new byte[0]);
        choose(upload, "Upload Video");
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        uploadMode(upload);
        assertEquals(Arrays.asList("Today", "clip.mp4", photo.getName(), "empty.mp4"), rows(upload, false));
        String root = DocsStandIn.request(email, "GET", DOCS + "/default/private/full/folder:root/contents", null, null);
        assertTrue(root.contains("<title>clip.mp4</title>") && root.contains("<title>" + photo.getName() + "</title>")
                && root.contains("<title>empty.mp4</title>"));
    }

    @Test
    public void anUploadedFileOpensAndOneGoneFromTheServerFails() throws Exception {
        String email = "upload4@example.com";
        InsyncAndroidActivity main = Host.signIn(email);
        main.getApp().uploadHistoryDb.addUploadHistory(mainRow(main, "readme.txt").resourceId, main.getApp().currentAccount);
        main.getApp().uploadHistoryDb.addUploadHistory(mainRow(main, "Manual.pdf").resourceId, main.getApp().currentAccount);
        DocsStandIn.request(email, "DELETE", DOCS + "/default/private/full/" + mainRow(main, "Manual.pdf").resourceId, null, null);
        UploadActivity upload = openUpload(main);
        assertEquals(Arrays.asList("Today", "readme.txt", "Manual.pdf"), rows(upload, false));

        click(upload, "readme.txt");
        Host.idleUntil("the download", () -> "Open file".equals(dialogTitle()));
        ScreenSteps.installApp(Intent.ACTION_VIEW, "file");
        click(upload, "readme.txt");
        Intent view = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("Hello from the documents stand-in.\n", ScreenSteps.read(new File(view.getData().getPath())));

        click(upload, "Manual.pdf");
        Host.idleUntil("the failed download", () -> "Download Failed...".equals(dialogTitle()));
    }

    @Test
    public void tabsSettingsAndAccountSwitchGoBackToTheMainScreen() throws Exception {
        InsyncAndroidActivity main = Host.signIn("upload5@example.com");
        UploadActivity upload = openUpload(main);
        upload.findViewById(R.id.offline_button).performClick();
        handBack(main, upload);
        Host.startNext(main, OfflineActivity.class);

        upload = openUpload(main);
        upload.findViewById(R.id.files_button).performClick();
        handBack(main, upload);
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        upload = openUpload(main);
        ScreenSteps.menu(upload, "Settings");
        handBack(main, upload);
        Host.startNext(main, SettingsActivity.class);

        String before = mainRow(main, "Manual.pdf").resourceId;
        Host.addGoogleAccount("upload12@example.com", DocsStandIn.token("upload12@example.com"));
        upload = openUpload(main);
        upload.findViewById(R.id.profile_pic).performClick();
        Host.pickAccount("upload12@example.com");
        handBack(main, upload);
        Host.idleUntil("the other account's root", () -> mainRow(main, "Manual.pdf") != null
                && !mainRow(main, "Manual.pdf").resourceId.equals(before));
        assertEquals("upload12@example.com", main.getApp().currentAccount.name);
    }

    /** The device's media store, as far as a camera intent needs it: a scanned file keeps its own address. */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Each test's app is new, but the screen keeps its history store in a static field; cleared as in a new process. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(UploadActivity.class, "uploadHistoryDb", null);
    }

    /** The Upload tab; the system pauses the main screen under it (which remembers the account for upload mode). */
    private static UploadActivity openUpload(InsyncAndroidActivity main) {
        main.findViewById(R.id.upload_button).performClick();
        new Instrumentation().callActivityOnPause(main);
        return Host.startNext(main, UploadActivity.class);
    }

    /** Taps the upload button and the choice in its dialog. */
    private static void choose(UploadActivity upload, String choice) {
        upload.findViewById(R.id.start_upload_button).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (choice.equals(choices.getItemAtPosition(i)))
                choices.performItemClick(null, i, i);
        }
    }

    private static void click(UploadActivity upload, String name) {
        int pos = rows(upload, false).indexOf(name);
        upload.getListView().performItemClick(null, pos, pos);
    }

    private static String dialogTitle() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** The main screen's upload mode that the Upload screen started: OK uploads to the root, and its result goes back. */
    private static void uploadMode(UploadActivity upload) {
        InsyncAndroidActivity mode = Host.startNext(upload, InsyncAndroidActivity.class);
        Host.idleUntil("the folders to pick from", () -> mainRow(mode, "Archive") != null);
        mode.findViewById(R.id.btn_upload_ok).performClick();
        Host.idleUntil("the upload", mode::isFinishing);
        handBack(upload, mode);
    }

    /** The history's rows as shown: section titles, and file names (with their dates). */
    private static List<String> rows(UploadActivity upload, boolean dates) {
        List<String> ret = new ArrayList<String>();
        ListView list = upload.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            ret.add(header != null ? header.getText().toString() : ((TextView) row.findViewById(R.id.label)).getText()
                    + (dates ? " " + ((TextView) row.findViewById(R.id.label_subname)).getText() : ""));
        }
        return ret;
    }

    /** A history row as if the file had been uploaded that many days ago at that hour; returns its date. */
    private static String uploaded(String email, String resourceId, int daysAgo, int hour) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, -daysAgo);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        ContentValues row = new ContentValues();
        row.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_FILENAME, resourceId);
        row.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_ACCOUNT, email);
        row.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when.getTime()));
        new UploadHistoryDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert(UploadHistoryDatabaseHelper.TABLE_NAME, null, row);
        return row.getAsString(UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE);
    }

    /** A file in the device's public storage (pictures, videos), as the host put it there. */
    private static File deviceFile(String dir, String name) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("bytes of " + name).getBytes("UTF-8"));
        return f;
    }
}
