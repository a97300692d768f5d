// Stand-in for the photo picker SDK's media collection: the pictures the user chose in the
// picker, each with its file URL.
package com.belteria.sdk.collections;

import java.util.ArrayList;

public class GCAccountMediaCollection extends ArrayList<GCAccountMediaCollection.Media> {

    public static class Media {
        private final String url;

        public Media(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
