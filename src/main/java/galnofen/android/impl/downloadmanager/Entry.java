/*
 * Holds the persistent record of one download: source URL, local file name, optional checksum,
 * caller cargo, and the response metadata that DownloadTask fills in. Changes are written through
 * the EntryAdapter by save, and delete marks the entry CANCELED, saves it, then removes the
 * record. The first constructor starts a new entry with an empty local file; the second rebuilds
 * one from stored fields, normalises its status and drops stale or expired records.
 */
package galnofen.android.impl.downloadmanager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import galnofen.android.impl.downloadmanager.adapter.EntryAdapter;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class Entry {
	
	private static Logger logger = new Logger(Entry.class);
	
	public static enum STATUS { INIT, PAUSED, DOWNLOADING, DOWNLOADED, CANCELED }
	private EntryAdapter entryAdapter;
	private Context context;
	
	private String fileName;
	private String url;
	private String checksum;
	private String contentType;
	private String networkType;
	private JSONObject cargo;
	private long expiry;
	private long contentLength;
	private JSONObject httpResponseHeader;
	
	private STATUS status;
	
	/**
	 * Throws IOException when the file cannot be created; an existing file is kept untouched, so
	 * leftover data is not truncated.
	 */
	public Entry(EntryAdapter entryAdapter, Context context, String filename, String url, String checksum, JSONObject cargo) throws IOException{
		this.entryAdapter = entryAdapter;
		this.context = context;
		this.fileName = filename;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		this.status = STATUS.INIT;
		
		//create new file
		File file = getDownloadFile();
		
		if(!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}
	
	public Entry(EntryAdapter entryAdapter, Context context, String filename, String url, String checksum, JSONObject cargo, long expiry, long contentLength, JSONObject httpResponseHeader, String status) {
		this.entryAdapter = entryAdapter;
		this.context = context;
		this.fileName = filename;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		this.expiry = expiry;
		this.contentLength = contentLength;
		this.httpResponseHeader = httpResponseHeader;
		// valueOf throws IllegalArgumentException for a name outside STATUS.
		this.status = STATUS.valueOf(status);
		
		switch (this.status) {
			case PAUSED: {
				break;
			}
			// DownloadTask's pause path leaves the status at DOWNLOADING, so paused downloads are
			// stored that way and become PAUSED here.
			case DOWNLOADING: {
				//reset status to PAUSED
				this.status = STATUS.PAUSED;
				save();
				break;
			}
			// A finished download whose file has gone loses only its record.
			case DOWNLOADED: {
				File file = getDownloadFile();
				if(!file.exists()) {
					delete(false);
				}
				break;
			}
			// CANCELED and INIT records are dropped together with their files.
			case CANCELED: {
				delete(true);
				break;
			}
			case INIT: {
				delete(true);
				break;
			}
		}
		
		// Runs after the status handling, so an expired entry of any status is removed along with
		// its file.
		if (isExpired()) {
			delete(true);
		}
	}
	
	void save() {
		this.entryAdapter.saveDownloadEntry(this);
	}
	
	void delete(boolean removeFile) {
		if (removeFile) {
			getDownloadFile().delete();
		}
		this.status = STATUS.CANCELED;
		this.save();
		this.entryAdapter.deleteDownloadEntry(this);
	}
	
	/**
	 * Resolved from the file name and context on every call.
	 */
	public File getDownloadFile() {
		return DownloadManager.getFile(fileName, context);
	}
	
	/**
	 * expiry holds epoch milliseconds from HttpURLConnection.getExpiration; 0 means no expiry.
	 */
	public boolean isExpired() {
		return expiry > 0 && expiry < (new Date()).getTime();
	}
	
	/**
	 * True only when the first stored Accept-Ranges value is exactly "bytes"; a missing header or
	 * empty array throws inside the try and gives false.
	 */
	boolean isResumable() {
		try{
			if(httpResponseHeader != null) {
				if(httpResponseHeader.optJSONArray("Accept-Ranges").getString(0).equals("bytes"))
					return true;
			}
		}catch (Exception e) {
		}
		return false;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getChecksum() {
		return checksum;
	}

	public JSONObject getCargo() {
		return cargo;
	}

	public long getExpiry() {
		return expiry;
	}
	
	public long getContentLength(){
		return this.contentLength;
	}

	public STATUS getStatus() {
		return status;
	}

	public String getContentType() {
		return contentType;
	}

	public JSONObject getHttpResponseHeader() {
		return httpResponseHeader;
	}

	void setHttpResponseHeader(JSONObject httpResponseHeader) {
		this.httpResponseHeader = httpResponseHeader;
	}

	void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	void setContentType(String contentType) {
		this.contentType = contentType;
	}

	void setStatus(STATUS status) {
		this.status = status;
	}

	void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
