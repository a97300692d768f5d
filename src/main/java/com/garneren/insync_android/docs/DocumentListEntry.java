/*
 * Represents one item of a document-list feed: the @Key fields are filled from the feed, and the
 * plain fields hold local state such as the download path, the export choice and whether the item
 * has been pulled. Shared sentinel instances, built by the private int constructor with one flag
 * set, stand for non-document rows in a list and are recognised by reference in isScourge. Most
 * type and link answers come from the resourceId prefix. Several getters compute a value on first
 * call and cache it in a private field that the matching setter overwrites. The chosen
 * exportFormat drives both the filename extension and the download link.
 */
package com.garneren.insync_android.docs;

import android.os.Environment;

import com.google.api.client.util.Key;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;
import java.util.List;

public class DocumentListEntry extends Entry {

	/**
	 * These ids are only passed to the private constructor, where each one selects a single
	 * boolean flag.
	 */
	private static final int ID_EMPTY_FOLDER_CONSTANT       = 0;
	private static final int ID_UP_ONE_FOLDER_CONSTANT      = 1;
	private static final int ID_LOADING_FILE_CONSTANT       = 2;
	private static final int ID_SEARCH_FROM_SERVER_CONSTANT = 3;
	private static final int ID_SEARCH_FROM_SERVER_NONE     = 4;
	private static final int ID_NEW_FOLDER                  = 5;
	private static final int ID_PINCHOUT_HINT               = 6;

	/**
	 * isScourge compares against these instances by reference, so a new entry with the same flag
	 * set is not treated as a sentinel.
	 */
	public static DocumentListEntry SCOURGE_EMPTY_FOLDER                = new DocumentListEntry(ID_EMPTY_FOLDER_CONSTANT);
	public static DocumentListEntry SCOURGE_UP_ONE_FOLDER               = new DocumentListEntry(ID_UP_ONE_FOLDER_CONSTANT);
	public static DocumentListEntry SCOURGE_LOADING_FILE                = new DocumentListEntry(ID_LOADING_FILE_CONSTANT);
	public static DocumentListEntry SCOURGE_SEARCH_FROM_SERVER          = new DocumentListEntry(ID_SEARCH_FROM_SERVER_CONSTANT);
	public static DocumentListEntry SCOURGE_SEARCH_FROM_SERVER_NONE     = new DocumentListEntry(ID_SEARCH_FROM_SERVER_NONE);
	public static DocumentListEntry SCOURGE_NEW_FOLDER                  = new DocumentListEntry(ID_NEW_FOLDER);
	public static DocumentListEntry SCOURGE_PINCHOUT_HINT               = new DocumentListEntry(ID_PINCHOUT_HINT);

	@Key("id") public String id;

	@Key("content") public Content content;

	@Key("docs:filename") public String filename;
	@Key("gd:feedLink") public List<Link> feedLinks;
	@Key("gd:resourceId") public String resourceId;

	@Key("docs:md5Checksum") public String md5;
	/**
	 * The size is kept as the text the feed supplies, not as a number.
	 */
	@Key("docs:size") public String fsize;
	@Key("docs:suggestedFilename") public String suggestedFilename;
	@Key("author") public DocumentListEntryAuthor author;

	@Key("category") public List<Category> categories;

	//this is the actual version of this document object
	public String changeStamp = "1";

	/**
	 * For these cache fields null means not computed yet, so a getter whose lookup yields null
	 * repeats the lookup on every call.
	 */
	private String p_aclLink;

	private String p_editLink;
	private String p_iconFilename;
	private String p_iconUrl;
	private String parentResourceId;

	public String downloadPath;

	public String exportFormat;
	public  boolean isPulled;

	public boolean is_empty_folder_constant     = false;
	public boolean is_up_one_folder_constant    = false;
	public boolean is_loading_file_constant     = false;
	public boolean is_search_from_server_constant = false;
	public boolean is_search_from_server_none = false;
	public boolean is_new_folder = false;
	public boolean is_pinchout_hint = false;
	/**
	 * Null means unknown; isSharedFolder fills it the first time it gets past its folder and
	 * category checks.
	 */
	public Boolean isSharedFolder;
	public boolean offlineUpdated;

