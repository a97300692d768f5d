/*
 * Checked exception type carrying no data beyond what Exception provides.
 */
package com.garneren.insync_android.oauth2;

public class NullAuthTokenException extends Exception {

	private static final long serialVersionUID = 5135386197602926242L;

}
