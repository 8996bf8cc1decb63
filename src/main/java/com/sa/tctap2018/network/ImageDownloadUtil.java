/*
 * Shows images in ImageViews from a local cache, and downloads them only when the cached copy is
 * missing or cannot be decoded. Most downloadImage overloads first try a private isExistFile
 * variant. That variant finds the file through ImageDownloadRequest.getPathFormURL, decodes it at
 * a chosen sample size and sets it on the view. On a miss the overload queues an
 * ImageDownloadRequest carrying the URL and scale type, plus the sample size where one is given. A
 * cached file that fails to decode is deleted and requested again at once. Other helpers report
 * cache paths, save raw files into the app's cache folder and remove the image cache folder.
 */
package com.sa.tctap2018.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.sa.tctap2018.util.CLog;
import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.URLRequestHandler;
import com.prinotix.network.ui.ImageDownloadRequest;

import java.io.File;
import java.io.IOException;

public class ImageDownloadUtil {
	/**
	 * Decodes in two passes: the first reads only the image bounds, then a sample size is picked
	 * from the view's measured size so the full-size bitmap is never loaded. Returns true only
	 * when a bitmap was set on the view.
	 */
	private static boolean isExistFile(Context ctx, String url, ImageView iv) {
		String filepath = getDonwloadFilePath(ctx, url);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			if (file.exists()) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, op);

				// A view not yet laid out reports 0 width or height, so a fixed sample size is
				// used instead of calculateInSampleSize.
				if (iv.getWidth() != 0 && iv.getHeight() != 0)
					op.inSampleSize = ImageDownloadRequest.calculateInSampleSize(op, iv.getWidth(), iv.getHeight());
				else op.inSampleSize = 3;

				CLog.i("url:" + filepath);
				CLog.i("options.inSampleSize:" + op.inSampleSize);