	private String icon_location;

	public DocumentListEntry() {
		is_empty_folder_constant = false;
		is_up_one_folder_constant = false;
		is_loading_file_constant = false;
		isSharedFolder = null;
	}

	/**
	 * Only the empty flag is set here; the other flags keep their false initialisers and
	 * isSharedFolder is left null by default.
	 */
	public DocumentListEntry(boolean empty) {
		this.is_empty_folder_constant = empty;
	}

	private DocumentListEntry(int constantID) {
		// Running the default constructor first clears the flags before the switch sets exactly
		// one; the pinch-out case falls into default, which has the same effect as a break.
		this();
		switch (constantID) {
			case ID_EMPTY_FOLDER_CONSTANT:
				this.is_empty_folder_constant = true;
				break;
			case ID_UP_ONE_FOLDER_CONSTANT:
				this.is_up_one_folder_constant = true;
				break;
			case ID_LOADING_FILE_CONSTANT:
				this.is_loading_file_constant = true;
				break;
			case ID_SEARCH_FROM_SERVER_CONSTANT:
				this.is_search_from_server_constant = true;
				break;
			case ID_SEARCH_FROM_SERVER_NONE:
				this.is_search_from_server_none = true;
				break;
			case ID_NEW_FOLDER:
				this.is_new_folder = true;
				break;
			case ID_PINCHOUT_HINT:
				this.is_pinchout_hint = true;
			default:
				break;
		}
	}

	/**
	 * Returns the first non-empty name of suggestedFilename, then filename, then title; title is
	 * checked only for null, so it may return an empty title.
	 */
	public String getFilename() {
		if (suggestedFilename != null && suggestedFilename.length() != 0)
			return suggestedFilename;

		if (filename != null && filename.length() != 0)
			return filename;

		if (title != null)
			return title;

		return "";
	}

	/**
	 * Writes to the same field that getFilename would read, so for a non-empty fname a later
	 * getFilename returns it; for example, with suggestedFilename "" and filename "a.txt",
	 * filename is replaced.
	 */
	public void setFilename(String fname) {
		if (suggestedFilename != null && suggestedFilename.length() != 0) {
			suggestedFilename = fname;
			return;
		}
		if (filename != null && filename.length() != 0) {
			filename = fname;
			return;
		}
		title = fname;

	}

	/**
	 * Returns null for anything that is not a folder; the resourceId is inserted into the path
	 * unencoded.
	 */
	public String getUploadLink() {
		if (isFolder() != true)
			return null;

		return "https://docs.google.com/feeds/upload/create-session/default/private/full/" + resourceId + "/contents?convert=false";
	}

	public String getAuthorString() {
		if (author != null)
			return author.toString();
		return "";
	}

	/**
	 * auth must not be null; an empty string clears the author.
	 */
	public void setAuthorFromString(String auth) {
		if (auth.length() == 0)
			this.author = null;
		else
			this.author = DocumentListEntryAuthor.fromString(auth);
	}

	public String getAuthorEmail() {
		return author != null ? author.email : null;
	}

	public String getAuthorEmailString() {
		String mail = getAuthorEmail();
		return mail != null ? mail : "";
	}

	@Override
	public String toString() {
		// Uses the raw filename field rather than getFilename, so the result can be null even when
		// a title exists.
		return filename;
	}

	public boolean isFolder() {
		if (resourceId == null)
			return false;

		return resourceId.startsWith("folder:");
	}

	/**
	 * For native documents a "pdf:" id gives ".pdf" and any other gives the export-format
	 * extension; other entries take the extension from the name through InsyncUtils.
	 */
	public String getFilenameExtension() {
		String filenameExtension;
		if (isNativeGoogleDoc()) {
			if (this.resourceId.startsWith("pdf:")) {
				filenameExtension = ".pdf";
			}
			else {
				filenameExtension = getExtensionFromExportFormat();
			}
		} else {
			filenameExtension = "." + InsyncUtils.getFileExtension(getFilename());
		}
		return filenameExtension;
	}

