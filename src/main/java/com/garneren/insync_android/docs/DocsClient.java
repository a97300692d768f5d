/*
 * Talks to the Google Docs list feeds and a few Google JSON APIs over HTTP, parsing Atom replies
 * into feed and entry classes. Once setAuthToken has run, each request built from requestFactory
 * goes through initialize, which adds back-off, GData headers and the Atom parser, and registers
 * this object as interceptor and unsuccessful-response handler. A 401 reply calls
 * refreshAuthToken, which asks OAuth2Manager for a new token and waits until handleAuth stores it
 * and raises refreshFlag. Write calls build Atom XML bodies by hand from escaped user text, and
 * uploads use a session URL followed by chunked PUTs.
 */
package com.garneren.insync_android.docs;

import android.accounts.Account;
import android.util.Log;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.ExponentialBackOffPolicy;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.garneren.insync_android.InsyncAndroidActivity;
import com.garneren.insync_android.InsyncApp;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.oauth2.AuthHandler;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.oauth2.OAuth2Manager;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

public class DocsClient implements AuthHandler, HttpRequestInitializer,
		HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {

	static final String TAG = DocsClient.class.getName();

	static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
			.set("", "http://www.w3.org/2005/Atom")
			.set("app", "http://www.w3.org/2007/app")
			.set("batch", "http://schemas.google.com/gdata/batch")
			.set("docs", "http://schemas.google.com/docs/2007")
			.set("gAcl", "http://schemas.google.com/acl/2007")
			.set("gd", "http://schemas.google.com/g/2005")
			.set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
			.set("xml", "http://www.w3.org/XML/1998/namespace");

	private HttpTransport transport;
	public HttpRequestFactory requestFactory;
	private JsonFactory jsonFactory;
	public InsyncApp app;
	/**
	 * Shared by all instances: handleAuth sets refreshFlag and refreshAuthToken waits on it, while
	 * isRefreshing keeps a second caller from starting another authorize call during a refresh.
	 */
	public static volatile boolean refreshFlag = false;
	private static volatile boolean isRefreshing = false;

	/**
	 * One back-off policy is shared by every request that initialize sets up.
	 */
	private static ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();

	/** Google login auth token; set once authenticated. */
	private String authToken = null;

	/** Returns the authToken. */
	public String getAuthToken() {
		return authToken;
	}

	/** Sets the authToken. */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
		// The factory is rebuilt with this object as initializer, so only requests built after a
		// token is set get the headers, interceptor and 401 handler.
		this.requestFactory = transport.createRequestFactory(this);
	}

	/**
	 * Blocks the caller until a new token arrives; without an app, account or account manager it
	 * returns at once and the token is left as it was.
	 */
	public void refreshAuthToken() {
		Log.i("RDEBUG", "REFRESH");

		if (app == null || app.currentAccount == null
				|| app.accountManager == null) {
			return;
		}
		// A caller that finds a refresh already running skips the authorize call but still waits
		// below for the same refreshFlag.
		if (!isRefreshing) {
			refreshFlag = false;
			isRefreshing = true;
			OAuth2Manager
					.authorize_assumeAccepted(
							app.accountManager,
							app.currentAccount,
							true,
							this,
							InsyncAndroidActivity.SCOPE);
		}
		// Polls refreshFlag once a second; run() executes this loop on the calling thread, so the
		// method does not return until handleAuth sets the flag.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!refreshFlag) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) { /* do nothing */
					}
				}
			}
		});

		t.run();

		try {
			t.join();
		} catch (InterruptedException ie) {
		}

		// Cleared only after the wait, so every authorize call in between is suppressed.
		isRefreshing = false;
		Log.i("RDEBUG", "REFRESH DONE");
	}

	/** auth req header and gdata version header */
	public HttpRequest setNecessaryHeaders(HttpRequest request) {
		// Sends GData protocol version 3 and the login token, and adds an Atom parser so responses
		// can be read with parseAs into the feed classes.
		GoogleHeaders h = new GoogleHeaders();
		h.setApplicationName("Insync-InsyncAndroid/1.0");
		h.gdataVersion = "3";
		h.setGoogleLogin(authToken);
		request.setHeaders(h);
		AtomParser parser = new AtomParser(DICTIONARY);
		request.addParser(parser);
		return request;
	}

	public DocsClient(HttpTransport transport, JsonFactory jsonFactory,
			InsyncApp app) {
		this.transport = transport;
		this.jsonFactory = jsonFactory;
		this.app = app;
		// This first factory has no initializer; requests from it carry no auth until setAuthToken
		// replaces it.
		this.requestFactory = transport.createRequestFactory();
	}

	/** Escapes text for use in XML element content and quoted attributes. */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again, e.g. "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private HttpRequest buildGetRequest(DocsUrl url) throws IOException,
			NullAuthTokenException {
		// Only GET requests built here check for a token; the other builders send whatever headers
		// the current factory adds.
		if (authToken == null) {
			throw new NullAuthTokenException();
		}
		return requestFactory.buildGetRequest(url);
	}

	private HttpRequest buildDeleteRequest(String resourceId) throws IOException {
		GenericUrl url = new GenericUrl(
				"https://docs.google.com/feeds/default/private/full/"
						+ resourceId);
		HttpRequest ret = requestFactory.buildDeleteRequest(url);
		// "If-Match: *" makes the delete apply whatever the entry's current etag is.
		ret.getHeaders().put("If-Match", "*");
		return ret;
	}

	private HttpRequest buildSearchRequest(String query) throws IOException {
		// The query is URL-encoded before it is appended as the title filter, so spaces and "&" in
		// it stay inside the parameter.
		String s = URLEncoder.encode(query);
		GenericUrl url = new GenericUrl(
				"https://docs.google.com/feeds/default/private/full/?title="
						+ s);
		return requestFactory.buildGetRequest(url);
	}

	<F extends Feed> F executeGetFeed(DocsUrl url, Class<F> feedClass)
			throws IOException, NullAuthTokenException {
		HttpRequest request = buildGetRequest(url);
		return request.execute().parseAs(feedClass);
	}

	public UserMetadataEntry executeGetUserMetadata() throws IOException,
			NullAuthTokenException {
		HttpRequest request = buildGetRequest(new DocsUrl(
				"https://docs.google.com/feeds/metadata/default"));
		return request.execute().parseAs(UserMetadataEntry.class);
	}

	public DocumentListFeed executeGetDocumentListFeed(DocsUrl url)
			throws IOException, NullAuthTokenException {
		return executeGetFeed(url, DocumentListFeed.class);
	}

	public DocumentListChangeFeed executeGetDocumentChangeFeed(String changestamp)
			throws IOException, NullAuthTokenException {
		Log.i("DOCSCLIENT",
				"MYURL = https://docs.google.com/feeds/default/private/changes?showroot=true&start-index="
						+ changestamp);
		// The changestamp is passed as start-index, so the feed lists changes from that point on.
		return executeGetFeed(
				new DocsUrl(
						"https://docs.google.com/feeds/default/private/changes?showroot=true&start-index="
								+ changestamp), DocumentListChangeFeed.class);
	}

	public AccessControlListFeed executeGetAccessControlListFeed(DocsUrl url)
			throws IOException, NullAuthTokenException {
		return executeGetFeed(url, AccessControlListFeed.class);
	}

	public DocumentListFeed executeSearchDocument(String query)
			throws IOException {
		Log.i(TAG, "Searching for " + query);
		HttpRequest request = buildSearchRequest(query);
		return request.execute().parseAs(DocumentListFeed.class);
	}

	public String executeDeleteDocument(String resourceId) throws IOException {
		Log.i(TAG, "Trying to delete resId=" + resourceId);
		HttpRequest request = buildDeleteRequest(resourceId);
		return request.execute().parseAsString();
	}

	public String executeRenameDocument(DocumentListEntry entry, String newname)
			throws IOException {

		Log.i(TAG, "Trying to rename " + entry.getFilename() + " to "
				+ newname);
		String editLink = entry.getEditLink();
		// Returns a marker string rather than throwing when the entry has no edit link.
		if (editLink == null) {
			return "NO EDIT LINK!";
		}
		HttpRequest request = requestFactory.buildPutRequest(
				new GenericUrl(editLink), null);
		String escapedName = escapeXml(newname);
		// Native Google documents get only a new title; other files also get docs:filename so the
		// stored file name changes with it.
		String myContent = ("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:docs=\"http://schemas.google.com/docs/2007\""
				+ " xmlns:gd=\"http://schemas.google.com/g/2005\">" + "<title>"
				+ escapedName + "</title>" + (entry.isNativeGoogleDoc() ? ""
				: ("<docs:filename>" + escapedName + "</docs:filename>"))
				+ "</entry>");
		Log.i(TAG, "CONTENT = " + myContent);
		request.setContent(new ByteArrayContent("application/atom+xml", myContent
				.getBytes()));
		// Overwrites the entry regardless of its etag.
		request.getHeaders().put("If-Match", "*");

		return request.execute().parseAsString();
	}

	public HttpResponse getDocumentMediaResponse(DocumentListEntry entry)
			throws IOException, NullAuthTokenException {
		Log.i("RDEBUG", "GETDOCUMENTMEDIARESPONSE");

		if (entry == null) {
			throw new IOException("No document found.");
		}
		
		// The download link is read from the entry's content, so an entry without it cannot be
		// fetched.
		if(entry.content == null){
			throw new IOException("No document content found.");
		}

		// TODO: add content-type checking, and download as appropriate extension!!
		String dl_link = entry.getDownloadLink();

		String dl_type = entry.getContentType();

		Log.i("TINAPAY!", dl_type);

		Log.i("TINAPAY!", "Downloading.. " + dl_link);

		// Goes through buildGetRequest, so a missing token raises NullAuthTokenException before
		// any request is sent.
		HttpRequest request = buildGetRequest(new DocsUrl(dl_link));
		return request.execute();
	}

	public HttpResponse getDocumentMediaResponse(DocumentListEntry entry,
			DocumentsDatabaseSource documentsDb, Account account)
			throws IOException, NullAuthTokenException {
		Log.i("RDEBUG", "GETDOCUMENTMEDIARESPONSE WITH REDOWNLOAD ENTRY");
		try {
			return getDocumentMediaResponse(entry);
		} catch (HttpResponseException hre) {
			// Only a 403 counts as an expired download link, and it is retried once with a
			// refreshed entry. Any other HTTP error is thrown on to the caller.
			if (hre.getStatusCode() == 403) {
				Log.i(TAG,
						"Invalid download link! Try to download document list entry again!");
				// first download the entry again
				DocumentListEntry newEntry = redownloadEntry(entry);
				// then update in db
				if (newEntry != entry) {
					documentsDb.addOrUpdateDocument(newEntry, account);
				}
				return getDocumentMediaResponse(newEntry);
			}
			throw hre;
		}
	}

	public HttpResponse executeCreateNewFolder(String foldername,
			DocumentListEntry parentFolder) throws IOException {
		// A parent that is not a folder yields null and no request; a null parent creates the
		// folder in the root feed.
		if (parentFolder != null) {
			if (!parentFolder.isFolder()) {
				return null;
			}
		}
		String uploadLink;
		if (parentFolder == null) {
			uploadLink = "https://docs.google.com/feeds/default/private/full";
		} else {
			uploadLink = ("https://docs.google.com/feeds/default/private/full/"
					+ parentFolder.resourceId + "/contents");
		}
		GenericUrl uploadURL = new GenericUrl(uploadLink);
		HttpRequest request = requestFactory.buildPostRequest(uploadURL, null);
		String contentString = ("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" "
				+ "term=\"http://schemas.google.com/docs/2007#folder\"/>"
				+ "<title>" + escapeXml(foldername) + "</title>" + "</entry>");
		request.setContent(new ByteArrayContent("application/atom+xml",
				contentString.getBytes()));
		return request.execute();
	}

	public String executeAddUserToDocument(DocumentListEntry doc, String user)
			throws IOException {
		String uploadLink = "https://docs.google.com/feeds/default/private/full/"
				+ doc.resourceId + "/acl";
		GenericUrl uploadURL = new GenericUrl(uploadLink);
		// Adds the user as a writer; the address is escaped before going into the scope attribute.
		HttpRequest request = requestFactory.buildPostRequest(uploadURL, null);
		String contentString = (
				"<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gAcl='http://schemas.google.com/acl/2007'>"
						+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/acl/2007#accessRule'/>"
						+ "<gAcl:role value='writer'/>"
						+ "<gAcl:scope type='user' value='" + escapeXml(user) + "'/>"
						+ "</entry>");
		request.setContent(new ByteArrayContent("application/atom+xml",
				contentString.getBytes()));

		return request.execute().parseAsString();
	}

	public String executeDeleteUserToDocument(DocumentListEntry doc,
			AccessControlListEntry user) throws IOException {
		// The rule's own edit link addresses it, so the doc argument is not needed to delete it.
		String editLink = user.getEditLink();
		if (editLink == null) {
			return "NULL EDIT LINK!";
		}
		GenericUrl editURL = new GenericUrl(editLink);
		HttpRequest request = requestFactory.buildDeleteRequest(editURL);

		return request.execute().parseAsString();
	}

	public String executeChangeUserPermissionToDocument(
			DocumentListEntry doc, AccessControlListEntry user,
			String newPermission) throws IOException {
		String editLink = user.getEditLink();
		if (editLink == null) {
			return "NULL EDIT LINK!";
		}
		GenericUrl editURL = new GenericUrl(editLink);
		// Replaces the whole rule: the role XML comes from newPermission and the scope keeps the
		// rule's existing user.
		HttpRequest request = requestFactory.buildPutRequest(editURL, null);
		request.getHeaders().put("If-Match", "*");

		// TODO: do properly with split - currently only allows 1 role say
		String contentString = ("<entry xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:gAcl='http://schemas.google.com/acl/2007'"
				+ " xmlns:gd='http://schemas.google.com/g/2005'>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind'"
				+ " term='http://schemas.google.com/acl/2007#accessRule'/>"
				+ AccessControlListRole.getXMLFormat(newPermission)
				+ "<gAcl:scope type='user' value='" + escapeXml(user.getName()) + "'/>"
				+ "</entry>");

		request.setContent(new ByteArrayContent("application/atom+xml",
				contentString.getBytes()));
		return request.execute().parseAsString();
	}

	public String executeAvailableToAllWithLink(DocumentListEntry entry)
			throws IOException {
		String uploadLink = "https://docs.google.com/feeds/default/private/full/"
				+ entry.resourceId + "/acl";
		GenericUrl uploadURL = new GenericUrl(uploadLink);
		HttpRequest request = requestFactory.buildPostRequest(uploadURL, null);

		// Posts a default-scope reader rule wrapped in withKey; the key is a random number below
		// 100000 followed by "key", e.g. 4217 gives "4217key".
		String contentString = (
				"<entry  xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gAcl='http://schemas.google.com/acl/2007' xmlns:gd='http://schemas.google.com/g/2005'>"
						+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/acl/2007#accessRule'/>"
						+ "<gAcl:withKey key='"
						+ new SecureRandom().nextInt(100000)
						+ "key'>" + "<gAcl:role value='reader' /></gAcl:withKey>"
						+ "<gAcl:scope type='default' /></entry>");

		request.setContent(new ByteArrayContent("application/atom+xml",
				contentString.getBytes()));
		return request.execute().parseAsString();
	}

	public boolean uploadFile(File file, DocumentListEntry parentFolder)
			throws IOException {
		String uploadLink;
		// Starts a resumable upload: this POST carries only the title, while the file's type and
		// size go in the X-Upload headers.
		if (parentFolder != null) {
			uploadLink = parentFolder.getUploadLink();
		} else {
			// upload to user's root folder
			uploadLink = "https://docs.google.com/feeds/upload/create-session/default/private/full/?convert=false";
		}
		GenericUrl uploadURL = new GenericUrl(uploadLink);
		String filetype = InsyncUtils.getMimeType(file.getName());
		String totalbytesString = (new Long(file.length()).toString());
		HttpRequest request = requestFactory.buildPostRequest(uploadURL, null);
		request.getHeaders().set("Content-Length", "0");
		request.getHeaders().set("X-Upload-Content-Type", filetype);
		request.getHeaders()
				.set("X-Upload-Content-Length", totalbytesString);

		String mycontent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\"><title>"
				+ escapeXml(file.getName()) + "</title></entry>";
		request.setContent(new ByteArrayContent("application/atom+xml",
				mycontent.getBytes()));

		HttpResponse response = request.execute();
		// The Location header of the reply is the session URL that the chunk PUTs are sent to.
		String nextLocation = response.getHeaders().get("Location").toString();
		Log.i("UPLOAD INSYNC", "NEXT LOC = " + nextLocation);
		// Chunks are at most 512 KiB (524288 bytes).
		byte[] bytes = new byte[524288];
		FileInputStream fis;
		int len;
		long startIdx = 0;
		fis = new FileInputStream(file);
		byte[] contentBytes;

		while (true) {
			// At end of file read returns -1, which becomes 0, so a zero-length PUT is sent to ask
			// the server for the upload's status.
			len = Math.max(fis.read(bytes), 0);
			contentBytes = new byte[len];
			System.arraycopy(bytes, 0, contentBytes, 0, len);
			ByteArrayContent content = new ByteArrayContent(filetype,
					contentBytes);

			HttpRequest newRequest = requestFactory.buildPutRequest(
					new GenericUrl(nextLocation), content);

			// For a 1,000,000-byte file the first chunk is "bytes 0-524287/1000000" and the
			// second, with startIdx 524288 and len 475712, is "bytes 524288-999999/1000000".
			long endIdx = (startIdx + len - 1);
			String contentRange = len == 0 ? "bytes */" + totalbytesString
					: ("bytes " + startIdx + "-" + endIdx + "/" + totalbytesString);
			newRequest.getHeaders().set("Content-Type", filetype);
			newRequest.getHeaders().set("Content-Length", "" + len);
			newRequest.getHeaders().set("Content-Range", contentRange);
			Log.i("UPLOAD INSYNC", "ATTEMPTING UPLOAD = " + nextLocation);
			Log.i("UPLOAD INSYNC", "Content-Range = " + contentRange);
			HttpResponse newResponse = newRequest.execute();
			// 404 and 410 end the upload with false; any other status from 400 up re-sends the
			// same chunk request.
			while (newResponse.getStatusCode() >= 400) {
				// upload failed, retry
				if (newResponse.getStatusCode() == 404
						|| newResponse.getStatusCode() == 410) {
					// updating upload url failed
					fis.close();
					return false;
				}
				Log.i("UPLOAD INSYNC",
						"RESPONSE = " + newResponse.getStatusMessage());
				Log.i("UPLOAD INSYNC", "ATTEMPTING UPLOAD = " + nextLocation);
				newResponse = newRequest.execute();
			}
			Log.i("UPLOAD INSYNC",
					"RESPONSE = " + newResponse.getStatusMessage());

			// 201 means the whole file is stored; 308 means the chunk was accepted and the next
			// one goes to the Location the server returns.
			switch (newResponse.getStatusCode()) {
			case 201:
				Log.i("UPLOAD INSYNC", "DONE UPLOAD");
				fis.close();
				return true;
			case 308:
				// Moves the start of the next Content-Range past the bytes just sent.
				startIdx += len;
				nextLocation = newResponse.getHeaders().get("Location")
						.toString();
				break;
			default:
				fis.close();
				return false;
			}

		}
	}

	public GoogleAccountInfo getUserProfile() {
		DocsUrl url = new DocsUrl(
				"https://www.googleapis.com/oauth2/v1/userinfo?alt=json");

		try {
			HttpRequest request = requestFactory.buildGetRequest(url);
			// Sets the same headers as setNecessaryHeaders but adds no Atom parser, since the
			// reply is JSON read by hand below.
			GoogleHeaders h = new GoogleHeaders();
			h.setApplicationName("Insync-InsyncAndroid/1.0");
			h.gdataVersion = "3";
			h.setGoogleLogin(authToken);
			request.setHeaders(h);
			String response = request.execute().parseAsString();
			Log.i("RESPONSE INFO", response);
			return InsyncAndroidActivity.JSON_FACTORY
					.fromString(response, GoogleAccountInfo.class);
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure, including an HTTP error, gives null instead of an exception.
			return null;
		}
	}

	public DocumentListEntry redownloadEntry(DocumentListEntry entry)
			throws NullAuthTokenException, IOException {
		HttpRequest request = buildGetRequest(new DocsUrl(
				"https://docs.google.com/feeds/default/private/full/"
						+ entry.resourceId));
		// Any failure, including an error status or 304 for an unchanged etag, returns the passed
		// entry itself. Callers compare by identity to tell whether new data arrived.
		request.getHeaders().put("If-None-Match", entry.etag);
		// With If-None-Match the server can answer 304 when the etag is unchanged.
		DocumentListEntry newentry;
		try {
			newentry = request.execute().parseAs(DocumentListEntry.class);
		} catch (Exception e) {
			Log.e("DocsClient", e.getMessage(), e);
			Log.i("DocsClient", "No changes for new entry");
			return entry;
		}
		return newentry;
	}

	/**
	 * Returns the part after the first colon, e.g. "document:abc" gives "abc"; an id without a
	 * colon throws ArrayIndexOutOfBoundsException.
	 */
	public static String getResourceIdSuffix(String resourceId) {
		return resourceId.split(":")[1];
	}

	@Override
	public void handleAuth(Account account, String authToken) {
		// The token is stored and the factory rebuilt before the flag is raised, so a waiting
		// refreshAuthToken returns with the new token already in place.
		setAuthToken(authToken);
		refreshFlag = true;
		Log.i("RDEBUG", "REFRESH FLAG = true");
	}

	public String shortenURL (String url){
		try {
			HttpRequest request = requestFactory
					.buildPostRequest(new GenericUrl("https://www.googleapis.com/urlshortener/v1/url"), null);

			// The long URL is sent as JSON field longUrl, and the shortened URL is read from the
			// reply's id field.
			HashMap<String, String> data = new HashMap<String,String>();
			data.put("longUrl", url);
			JsonHttpContent content = new JsonHttpContent(new JacksonFactory(),
					data);
			 request.setContent(content);
			 request.setReadTimeout(60000);
			 request.setConnectTimeout(60000);
			 String response = request.execute().parseAsString();
			 Log.i("RDEBUG", "URL SHORTEN LINK: " + response);
			 UrlShortenerResponse info = InsyncAndroidActivity.JSON_FACTORY
						.fromString(response, UrlShortenerResponse.class);
			 return info.id;
		} catch (IOException e) {
			// On failure the exception is printed and null is returned.
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public boolean handleResponse(HttpRequest request, HttpResponse response,
			boolean supportsRetry) throws IOException {
		// Returning true lets the HTTP library retry the request once refreshAuthToken has stored
		// a new token; other errors are not handled here.
		if (response.getStatusCode() == 401) {
			// refresh token
			refreshAuthToken();

			return true;
		}
		return false;
	}

	@Override
	public void intercept(HttpRequest request) throws IOException {
		// Reads the field once so the header uses one value even if a refresh replaces the token
		// at the same time.
		String authToken = this.authToken;
		if (authToken != null) {
			request.getHeaders().setAuthorization("OAuth " + authToken);
		}
	}

	@Override
	public void initialize(HttpRequest request) throws IOException {
		// Called for each request from the factory that setAuthToken builds, so all of them share
		// the back-off, the headers and this object's 401 handling.
		request.setBackOffPolicy(backOffPolicy);
		setNecessaryHeaders(request);
		request.setInterceptor(this);
		request.setUnsuccessfulResponseHandler(this);
	}

}
