package com.sa.tctap2018.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.prinotix.network.ui.ImageDownloadRequest;

/**
 * Decodes an image file sampled down to fit a size and sets it on a view.
 */
public class ImageUtils {
	public static void getFileBitmap(String path, ImageView imageView, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = ImageDownloadRequest.calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