	/**
	 * A null or unrecognised exportFormat gives ".html".
	 */
	public String getExtensionFromExportFormat() {
		String filenameExtension = ".html";
		if (exportFormat != null) {
			if (exportFormat.equals("doc"))
				filenameExtension = ".doc";
			else if (exportFormat.equals("ppt"))
				filenameExtension = ".ppt";
			else if (exportFormat.equals("xls"))
				filenameExtension = ".xls";
			else if (exportFormat.equals("svg"))
				filenameExtension = ".svg";
		}
		return filenameExtension;
	}

	public String getDownloadFilename() {
		// For example, "document:abc" with exportFormat "doc" gives "document_abc.doc"; resourceId
		// must be non-null, because idToFilename calls replace on it.
		return idToFilename(resourceId) + getFilenameExtension();
	}

	/*
	 * ensure extension on filename for native google docs
	 */
	public String getReadableDownloadFilename() {
		String filename = getFilename();
		if (isNativeGoogleDoc()) {
			String extension = getFilenameExtension();
			// The extensions are all lower case, so lower-casing the name makes the check ignore
			// case: "Report.DOC" with ".doc" is left unchanged.
			String name = filename.toLowerCase();
			if (!name.endsWith(extension))
				filename += extension;
		}
		return filename;
	}

	public String getContentType() {
		if (content == null)
			return null;

		return content.type;
	}

	public String content_getType() {
		return content == null ? null : content.type;
	}

	public String content_getSrc() {
		return content == null ? null : content.src;
	}

	public boolean isExportable() {
		// PDFs are excluded even though isNativeGoogleDoc accepts "pdf:" ids, and a content source
		// is required because getDownloadLink edits it.
		return isNativeGoogleDoc() && !isPdf() && this.content != null && this.content.src != null;
	}

	/**
	 * Ids with other prefixes leave exportFormat unchanged.
	 */
	public void setDefaultExportFormat() {
		if (isExportable()) {
			if (resourceId.startsWith("presentation:"))
				exportFormat = "ppt";
			else if (resourceId.startsWith("spreadsheet:"))
				exportFormat = "xls";
			else if (resourceId.startsWith("document:"))
				exportFormat = "doc";
			else if (resourceId.startsWith("drawing:"))
				exportFormat = "svg";
		}
	}

	public void setExportFormat(String format) {
		// A format request is ignored for entries that cannot be exported.
		if (isExportable())
			exportFormat = format;
	}

	public String getDownloadLink() {
		if (this.content == null)
			return null;
		String link = this.content.src;
		// This call may store a default exportFormat on the entry as a side effect of building the
		// link.
		if (isExportable() && exportFormat == null)
			setDefaultExportFormat();
		if (exportFormat != null) {
			// Only the old format's parameter is replaced. So "...?id=x&exportFormat=doc&a=1" with
			// exportFormat "xls" becomes "...?id=x&exportFormat=xls&a=1".
			if (link.contains("&exportFormat=")) {
				// Link already has an export format. Need to replace the old export format with new one
				int formatStart = link.indexOf("&exportFormat=");
				// Starting the search one past formatStart skips the '&' that opens the parameter,
				// and -1 means the parameter runs to the end of the link.
				int formatEnd = link.indexOf('&', formatStart + 1);
				String exportQuerySubstring = formatEnd < 0 ? link.substring(formatStart)
						: link.substring(formatStart, formatEnd);
				link = link.replace(exportQuerySubstring, "&exportFormat=" + exportFormat);
			}
			else
				link += "&exportFormat=" + exportFormat;
		}
		return link;
	}

	private String _getIconUrl() {
		return Link.find(this.links, "http://schemas.google.com/docs/2007#icon");
	}

	public String getIconUrl() {
		if (p_iconUrl == null)
			p_iconUrl = _getIconUrl();
		return p_iconUrl;
	}

