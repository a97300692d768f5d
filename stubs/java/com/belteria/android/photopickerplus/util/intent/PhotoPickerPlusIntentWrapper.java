// Stand-in for the photo picker library's intent wrapper: starts the picker activity stand-in
// (PhotoPickerActivity), for one picture or several.
package com.belteria.android.photopickerplus.util.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belteria.android.photopickerplus.PhotoPickerActivity;

public class PhotoPickerPlusIntentWrapper {
    private final Intent intent;

    public PhotoPickerPlusIntentWrapper(Context context) {
        intent = new Intent(context, PhotoPickerActivity.class);
    }

    public void setMultiPicker(boolean multiPicker) {
        intent.putExtra(PhotoPickerActivity.EXTRA_MULTI_PICKER, multiPicker);
    }

    public void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
