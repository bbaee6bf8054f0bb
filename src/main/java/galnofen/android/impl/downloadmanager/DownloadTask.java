/*
 * Downloads one entry's URL into its local file over HTTP on a thread pool, resuming with a byte
 * Range request when the entry allows it, and reports start, progress, pause and finish through
 * the DownloadManagerCallback fetched from the CallbackCenter. The constructor registers the task
 * as a network-status listener, and the first online notification submits the runnable to the
 * executor and unregisters the task. The runnable holds the passed-in ReentrantLock for the whole
 * download, so tasks sharing that lock run one at a time. While running, the task is listed in the
 * shared taskMap under its file name, and pause or cancel flags set from other threads are polled
 * between buffer reads.
 */
package galnofen.android.impl.downloadmanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerException;
import galnofen.android.impl.util.Conversion;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask implements UpdateNetworkStatusCallback {
	
	private static final Logger LOGGER = new Logger(DownloadTask.class);
	
	public enum MODE { START, RESUME };
	
	private static final int BUFFER_SIZE = 8 * 1024;
	/**
	 * Measured in percentage points of getProgress, so a report needs a gain of at least 11 points
	 * since the last one.
	 */
	private static final int PROGRESS_REPORT_INTERVAL = 10;
	/**
	 * Set from other threads through the setters and read by the download loop, hence atomic.
	 */
	private AtomicBoolean shouldPause = new AtomicBoolean(false);
	private AtomicBoolean shouldCancel = new AtomicBoolean(false);
	/**
	 * Requested mode; doDownload narrows it to false when the entry's stored headers do not allow
	 * byte ranges.
	 */
	private boolean isResume = false;
	private ReentrantLock lock;
	private CallbackCenter callbackCenter;
	
	private ConcurrentHashMap<String, DownloadTask> taskMap;
	private Entry entry;
	private ThreadPoolExecutor threadPoolExecutor;
	private Runnable runnable;
	
	public DownloadTask(final ReentrantLock lock, final Entry entry, CallbackCenter callbackCenter, ConcurrentHashMap<String, DownloadTask> taskMap, boolean isResume, ThreadPoolExecutor threadPoolExecutor) {
		this.lock = lock;
		this.entry = entry;
		this.callbackCenter = callbackCenter;
		this.taskMap = taskMap;
		this.isResume = isResume;
		this.threadPoolExecutor = threadPoolExecutor;
		
		runnable = new Runnable() {
			
			@Override
			public void run() {
				lock.lock();
				try{
					doDownload(entry);
				}catch (Exception e) {
					getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, e));
				}finally {
					lock.unlock();
				}
			}
		};
		
		// The runnable is submitted only from onUpdateNetworkStatus, so the download waits for the
		// next online status update.
		this.callbackCenter.addCallbackToSystemChannel(this);
	}
	
	@Override
	public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
		if (networkStatus.isOnline()) {
			threadPoolExecutor.execute(runnable);
			
			//remove from network observer
			callbackCenter.removeCallbackOnSystemChannel(this);
		}
	}
	
	private void doDownload(Entry entry) {
		LOGGER.d("start download, filename:" + entry.getFileName());
		// Keyed by file name; the outer finally removes the task on every exit path, including
		// pause and cancel.
		taskMap.put(entry.getFileName(), this);
		
		//update status
		try{
			entry.setStatus(Entry.STATUS.DOWNLOADING);
			getCallback().onDownloadStart(new DownloadEntry(entry));
			entry.save();
			
			URL downloadUrl = new URL(entry.getUrl());
			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			
			isResume = isResume && entry.isResumable();
			// The range starts at the current file length, so a 4000-byte partial file asks for
			// "bytes=4000-".
			if(isResume) {
				//byte range
				connection.setRequestProperty("Range", "bytes=" + Long.toString(entry.getDownloadFile().length()) + "-");
				//update notification
				getCallback().onDownloadProgressChange(new DownloadEntry(entry), getProgress(entry));
			}
			
			//enforce gzip off
			connection.setRequestProperty("Accept-Encoding", "identity");
			
			//connect to server
			connection.connect();
			int responseCode;
			
			// getContentLength gives -1 when the server sends no length, which keeps getProgress
			// at 0.
			entry.setContentLength(connection.getContentLength());
			entry.setContentType(connection.getContentType());
			entry.setExpiry(connection.getExpiration());
			// Stored so a later run can decide through Entry.isResumable whether resuming is
			// possible.
			entry.setHttpResponseHeader(mapListToJson(connection.getHeaderFields()));
			entry.save();
			boolean appendFile;
			responseCode = connection.getResponseCode();
			if(!isResume && responseCode == HttpURLConnection.HTTP_OK) {
				//OK
				appendFile = false;
			} else if(isResume && responseCode == HttpURLConnection.HTTP_PARTIAL) {
				//partial content, its length is what the file lacks
				appendFile = true;
				// A 206 length covers only the remaining bytes, so the bytes already on disk are
				// added: 4000 on disk plus 6000 remaining gives 10000. An unknown length (-1) is
				// left as is.
				if (entry.getContentLength() > 0) {
					entry.setContentLength(entry.getDownloadFile().length() + entry.getContentLength());
				}
			}else if(isResume && (responseCode == 416 || responseCode == HttpURLConnection.HTTP_OK)){
				//requested range not satisfiable, download from start
				appendFile = false;
				// On 416 a new connection without a Range header is opened and the body is read
				// from it; on 200 the server ignored the range and sent the whole body. In both
				// cases the file is overwritten.
				if (responseCode == 416) {
					connection.disconnect();
					connection = (HttpURLConnection) downloadUrl.openConnection();
					connection.setRequestProperty("Accept-Encoding", "identity");
					entry.setContentLength(connection.getContentLength());
				}
			}else {
				connection.disconnect();
				throw new IOException("response code:" + responseCode);
			}
			InputStream inputStream;
			OutputStream os;
			try {
				inputStream = new BufferedInputStream(connection.getInputStream());
				os = new FileOutputStream(entry.getDownloadFile(), appendFile);
			} catch (IOException e) {
				connection.disconnect();
				throw e;
			}
			byte[] data = new byte[BUFFER_SIZE];
			int count;
			// Starts from the current percentage so a resumed download does not report right away.
			int lastProgress = getProgress(entry);
			
			try{
				while((count = inputStream.read(data)) != -1) {
					// The check runs after a read but before the write, so the chunk just read is
					// dropped on pause and the file length still marks the correct resume offset.
					// Returning still runs the finally, which closes the streams and saves the
					// entry; on pause the saved status stays DOWNLOADING.
					if (shouldCancel.get()) {
						LOGGER.d("%s cancel", entry.getFileName());
						entry.delete(true);
						getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerCancelException.class, "Dwonload Cancel"));
						return;
					}else if(shouldPause.get()) {
						LOGGER.d("%s paused", entry.getFileName());
						getCallback().onDownloadPause(new DownloadEntry(entry));
						return;
					}

					//update download progress
					if ((getProgress(entry) - lastProgress) > PROGRESS_REPORT_INTERVAL) {
						lastProgress = getProgress(entry);
						// update notification
						getCallback().onDownloadProgressChange(new DownloadEntry(entry), lastProgress);
					}
					//write data to file
					os.write(data, 0, count);
				}
				entry.setStatus(Entry.STATUS.DOWNLOADED);
			}finally {
				connection.disconnect();
				inputStream.close();
				os.flush();
				os.close();
				entry.save();
			}
			
			if(entry.getStatus() == Entry.STATUS.DOWNLOADED) {
				LOGGER.d("download complete, filename:" + entry.getFileName());
				//success
				getCallback().onDownloadProgressChange(new DownloadEntry(entry), 100);
				
				// A null checksum skips verification; otherwise the file's MD5 from
				// Conversion.hash must match the stored string exactly under String.equals.
				boolean checkSumPass = false;
				if(entry.getChecksum() == null) {
					checkSumPass = true;
				}else {
					String fileChecksum = Conversion.hash(entry.getDownloadFile(), "MD5");
					if(entry.getChecksum().equals(fileChecksum)) {
						checkSumPass = true;
					}
				}
				
				if(checkSumPass) {
					getCallback().onDownloadFinish(new DownloadEntry(entry), null);
				}else {
					entry.delete(true);
					getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, "Checksum does not match"));
				}
			}
		}catch (Exception e) {
			// Any failure, including an unexpected response code, is reported as an error, and the
			// partial file is kept only when the entry is resumable so a later resume can continue
			// from it.
			getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, e));
			if(!entry.isResumable()) {
				entry.delete(true);
			}
		}finally {
			taskMap.remove(entry.getFileName());
		}
	}
	
	/**
	 * Looked up on every call from the default and system channels rather than cached.
	 */
	private DownloadManagerCallback getCallback() {
		return this.callbackCenter.getCallback(DownloadManagerCallback.class,
				this.callbackCenter.getChannelManager().getDefaultChannel(),
				this.callbackCenter.getChannelManager().getSystemChannel());
	}
	
	/**
	 * Percentage from the file size on disk, capped at 99 so 100 is sent only after the stream
	 * ends; 5000 of 10000 bytes gives 49. It is 0 when the length is unknown or the file is
	 * missing, and the long multiplication avoids int overflow.
	 */
	private int getProgress(Entry entry){
		int progress = 0;
		File downloadFile = entry.getDownloadFile();
		if (entry.getContentLength() > 0 && downloadFile.exists() ) {
			progress = (int) ((downloadFile.length() * 99) / entry.getContentLength());
			progress = progress > 99 ? 99 : progress;
		}
		
		
		return progress;
	}
	
	public void setShouldPause(boolean shouldPause) {
		this.shouldPause.set(shouldPause);
	}
	
	public void setShouldCancel(boolean shouldCancel) {
		this.shouldCancel.set(shouldCancel);
	}
	
	/**
	 * Each header name maps to a JSON array of its values; the null key HttpURLConnection uses for
	 * the status line is skipped. A JSON error stops the loop and returns the keys added so far.
	 */
	private JSONObject mapListToJson(Map<String, List<String>> map) {
		JSONObject json = new JSONObject();
		try{
			for(String key: map.keySet()) {
				if (key != null) {
					JSONArray value = new JSONArray(map.get(key));
					json.put(key, value);
				}
			}
		}catch (JSONException e) {
			LOGGER.d(e);
		}
		return json;
	}

    public Entry getEntry() {
        return entry;
    }
}