	public void setIconUrl(String loc) {
		p_iconUrl = loc;
	}
	
	/**
	 * Needs a non-null icon URL; when there is no '/', lastIndexOf gives -1 and the whole URL is
	 * returned, while ".../icons/doc.png" gives "doc.png".
	 */
	public String _getIconFilename() {
		String url = getIconUrl();
		int ind = url.lastIndexOf('/');
		return url.substring(ind + 1);
	}
	
	public String getIconFilename() {
		if (p_iconFilename == null)
			p_iconFilename = _getIconFilename();
		return p_iconFilename;
	}

	/**
	 * A non-empty resourceId is preferred, and the "self" link is used only without one.
	 */
	public String getSelfResourceID() {
		if (this.resourceId != null && this.resourceId.length() != 0)
			return this.resourceId;

		return Link.find(this.links, "self");
	}

	// returns the parent resource id
	// for root returns "folder:root"
	public String _getParentResourceID() {
		String resID = Link.find(this.links, "http://schemas.google.com/docs/2007#parent");
		if (resID != null) {
			int ind = resID.lastIndexOf('/');
			// Keeps the last path segment and decodes only its first "%3A", so a segment
			// "folder%3Aabc" becomes "folder:abc".
			resID = resID.substring(ind + 1).replaceFirst("%3A", ":");
		} else
			resID = "folder:root";

		return resID;
	}

	public String getParentResourceID() {
		if (this.parentResourceId == null)
			this.parentResourceId = _getParentResourceID();
		return this.parentResourceId;
	}

	public String getACLLink() {
		if (this.p_aclLink == null) {
			String acl = Link.find(this.feedLinks, "http://schemas.google.com/acl/2007#accessControlList");
			// The profile query is appended only when an ACL feed link was found.
			if (acl != null)
				acl += "?include-profile-info=true";
			this.p_aclLink = acl;
		}
		return this.p_aclLink;
	}

	public void setACLLink(String lnk) {
		this.p_aclLink = lnk;
	}

	public String getEditLink() {
		if (this.p_editLink == null)
			this.p_editLink = Link.find(this.links, "edit");
		return this.p_editLink;
	}

	public void setEditLink(String lnk) {
		this.p_editLink = lnk;
	}

	public String getIconFilePath() {
		// Builds a path under "Insync/icons" in the top-level external storage directory, named
		// after the last segment of the icon URL, which must be non-null.
		File mainFolder = Environment.getExternalStoragePublicDirectory("");
		File iconFolder = new File(mainFolder, "Insync/icons/");
		int ind = getIconUrl().lastIndexOf('/');

		String iconfname = getIconUrl().substring(ind + 1);
		File iconfname_file = new File(iconFolder, iconfname);
		return iconfname_file.getAbsolutePath();
	}

	public void setIconFilename(String fname) {
		p_iconFilename = fname;
	}

	public void setParentResourceId(String resId) {
		this.parentResourceId = resId;
	}

	public String getSerializedFeedLinks() {
		return Link.serializeLinks(this.feedLinks);
	}

	public void setFeedLinksFromString(String links) {
		this.feedLinks = Link.deserializeLinks(links);
	}

	public String getIconLocation() {
		return icon_location;
	}

	public void setIconLocation(String filename){
		this.icon_location = filename ;
	}

	public String getChangestamp() {
		// A null stamp is reported as "1", the same as the field's initial value.
		return changeStamp == null ? "1" : changeStamp;
	}

	/**
	 * Returns true if this is not a folder or if it is a folder that has already been pulled
	 */
	public boolean isFolderPulled() {
		// Entries that are not folders count as pulled, so callers only wait on folders.
		if (!isFolder())
			return true;

		return isPulled;
	}

