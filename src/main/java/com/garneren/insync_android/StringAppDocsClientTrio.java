package com.garneren.insync_android;

import com.garneren.insync_android.docs.DocsClient;

// groups a String, an InsyncApp and a DocsClient together
public class StringAppDocsClientTrio {
	/**
	 * Public fields, no copying; holds the three values passed together.
	 */
	public String first;
	public InsyncApp second;
	public DocsClient third;
	
	public StringAppDocsClientTrio(String f, InsyncApp s, DocsClient t) {
		first = f;
		second = s;
		third = t;
	}
}
