// Stand-in for the image-downloader library's ImageLoader: holds the placeholder image and the
// default bitmap size that the app gives it. Nothing in the app loads images through it.
package com.darko.imagedownloader;

import android.content.Context;

public class ImageLoader {
    private final Context context;
    private final int placeholderResId;
    private int defaultBitmapSize;

    public ImageLoader(Context context, int placeholderResId) {
        this.context = context;
        this.placeholderResId = placeholderResId;
    }

    public void setDefaultBitmapSize(int size) {
        this.defaultBitmapSize = size;
    }
}
