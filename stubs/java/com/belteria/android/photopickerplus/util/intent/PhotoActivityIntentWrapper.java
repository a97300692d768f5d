// Stand-in for the photo picker library's result wrapper: reads the pictures that the picker
// activity stand-in returned.
package com.belteria.android.photopickerplus.util.intent;

import android.content.Intent;

import com.belteria.android.photopickerplus.PhotoPickerActivity;
import com.belteria.sdk.collections.GCAccountMediaCollection;

public class PhotoActivityIntentWrapper {
    private final Intent intent;

    public PhotoActivityIntentWrapper(Intent intent) {
        this.intent = intent;
    }

    public GCAccountMediaCollection getMediaCollection() {
        GCAccountMediaCollection collection = new GCAccountMediaCollection();
        String[] urls = intent.getStringArrayExtra(PhotoPickerActivity.EXTRA_PICKED_URLS);
        if (urls != null) {
            for (String url : urls)
                collection.add(new GCAccountMediaCollection.Media(url));
        }
        return collection;
    }
}
