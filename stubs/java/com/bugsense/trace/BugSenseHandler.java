// Stand-in for the BugSense crash-reporting service's client: the app only calls setup(), and
// this stand-in sends nothing anywhere.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void setup(Context context, String apiKey) {
    }
}
