// Stand-in for the photo picker library's picker screen: lists the pictures on the device (the
// Pictures and DCIM folders of external storage) and returns the ones the user ticks, as file
// URLs, when the user presses Done.
package com.belteria.android.photopickerplus;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoPickerActivity extends ListActivity {
    public static final String EXTRA_MULTI_PICKER = "com.belteria.photopicker.MULTI_PICKER";
    public static final String EXTRA_PICKED_URLS = "com.belteria.photopicker.PICKED_URLS";

    private final List<File> pictures = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean multi = getIntent().getBooleanExtra(EXTRA_MULTI_PICKER, false);

        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        List<String> names = new ArrayList<String>();
        for (File picture : pictures)
            names.add(picture.getName());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPicked();
            }
        });
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        root.addView(done);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        setListAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names));
    }

    private void collectPictures(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory())
                collectPictures(f);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif"))
                pictures.add(f);
        }
    }

    private void returnPicked() {
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < pictures.size(); i++) {
            if (checked != null && checked.get(i))
                urls.add(Uri.fromFile(pictures.get(i)).toString());
        }
        if (urls.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PICKED_URLS, urls.toArray(new String[0])));
        }
        finish();
    }
}
