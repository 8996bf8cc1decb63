/*
 * Writes a downloaded body to a local file as text rather than as bytes. Both writeFile overrides
 * delete any file already at the path, decode the incoming stream with a chosen charset and write
 * the characters through FileWriter, which encodes them in the platform default charset. Each
 * override returns the File that was written.
 */
package com.prinotix.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class TextFileDownloadRequest extends BinaryFileDownloadRequest {

	public final static String	DEFAULT_ENCODING	= "utf-8";
	/**
	 * Null until setEncoding is called or until the first writeFile picks a charset, which is then
	 * kept for later writes.
	 */
	protected String	       encoding;

	public TextFileDownloadRequest(Context context, String localFilePath) {
		super(context, localFilePath);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	protected File writeFile(HttpEntity httpEntity, InputStream is, String localFilePath) throws IOException {
		// An existing file is removed first; the result of delete is ignored, and FileWriter would
		// create the file or truncate it in any case.
		File localFile = new File(localFilePath);
		if (localFile.exists()) {
			localFile.delete();
		}
		// Charset order: the value from setEncoding, then the charset of the entity's Content-Type,
		// then UTF-8 when null or blank. The chosen value is stored and reused by later calls.
		if (encoding == null) {
			encoding = EntityUtils.getContentCharSet(httpEntity);
		}
		if (encoding == null || encoding.trim().length() < 1) {
			encoding = DEFAULT_ENCODING;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		FileWriter writer = new FileWriter(localFile);
		try {
			char[] buff = new char[4096];
			int count = 0;
			// read returns -1 at end of stream, so the loop ends there.
			while ((count = reader.read(buff)) > 0) {
				writer.write(buff, 0, count);
			}
			writer.flush();
		} finally {
			// The writer is closed even if reading throws, and the IOException then passes to the
			// caller.
			writer.close();
		}
		return localFile;
	}

	@Override
	protected File writeFile(InputStream is, String localFilePath) throws IOException {
		File localFile = new File(localFilePath);
		if (localFile.exists()) {
			localFile.delete();
		}
		if (encoding == null || encoding.trim().length() < 1) {
			encoding = DEFAULT_ENCODING;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
		FileWriter writer = new FileWriter(localFile);
		try {
			char[] buff = new char[4096];
			int count = 0;
			while ((count = reader.read(buff)) > 0) {
				writer.write(buff, 0, count);
			}
			writer.flush();
		} finally {
			writer.close();
		}
		return localFile;
	}
}
