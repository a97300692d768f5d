/*
 * Carries the account id, email and picture fields, each filled from the key that matches its
 * name.
 */
package com.garneren.insync_android.docs;

import com.google.api.client.util.Key;

public class GoogleAccountInfo {

    @Key
    public String id;
    @Key
    public String email;
    @Key
    public String picture;
}
