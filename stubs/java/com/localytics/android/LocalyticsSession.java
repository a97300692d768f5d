// Stand-in for the Localytics analytics client: the session opens, closes and "uploads", and
// this stand-in sends nothing anywhere.
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {

    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }
}
