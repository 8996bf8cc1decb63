/*
 * Downloads a response body to a file under a given directory and supplies the onProcess handlers
 * that the downloader calls. Data is streamed into a numbered temp file and then renamed onto the
 * target name, so the target is replaced only after the whole body is written. With caching on, an
 * existing file whose length matches is reused without reading the body. A progress listener, if
 * set, gets the start length and a running byte count after each chunk, and downloadedFileName
 * holds the final path, or null after a failure.
 */
package com.prinotix.network;

import android.content.Context;

import com.sa.tctap2018.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class BinaryFileDownloadRequest extends Request {
	/**
	 * Shared by all instances and incremented atomically per download, so temp names differ, e.g.
	 * data.tmp0, then data.tmp1, even when downloads run at once.
	 */
	protected static final AtomicInteger TEMP_FILE_INDEX = new AtomicInteger();
	protected static final String TEMP_FILE_NAME = "data.tmp";
	/**
	 * Target directory; the file name is appended after the platform separator.
	 */
	protected String donwloadFilePath;
	/**
	 * When null or empty, the HttpClient handler takes the last URL segment instead.
	 */
	protected String donwloadFileName;
	/**
	 * Set only by onProcess: the final path on success and null on failure.
	 */
	protected String downloadedFileName;
	protected OnFileDownloadRequestListener onFiledownloadListener;
	protected int processType;
	/**
	 * Bytes written so far in the current download; reset to 0 at the start of each write.
	 */
	protected long curDownloadSize;
	/**
	 * Last content-length header value; stays 0 when no such header has been seen.
	 */
	protected long totalDownloadSize;
	protected boolean callbackDownloadedSize;
	/**
	 * Off by default; when on, a target file of matching length is reused as it is.
	 */
	protected boolean useCache;

	public BinaryFileDownloadRequest(Context context, String donwloadFilePath) {
		super(context);
		init(donwloadFilePath, "");
	}

	public BinaryFileDownloadRequest(Context context, String donwloadFilePath, String donwloadFileName) {
		super(context);
		init(donwloadFilePath, donwloadFileName);
	}
	
	private void init(String donwloadFilePath, String donwloadFileName){
		this.donwloadFilePath = donwloadFilePath;
		this.donwloadFileName = donwloadFileName;
		this.callbackDownloadedSize = false;
		this.useCache = false;
	}

	public String getDownloadedFileName(){
		return this.downloadedFileName;
	}
	
	public long getCurrentDownloadedSize(){
		return curDownloadSize;
	}
	
	public long getTotalDownloadedFileSize(){
		return totalDownloadSize;
	}
	
	public boolean isCallbackDownloadedSize() {
		return callbackDownloadedSize;
	}

	public boolean setCallbackDownloadedSize(boolean callbackDownloadedSize) {
		this.callbackDownloadedSize = callbackDownloadedSize;
		return callbackDownloadedSize;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean isUseCache) {
		this.useCache = isUseCache;
	}

	public void setCallbackDownloadedSizeListener(OnFileDownloadRequestListener onFiledownloadListener){
		this.onFiledownloadListener = onFiledownloadListener;
	}

	@Override
	protected void onProcess(HttpClient httpClient, HttpResponse httpResponse) throws RequestException {
		Header header[] = httpResponse.getHeaders("content-length");
		for (Header h : header) {
			System.out.println("Key : " + h.getName() + " ,Value : "
					+ h.getValue());

			// With several content-length headers the last one wins. A non-numeric value throws
			// NumberFormatException outside the try below, so it leaves this method without
			// becoming a RequestException.
			totalDownloadSize = Long.parseLong(h.getValue());
		}

		if (onFiledownloadListener != null) {
			// Called before the cache check, so the listener hears of a start even when the cached
			// file is then reused and no onDownloading follows.
			onFiledownloadListener.onDownloadStart(this, totalDownloadSize);
		}

		if (donwloadFileName == null || donwloadFileName.length() == 0) {
			// The chosen name is stored in the field, so a reused request keeps the first URL's
			// name.
			donwloadFileName = getFileNameFromURL(requestURL);
		}

		String targetFile = donwloadFilePath + File.separator + donwloadFileName;
		try {
			HttpEntity httpEntity = httpResponse.getEntity();
			// getContentLength is -1 when the length is unknown, and no file has length -1, so an
			// unknown length always downloads.
			if (useCache && isSame(targetFile, httpEntity.getContentLength())) {
				this.downloadedFileName = targetFile;
			} else {
				InputStream inputStream = httpEntity.getContent();
				String tempFileName = donwloadFilePath + File.separator + TEMP_FILE_NAME
						+ TEMP_FILE_INDEX.getAndIncrement();
				File file = writeFile(httpEntity, inputStream, tempFileName);
				inputStream.close();

				File orfile = new File(targetFile);
				this.downloadedFileName = moveFile(file, orfile, true);

			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			this.downloadedFileName = null;
			throw new RequestException(context.getResources().getString(R.string.error_network_error), ERROR_NETWORK_ERROR);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.downloadedFileName = null;
			throw new RequestException(context.getResources().getString(R.string.error_write_file), ERROR_WRITE_FILE);
		}
	}
	
	@Override
	protected void onProcess(InputStream inputStream) throws RequestException {
		
		// The file is always named from the URL; a name given to the constructor is not used here.
		String fileName = getFileNameFromURL(requestURL);

		String targetFile = donwloadFilePath + File.separator + fileName;
		try {
			// The cache test here compares with available(), the bytes readable without blocking,
			// not a declared length.
			if (useCache && isSame(targetFile, inputStream.available())) {
				this.downloadedFileName = targetFile;
			} else {
				String tempFileName = donwloadFilePath + File.separator
						+ TEMP_FILE_NAME + TEMP_FILE_INDEX.getAndIncrement();
				File file = writeFile(inputStream, tempFileName);
				inputStream.close();

				File orfile = new File(targetFile);
				this.downloadedFileName = moveFile(file, orfile, true);

			}
		} catch (IllegalStateException ex) {
			// Unlike the HttpClient handler, the messages here append the exception text in
			// brackets.
			this.downloadedFileName = null;
			throw new RequestException(
					context.getResources().getString(
							R.string.error_network_error)
							+ "[" + ex.getMessage() + "]", ERROR_NETWORK_ERROR);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.downloadedFileName = null;
			throw new RequestException(
					context.getResources().getString(
							R.string.error_write_file)
							+ "[" + ex.getMessage() + "]", ERROR_WRITE_FILE);
		}
	}
	
	protected static String getFileNameFromURL(String fileURL){
		String fileName = null;
		String[] temp = fileURL.split("/");
		for (int j = temp.length - 1; j >= 0; j--) {
			if (temp[j].length() > 0) {
				fileName = temp[j];
				break;
			}
		}
		
		return fileName;
	}
	
	/**
	 * True only for a file that exists and has non-zero length.
	 */
	protected static boolean existFile(String fileName){
		File file = new File(fileName);
		return file.exists() && file.length() > 0;
	}

	protected static boolean isSame(String filename, long fileLength){
		File file = new File(filename);
		return file.exists() && file.length() == fileLength;
	}
	
	/**
	 * Deletes any old file at the path, then copies in 4096-byte chunks, resetting curDownloadSize
	 * and reporting the running total after each chunk; e.g. a 10000-byte body read in full
	 * buffers reports 4096, 8192, 10000. The output is closed even when a read fails; the input
	 * stream is left for the caller.
	 */
	protected File writeFile(HttpEntity httpEntity, InputStream is,
			String filepath) throws IOException {
		File file = new File(filepath);
		if (file.exists())
			file.delete();
		FileOutputStream fos = new FileOutputStream(file);

		try {
			byte[] buf = new byte[4096];
			int readLength = 0;
			curDownloadSize = 0;
			while ((readLength = is.read(buf)) > 0) {
				fos.write(buf, 0, readLength);
				curDownloadSize += readLength;
				if (onFiledownloadListener != null) {
					onFiledownloadListener.onDownloading(this, curDownloadSize);
				}
			}
			fos.flush();
		} finally {
			fos.close();
		}

		return file;
	}
	
	/**
	 * Same copy as the HttpEntity overload, without the entity argument.
	 */
	protected File writeFile(InputStream is, String filepath)
			throws IOException {
		File file = new File(filepath);
		if (file.exists())
			file.delete();
		FileOutputStream fos = new FileOutputStream(file);

		try {
			byte[] buf = new byte[4096];
			int readLength = 0;
			curDownloadSize = 0;
			while ((readLength = is.read(buf)) > 0) {
				fos.write(buf, 0, readLength);
				curDownloadSize += readLength;
				if (onFiledownloadListener != null) {
					onFiledownloadListener.onDownloading(this, curDownloadSize);
				}
			}
			fos.flush();
		} finally {
			fos.close();
		}

		return file;
	}

	/**
	 * With override set, an existing target is deleted before the rename; the returned path is the
	 * target's.
	 */
	protected String moveFile(File inputfile, File outputfile, boolean override)
			throws IOException {
		if (override && outputfile.exists()) {
			outputfile.delete();
		}
		// A failed rename is a failed write; the target was not written.
		if (!inputfile.renameTo(outputfile)) {
			throw new IOException("rename failed: " + outputfile.getPath());
		}

		return outputfile.getPath();
	}

}