				// The second pass decodes the pixels at the sample size chosen above.
				op.inJustDecodeBounds = false;
				op.inPurgeable = true;
				op.inDither = true;
				Bitmap bm = BitmapFactory.decodeFile(filepath, op);
				if (bm != null) {
					iv.setImageBitmap(bm);
					return true;
				} else {
					// cached file could not be decoded
					file.delete();
				}
			}
		}
		return false;
	}

	/**
	 * Skips the bounds pass and decodes at the caller's sample size; for example, 2 gives half the
	 * width and half the height. Like the other variant, it deletes the file when decoding fails.
	 */
	private static boolean isExistFile(Context ctx, String url, ImageView iv, int samplesize) {
		String filepath = getDonwloadFilePath(ctx, url);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			if (file.exists()) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = samplesize;
				op.inJustDecodeBounds = false;
				op.inPurgeable = true;
				op.inDither = true;
				Bitmap bm = BitmapFactory.decodeFile(filepath, op);
				if (bm != null) {
					iv.setImageBitmap(bm);
					return true;
				} else {
					file.delete();
				}
			}
		}
		return false;
	}

	/**
	 * The scale type is set only after a cache hit; on a miss the caller hands it to the download
	 * request instead.
	 */
	private static boolean isExistFile(Context ctx, String url, ImageView iv, int samplesize, ImageView.ScaleType scaletype) {
		if (isExistFile(ctx, url, iv, samplesize)) {
			iv.setScaleType(scaletype);
			return true;
		}
		return false;
	}

	private static boolean isExistFile(Context ctx, String url, ImageView iv, ImageView.ScaleType scaletype) {
		if (isExistFile(ctx, url, iv)) {
			iv.setScaleType(scaletype);
			return true;
		}
		return false;
	}

	/**
	 * On a cache hit the bitmap is set right away and nothing is downloaded; otherwise the request
	 * reuses the view's current scale type.
	 */
	public static void downloadImage(Context ctx, String url, ImageView iv) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(iv.getScaleType());
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}
	}

	/**
	 * The same sample size serves both the cached decode and the queued request.
	 */
	public static void downloadImage(Context ctx, String url, ImageView iv, int samplesize) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv, samplesize)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(iv.getScaleType());
				imageRequest.setSampleSize(samplesize);
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}
	}

	public static void downloadImage(Context ctx, String url, ImageView iv, ImageView.ScaleType scaletype) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv, scaletype)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(scaletype);
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}
	}

	public static void downloadImage(Context ctx, String url, ImageView iv, int samplesize, ImageView.ScaleType scaletype) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv, samplesize, scaletype)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(scaletype);
				imageRequest.setSampleSize(samplesize);
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}
	}

	public static void downloadImage(Context ctx, String url, ImageView iv, ImageView.ScaleType scaletype, boolean isbg) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv, scaletype)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(scaletype);
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}
	}

	/**
	 * Does not look for a local copy first, so each call with a non-empty URL queues a request
	 * carrying the rounding value.
	 */
	public static void downloadImage(Context ctx, String url, ImageView iv, ImageView.ScaleType scaletype, int roundpixel) {
		if (url != null && url.length() > 0) {
			ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
			imageRequest.setURL(url);
			imageRequest.setRoundPixel(roundpixel);
			imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
			imageRequest.setScaleType(scaletype);
			URLRequestHandler.getHandler().requestAlone(imageRequest);
		}
	}

	/**
	 * Same as the previous overload, except the value goes through setTopRoundPixel.
	 */
	public static void downloadImage(Context ctx, String url, ImageView iv, ImageView.ScaleType scaletype, int roundpixel, boolean isbg) {
		if (url != null && url.length() > 0) {
			ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
			imageRequest.setURL(url);
			imageRequest.setTopRoundPixel(roundpixel);
			imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
			imageRequest.setScaleType(scaletype);
			URLRequestHandler.getHandler().requestAlone(imageRequest);
		}
	}

	/**
	 * A null or empty URL yields null; otherwise the URL-to-path mapping comes entirely from
	 * ImageDownloadRequest.getPathFormURL, so every cache lookup here shares it.
	 */
	public static String getDonwloadFilePath(Context ctx, String url) {
		if (url != null && url.length() != 0) return ImageDownloadRequest.getPathFormURL(ctx, url);
		return null;
	}

	/**
	 * Unlike FileDownloadUtil.downloadFile, this saves into the app's cache directory and sets no
	 * request id. A null context or empty URL returns without notifying the listener.
	 */
	public static void downloadFile(Context ctx, String url, OnRequestListener listener) {
		if (ctx == null || url == null || url.length() <= 0) return;
		String rootPath = ctx.getCacheDir().getAbsolutePath();
		BinaryFileDownloadRequest imageRequest = new BinaryFileDownloadRequest(ctx, rootPath);
		imageRequest.setURL(url);
		imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
		imageRequest.setListener(listener);
		URLRequestHandler.getHandler().requestAlone(imageRequest);
	}

	/**
	 * Checks only that the file exists; it neither decodes nor validates it.
	 */
	private static boolean isExistFile(Context ctx, String url) {
		String filepath = getDonwloadFilePath(ctx, url);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			if (file.exists()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the cached path when the file exists and null otherwise, so callers get both the
	 * answer and the location from one call.
	 */
	public static String isExistFile2(Context ctx, String url) {
		String filepath = getDonwloadFilePath(ctx, url);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			if (file.exists()) {
				return filepath;
			}

		}
		return null;
	}

	/**
	 * The sample size fits the given w and h rather than the view's measured size. On a miss the
	 * request gets only the URL and the view's scale type.
	 */
	public static void downloadImage(Context ctx, String url, ImageView iv, int w, int h) {
		if (url != null && url.length() > 0) {
			if (!isExistFile(ctx, url, iv, w, h)) {
				ImageDownloadRequest imageRequest = new ImageDownloadRequest(ctx, iv);
				imageRequest.setURL(url);
				imageRequest.setMethod(Request.REQUEST_HTTP_METHOD_GET);
				imageRequest.setScaleType(iv.getScaleType());
				URLRequestHandler.getHandler().requestAlone(imageRequest);
			}
		}

	}

	private static boolean isExistFile(Context ctx, String url, ImageView iv, int w, int h) {
		String filepath = getDonwloadFilePath(ctx, url);
		if (filepath != null && filepath.length() > 0) {
			File file = new File(filepath);
			if (file.exists()) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filepath, op);

				// The target size comes from the caller, so the laid-out check used in the
				// view-based variant is not needed here.
				op.inSampleSize = ImageDownloadRequest.calculateInSampleSize(op, w, h);

				CLog.i("url:" + filepath);
				CLog.i("options.inSampleSize:" + op.inSampleSize);

				op.inJustDecodeBounds = false;
				op.inPurgeable = true;
				op.inDither = true;
				Bitmap bm = BitmapFactory.decodeFile(filepath, op);
				if (bm != null) {
					iv.setImageBitmap(bm);
					return true;
				} else {
					file.delete();
				}
			}
		}
		return false;
	}

	public static void deleteAllFiles(Context ctx) {
		// Removes the whole image cache root given by ImageDownloadRequest.getRootPath, including
		// the folder itself.
		deleteFiles(ImageDownloadRequest.getRootPath(ctx));
	}

	public static void deleteFiles(String filepath) {
		File f = new File(filepath);
		if (f.exists()) {
			// path passed as a single argument so spaces cannot split it
			String[] command = { "rm", "-r", filepath };
			Runtime runtime = Runtime.getRuntime();

			try {
				// exec starts rm as a separate process and does not wait for it, so files may
				// still exist when this method returns; an IOException is ignored.
				runtime.exec(command);
			} catch (IOException e) {
			}
		}

	}

}
