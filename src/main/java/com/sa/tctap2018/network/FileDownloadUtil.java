/*
 * Finds an app-specific download folder, checks whether a PDF named after a URL's last path
 * segment is already saved there, and queues GET downloads into that folder through the shared
 * request handler. downloadFile looks up the folder itself, so callers pass only the URL, a
 * request id and a listener for the outcome.
 */
package com.sa.tctap2018.network;

import android.content.Context;

import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.URLRequestHandler;

import java.io.File;

public class FileDownloadUtil {
	public static String getFileDownloadDirctory(Context ctx) {
		File filepath = null;
		try {
			// Prefers the app's external files folder, and falls back to internal storage if this
			// call throws.
			filepath = ctx.getExternalFilesDir(null);
		} catch (Exception ex) {
			filepath = ctx.getFilesDir();
		}
		// external storage may be unavailable
		if (filepath == null) {
			filepath = ctx.getFilesDir();
		}
		if (!filepath.exists()) {
			// mkdir creates only the last level and its result is ignored, so the path is returned
			// either way.
			filepath.mkdir();
		}

		return filepath.getPath();
	}

	public static boolean isExistFile(Context ctx, String rootpath, String url) {
		String[] val = url.split("/");
		if (val != null && val.length > 1) {
			// Example: for a URL ending in /docs/a.pdf the name is a.pdf, and any name not ending
			// in .pdf returns false.
			String fileName = val[val.length - 1];

			if (fileName != null && fileName.endsWith(".pdf")) {
				// rootpath is joined as given, so the caller decides whether it ends with a
				// separator.
				String filepath = rootpath + fileName;
				
				if (filepath != null && filepath.length() > 0) {
					File file = new File(filepath);
					if (file.exists()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void downloadFile(Context ctx, int reqID, String url, OnRequestListener listener) {
		if (url != null && url.length() > 0) {
			String rootPath = FileDownloadUtil.getFileDownloadDirctory(ctx);
			BinaryFileDownloadRequest fileRequest = new BinaryFileDownloadRequest(ctx, rootPath);
			fileRequest.setURL(url);

			fileRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
			fileRequest.setListener(listener);
			fileRequest.setId(reqID);
			URLRequestHandler.getHandler().requestAlone(fileRequest);
		}
	}
}
