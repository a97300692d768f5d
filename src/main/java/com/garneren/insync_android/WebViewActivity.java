/*
 * Shows content in a WebView in one of two modes chosen from the intent. When WEBVIEW_URL is set,
 * that URL loads at once. Otherwise WEBVIEW_RESOURCE_ID names a locally stored document, which
 * ExportEntryAsHTMLAsyncTask downloads as HTML into the download cache and then loads through a
 * file URL. In document mode, a tap overlay shows and hides the top bar, and tapping the bar acts
 * as back. The chrome client drives the progress bar, and the database, account and docs client
 * come from the shared InsyncApp.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.http.HttpResponse;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.utils.TapAwareRelativeLayout;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a web page, or a document exported as HTML, in a web view
 */
public class WebViewActivity extends Activity {
	private static final String TAG = "WebViewActivity";
	
	/**
	 * Intent extra keys: callers set the title and either the URL or the resource id.
	 */
	public static final String WEBVIEW_RESOURCE_ID = "com.garneren.insync_android." +
			"WebViewActivity.webview_resource_id";
	public static final String WEBVIEW_URL = "com.garneren.insync_android." +
			"WebViewActivity.webview_url";
	public static final String WEBVIEW_ENTRY_TITLE = "com.garneren.insync_android." +
			"WebViewActivity.entry_title";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
        setContentView(R.layout.web_view);
        
        Intent fromIntent = getIntent();
        
        TextView titleTextView = (TextView) findViewById(R.id.preview_title);
        String title = fromIntent.getStringExtra(WEBVIEW_ENTRY_TITLE);
        titleTextView.setText(title);
        
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled for every page this view loads, including the exported document.
        settings.setJavaScriptEnabled(true);
  
        mWebView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int progress) {
        		// Hide the bar once loading reaches 100 percent; any lower value shows it.
        		if(progress == 100) {
        			mProgressBar.setVisibility(View.GONE);
        		} else {
        			mProgressBar.setVisibility(View.VISIBLE);
        		}
        	}
        });
        
        mWebView.setWebViewClient(new SimpleWebViewClient());
        
        String url = getIntent().getStringExtra(WEBVIEW_URL);
        
        // No URL means document mode: the export runs in the background, and onPostExecute calls
        // setUrl when it finishes.
        if(url == null) {
        	String resourceId = getIntent().getStringExtra(WEBVIEW_RESOURCE_ID);
        	
        	ExportEntryAsHTMLAsyncTask task = new ExportEntryAsHTMLAsyncTask();
        	task.execute(resourceId);
        } else {
        	setUrl(url);
        }
        
        // Tap handling is wired only in document mode.
        if(url == null) {
        	// Make it tap aware
            TapAwareRelativeLayout tapOverlay = (TapAwareRelativeLayout) findViewById(R.id.tap_overlay);
            final RelativeLayout topBar = (RelativeLayout) findViewById(R.id.preview_topbar);
            topBar.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View v) {
					onBackPressed();
				}
            });
            
            tapOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (topBar.getVisibility() == View.GONE) {
						topBar.setVisibility(View.VISIBLE);						
					}
					else {
						topBar.setVisibility(View.GONE);						
					}
				}
			});
        }
	}
	
	private void setUrl(String url) {
		// Show web view
		findViewById(R.id.loading_overlay).setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mWebView.loadUrl(url);
	}
	
	private InsyncApp getApp() {
		// The application object is the shared InsyncApp, which holds the documents database,
		// current account and docs client.
		return (InsyncApp) getApplicationContext();
	}
	
	private DocumentsDatabaseSource getDocumentsDb() {
		return getApp().documentsDb;
	}
	
	private Account getCurrentAccount() {
		return getApp().currentAccount;
	}
	
	private DocsClient getDocsClient() {
		return getApp().client;
	}
	
	private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Load every link inside this web view instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
	
	private class ExportEntryAsHTMLAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background work has finished.
		 */
		private File file;
		
		private boolean isInsideDirectory(File dir, File f) throws IOException {
			// Canonical paths resolve .. and links, and the trailing separator keeps a sibling
			// such as Insync/ab2 from matching Insync/ab. Example: a download name of ../x
			// resolves outside the folder and fails the check.
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String resourceId = params[0];
			
			DocumentsDatabaseSource documentsDb = getDocumentsDb();
			Account account = getCurrentAccount();
			// Looks up the entry by resource id for the current account; the cursor is closed on
			// both branches.
			Cursor c = documentsDb.getDocumentByResourceId(resourceId, account);
			if (c.getCount() > 0) {
                c.moveToFirst();
                DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
                c.close();
                
                // Request an HTML export rather than the document's native format.
                entry.setExportFormat("html");

                DocsClient client = getDocsClient();
                InputStream is = null;
                OutputStream os = null;
                try {
                    HttpResponse response = client.getDocumentMediaResponse(
                            entry, documentsDb, account);
                    // A null response returns false, which onPostExecute turns into a failure
                    // toast.
                    if (response == null) {
                    	return false;
                    }

                    String currentDirectory = null;	
            		File root = InsyncAndroidActivity.getDownloadCacheDirectory();
            		// Files go under Insync/<account name>/ in the download cache.
            		currentDirectory = "Insync/" + account.name + "/";

                    File trueDestDir = new File(root, currentDirectory);
                    trueDestDir.mkdirs();

                    file = new File(trueDestDir, entry.getDownloadFilename());
                    if (!isInsideDirectory(trueDestDir, file)) {
                        Log.e(TAG, "Download filename leaves the cache folder");
                        return false;
                    }

                    // An existing file is reused as the preview without downloading again.
                    if (file.exists()) {
                        return true;
                    }

                    // write media content to file
                    is = response.getContent();
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // Copies in 1024-byte chunks and checks for cancellation before each write; a
                    // cancelled copy closes both streams and deletes the partial file.
                    while ((len = is.read(buffer)) != -1) {
                        if (isCancelled()) {
                            is.close();
                            os.close();
                            file.delete();
                            return false;
                        }
                        os.write(buffer, 0, len);
                    }
                    is.close();
                    os.close();
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    InsyncUtils.closeQuietly(is, os);
                    // A partial download must not be taken for the whole document next time.
                    if (file != null) file.delete();
                } catch (NullAuthTokenException e) {
                    // A missing auth token is logged and falls through to return false.
                    Log.e(TAG, e.getMessage(), e);
                }
			} else {
				c.close();
			}
			
            return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				mProgressBar.setVisibility(View.GONE);
				// Load the saved HTML through a file URL built from its absolute path.
				String url = "file://" + file.getAbsolutePath();
				setUrl(url);
			} else {
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "The preview could not be loaded", Toast.LENGTH_LONG).show();
			}
		}
	}
}
