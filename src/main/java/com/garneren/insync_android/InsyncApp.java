/*
 * Holds application-wide state and shared icon lookups. Document icons are resolved from an
 * entry's kind, its resource id prefix or its content type, and are memoized in static maps. Those
 * maps are shared across the whole process, and lookups return images only after setResources has
 * been called. Profile icons are stored as email-named PNG files in a folder on external storage,
 * downloaded on demand and kept in iconCache by email. An image loader built at startup is handed
 * out through getSystemService under a custom name.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import com.darko.imagedownloader.ImageLoader;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.garneren.insync_android.db.AccountsDatabaseSource;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.db.UploadHistoryDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "ACRA_FORM_KEY_PLACEHOLDER")
public class InsyncApp extends Application {

	/**
	 * Maps each email to its profile drawable; loadProfileIconToCache and downloadProfileIcon
	 * write it, and getUserProfileIcon reads it.
	 */
	public static HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();

	public DocsClient client;
	public Account currentAccount;
	public GoogleAccountManager accountManager;
	public DocumentListEntry currentDocumentListEntry;
	public AccountsDatabaseSource accountsDb;
	public DocumentsDatabaseSource documentsDb;
	public UploadHistoryDatabaseSource uploadHistoryDb;
	
	/**
	 * Maps resource ids to drawables, filled lazily by getDrawableFromId.
	 */
	public static HashMap<Integer, Drawable> idToIcon = new HashMap<Integer, Drawable>();
	/**
	 * Shared by both icon lookups: resource-id keys are the text before the first ':', and
	 * content-type keys are the whole type string. Unknown keys are cached with the generic icon
	 * too.
	 */
	public static HashMap<String, Drawable> typeToIcon = new HashMap<String, Drawable>();
    
    private ImageLoader mImageLoader;
    
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        
        mImageLoader = createImageLoader(this);
        
        super.onCreate();
    }
	/**
	 * Shared folders are checked before plain folders; native documents go by resource id and all
	 * others by content type. The generic fallback also comes from getDrawableFromId, so the
	 * result is still null if resources were never set.
	 */
	public static Drawable getIconDrawableFromEntry(DocumentListEntry entry) {
		Drawable entryIcon;
		if(entry.isSharedFolder()) {
			entryIcon = InsyncApp.getDrawableFromId(R.drawable.ic_file_shared_folder);
		} else if(entry.isFolder()) {
			entryIcon = InsyncApp.getDrawableFromId(R.drawable.ic_file_folder);
		} else {
			if(entry.isNativeGoogleDoc()){
				entryIcon = getIconDrawableFromResourceId(entry.resourceId); //resourceId identifies the document type
			} else {
				entryIcon = getIconDrawableFromType(entry.getContentType());
			}
		}
		
		if(entryIcon == null) {
			entryIcon = InsyncApp.getDrawableFromId(R.drawable.ic_file_generic);
		}
		
		return entryIcon;
	}

	public static Drawable getIconDrawableFromResourceId(String resouceId) {
		Drawable myIcon;
		if(resouceId == null) {
			myIcon = InsyncApp.getDrawableFromId(R.drawable.ic_file_generic);
		} else {
			// The id must contain ':', because without one indexOf gives -1 and substring throws.
			// For "spreadsheet:abc", type is "spreadsheet", and the spreadsheet icon is cached
			// under that key.
			String type = resouceId.substring(0, resouceId.indexOf(':'));
			if(typeToIcon.containsKey(type)){
				myIcon = typeToIcon.get(type);
			} else {
				myIcon = getDrawableFromId(R.drawable.ic_file_generic);
				if(type.equals("document")) {
					myIcon = getDrawableFromId(R.drawable.ic_file_document);
				} else if(type.equals("spreadsheet")) {
					myIcon = getDrawableFromId(R.drawable.ic_file_spreadsheet);
				} else if(type.equals("presentation")) {
					myIcon = getDrawableFromId(R.drawable.ic_file_presentation);
				} else if(type.equals("drawing")) {
					myIcon = getDrawableFromId(R.drawable.ic_file_drawing);
				} else if(type.equals("pdf")) {
					myIcon = getDrawableFromId(R.drawable.ic_file_pdf);
				}
				typeToIcon.put(type, myIcon);
			}
		}
		
		return myIcon;
	}
	
	
	public static Drawable getIconDrawableFromType(String typeString) {
		Drawable ret;
		// A null type gets the generic document icon and is not cached.
		if(typeString == null) {
			ret = getDrawableFromId(R.drawable.generic_document);
		} else if(typeToIcon.containsKey(typeString)){
			ret = typeToIcon.get(typeString);
		} else {
			// Tests run in order: exact PDF first, then the image, audio and video prefixes, then
			// the InsyncUtils checks. For example, "image/png" maps to the image icon and is
			// cached under "image/png".
			if("application/pdf".equals(typeString)) {
				ret = getDrawableFromId(R.drawable.ic_file_pdf);
			} else if (typeString.startsWith("image/")) {
				ret = getDrawableFromId(R.drawable.ic_file_image);
			} else if (typeString.startsWith("audio/")) {
				ret = getDrawableFromId(R.drawable.ic_file_audio);
			} else if (typeString.startsWith("video/")) {
				ret = getDrawableFromId(R.drawable.ic_file_video);
			} else if (InsyncUtils.isWordDocument(typeString)) {
				ret = getDrawableFromId(R.drawable.ic_file_word);
			} else if (InsyncUtils.isPowerpoint(typeString)) {
				ret = getDrawableFromId(R.drawable.ic_file_powerpoint);
			} else if (InsyncUtils.isExcelSpreadsheet(typeString)) {
				ret = getDrawableFromId(R.drawable.ic_file_excel);
			} else {
				ret = getDrawableFromId(R.drawable.ic_file_generic);
			}
			
			typeToIcon.put(typeString, ret);
		}
		
		return ret;
	}
	
	public static Resources resources;
	/**
	 * Must be called before any icon lookup; until then getDrawableFromId returns null and caches
	 * nothing.
	 */
	public static void setResources(Resources r) {
		resources = r;
	}
	
	public static Drawable getDrawableFromId(Integer i) {
		Drawable myIcon = null;
		if(resources != null) {
			if(!idToIcon.containsKey(i)) {
				Drawable temp = resources.getDrawable(i);
				// A null drawable is not stored, so the next call for this id tries again.
				if(temp == null) {
					return myIcon;
				}
				idToIcon.put(i, temp);
			}
			myIcon = idToIcon.get(i);
		}
		
		return myIcon;
	}

	public void setCurrentDocumentListEntry(DocumentListEntry entry) {
		currentDocumentListEntry = entry;
	}

	public void setCurrentAccount(Account account) {
		currentAccount = account;
	}


	public Drawable getUserProfileIcon(String email) {
		// Returns null both when the email has no entry and when the stored drawable is null,
		// which Drawable.createFromPath gives for a file it can't decode.
		if(iconCache.containsKey(email)) {
			return iconCache.get(email);
		}
		
		return null;
	}
	
	/**
	 * Loads an already saved icon from the same path that downloadProfileIcon writes to. Does
	 * nothing if the email is already cached or the file is missing.
	 */
	public void loadProfileIconToCache(String email) {
		//Check to see if the user profile icon exists
		if(!iconCache.containsKey(email)) {
			String filename = email + ".png";

			String currentDirectory = "Insync/profile_icons/";
			File directoryOut = Environment.getExternalStoragePublicDirectory("");

			File trueDir = new File(directoryOut, currentDirectory);
			File file = new File(trueDir, filename);
			
			if(file.exists()) {
				iconCache.put(email, Drawable.createFromPath(file.getAbsolutePath()));
			}
		}
	}
	
	public void downloadProfileIcon(String email, String link) {
		if(link != null) {
			File file = null;
			InputStream in = null;
			OutputStream os = null;
			try{
				//Check to see if the user profile icon exists
				String filename = email + ".png";

				String currentDirectory = "Insync/profile_icons/";
				File directoryOut = Environment.getExternalStoragePublicDirectory("");

				File trueDir = new File(directoryOut, currentDirectory);
				file = new File(trueDir, filename);
				// An existing file is reused without downloading, so an old icon stays until its
				// file is removed.
				if(!file.exists()) {
					// Creates the storage root and the icon folder before the output file is
					// opened; their results are not checked.
					directoryOut.mkdirs();
					trueDir.mkdirs();

					URL url = new URL(link);
					// Any exception here, including a failed cast of the URL content, goes to the
					// catch below.
					InputStream is = (InputStream) url.getContent();
					in = new BufferedInputStream(is);
					os = new FileOutputStream(file);
					Log.i("APP INSYNC", "Begin download: " + link);

					byte buffer[] = new byte[1024];
					int dataSize;
					long currentRead = 0;
					while ((dataSize = in.read(buffer)) != -1) {
						os.write(buffer, 0, dataSize);
						currentRead += dataSize;
					}

					// Both streams are closed before decoding, so the drawable is built from the
					// complete file.
					in.close();
					os.close();
					iconCache.put(email, Drawable.createFromPath(file.getAbsolutePath()));

					Log.i("APP INSYNC", "DONE download: " + link);
				} else {
					iconCache.put(email, Drawable.createFromPath(file.getAbsolutePath()));
				}
			}catch (Exception e) {
				// Any failure is logged and swallowed; iconCache gets no entry, so
				// getUserProfileIcon keeps returning null for this email. The streams are closed
				// and a partly written file is deleted, so the next call downloads it again.
				Log.e("Resources", "Error in fetching document icon", e);
				InsyncUtils.closeQuietly(in, os);
				if (os != null) file.delete();
			}
		}
	}
	
	// Creates the ImageLoader handed out by getSystemService("com.imagedownloader").
    private static ImageLoader createImageLoader(Context context) {
        ImageLoader imageLoader = new ImageLoader (context, R.drawable.placeholder_image_small);
        // The default bitmap size is 75 dp converted to pixels, which is 150 at a display density
        // of 2.0.
        imageLoader.setDefaultBitmapSize(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
                        context.getResources().getDisplayMetrics()));
        return imageLoader;
    }
    
    /**
     * Returns the loader only for the custom name, and it is null until onCreate has run. Any
     * other name goes to the platform lookup, so standard services still resolve.
     */
    @Override
    public Object getSystemService(String name) {
        if ("com.imagedownloader".equals(name)) {
            return mImageLoader;
        } else {
            return super.getSystemService(name);
        }
    }
}