	public boolean isSharedFolder() {
		if(!isFolder())
			return false;
		// Without categories the answer is false and nothing is cached, so a later call with
		// categories is still evaluated.
		if(categories == null)
			return false;
		if(isSharedFolder == null) 
			isSharedFolder = _isSharedFolder();
		return isSharedFolder;
	}
	/**
	 * Only the first category with the labels scheme and the shared term is decisive: it returns
	 * true only when its label is "shared". categories must be non-null.
	 */
	public boolean _isSharedFolder() {
		for (Category category : categories) {
			if ("http://schemas.google.com/g/2005/labels".equals(category.scheme) &&
					"http://schemas.google.com/g/2005/labels#shared".equals(category.term)) {
				if ("shared".equals(category.label))
					return true;
				else
					return false;
			}
		}
		return false;
	}
	public String getBrowserLink() {
		return Link.find(this.links, "alternate");
	}

	public static boolean isScourge(DocumentListEntry entry) {
		// Six sentinels are matched; the pinch-out hint instance is not among them.
		return entry == DocumentListEntry.SCOURGE_EMPTY_FOLDER || entry == DocumentListEntry.SCOURGE_LOADING_FILE
				|| entry == DocumentListEntry.SCOURGE_UP_ONE_FOLDER
				|| entry == DocumentListEntry.SCOURGE_SEARCH_FROM_SERVER
				|| entry == DocumentListEntry.SCOURGE_SEARCH_FROM_SERVER_NONE
				|| entry == DocumentListEntry.SCOURGE_NEW_FOLDER;
	}
	public boolean isOfflineUpdated(){
		return offlineUpdated;
	}
	public String getFeedLink() {
		return "https://docs.google.com/feeds/default/private/full/" + this.resourceId + "/contents";
	}

	/**
	 * Every colon is replaced, so "file:xyz" becomes "file_xyz", giving a name that can be used
	 * for a file.
	 */
	public static String idToFilename(String id) {
		return id.replace(':', '_');
	}

	public boolean isPdf() {
		if (resourceId == null)
			return false;

		return resourceId.startsWith("pdf:");
	}

	public boolean isDrawing() {
		if (resourceId == null)
			return false;

		return resourceId.startsWith("drawing:");
	}

	public boolean isExportableToHTML() {
		if (this.resourceId == null)
			return false;

		return this.resourceId.startsWith("document:") || this.resourceId.startsWith("spreadsheet:");
	}

	public boolean isNativeGoogleDoc() {
		// The prefixes are tested without a colon, so any non-null id not starting with "file" or
		// "folder" counts as native, including "pdf:" ids.
		return (this.resourceId != null)
				&& !(this.resourceId.startsWith("file")
				|| this.resourceId.startsWith("folder"));
	}

	public boolean hasCommenterRole() {
		if (this.resourceId == null)
			return false;

		// Tests only the "document" prefix, with no colon.
		return this.resourceId.startsWith("document");
	}

	/**
	 * A "document:" id is always true; for a "file:" id the content type decides through
	 * InsyncUtils, and other prefixes give false.
	 */
	public boolean isDocumentType() {
		boolean res = false;

		if (resourceId == null)
			res = false;
		else if (resourceId.startsWith("document:"))
			res = true;
		else if (resourceId.startsWith("file:"))
			res = InsyncUtils.isDocumentType(getContentType());

		return res;
	}
	/**
	 * Same rule as isDocumentType, with the "spreadsheet:" prefix and InsyncUtils' spreadsheet
	 * check.
	 */
	public boolean isSpreadsheetType() {
		boolean res = false;

		if (resourceId == null)
			res = false;
		else if (resourceId.startsWith("spreadsheet:"))
			res = true;
		else if (resourceId.startsWith("file:"))
			res = InsyncUtils.isSpreadsheetType(getContentType());

		return res;
	}

	/**
	 * Same rule as isDocumentType, with the "presentation:" prefix and InsyncUtils' presentation
	 * check.
	 */
	public boolean isPresentationType() {
		boolean res = false;

		if (resourceId == null)
			res = false;
		else if (resourceId.startsWith("presentation:"))
			res = true;
		else if (resourceId.startsWith("file:"))
			res = InsyncUtils.isPresentationType(getContentType());

		return res;
	}

}
