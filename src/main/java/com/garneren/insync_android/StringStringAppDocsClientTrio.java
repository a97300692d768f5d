package com.garneren.insync_android;

import com.garneren.insync_android.docs.DocsClient;

/**
 * Holds two strings together with the app and a docs client
 */
public class StringStringAppDocsClientTrio {
	public String first;
	public String second;
	public InsyncApp third;
	public DocsClient fourth;
	
	public StringStringAppDocsClientTrio(String f, String s, InsyncApp app, DocsClient client) {
		first = f;
		second = s;
		third = app;
		fourth = client;
	}
}
