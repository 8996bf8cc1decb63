/*
 * Builds new bitmaps that show a source image only inside a mask: a rounded rectangle (all corners
 * or top only), another bitmap, or a view's background. Each method paints the mask on a fresh
 * transparent canvas, then draws the source with a SRC_IN transfer mode so only pixels over the
 * mask survive. The ImageView overloads take their size from the view, so they expect a laid-out
 * view. Inputs are only read; recycleBitmap is the one method that releases memory.
 */
package com.prinotix.network.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageUtil {

    /**
     * Shared by every rounded-corner method, so changing it affects all later calls from any
     * caller. ARGB_8888 carries an alpha channel, which is what keeps the cut-away corners
     * transparent.
     */
    public static Bitmap.Config roundedConfig = Bitmap.Config.ARGB_8888;

    /**
     * The output has the source's own size and the source is drawn pixel for pixel, so roundPixels
     * is a radius in source pixels, not screen pixels.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap, float roundPixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap roundCornerImage = Bitmap.createBitmap(width, height, ImageUtil.roundedConfig);

        Canvas canvas = new Canvas(roundCornerImage);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        RectF rectF = new RectF(0, 0, width, height);

        paint.setAntiAlias(true);
        // Starting fully transparent means pixels outside the rounded shape end up with zero
        // alpha.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);

        // The transfer mode is set only after the mask is drawn. If it were set earlier, the mask
        // itself would be composited onto an empty canvas and the result would be blank.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        return roundCornerImage;
    }



    /**
     * Center-crops the source to the view's aspect ratio and scales it to the view's size, using
     * the smaller source-to-view ratio. Example: 800x600 into 200x100 gives factors 4 and 6, so
     * factor is 4, and an 800x400 crop starting at y 100 is drawn.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap, ImageView imageView, float roundPixel){
        final int width = imageView.getWidth();
        final int height = imageView.getHeight();

        // A view width or height of 0 gives an infinite factor, and createBitmap rejects a 0 size,
        // so the view must be laid out. ImageDownloadRequest checks this before calling.
        final float widthFactor = bitmap.getWidth() / (float)width;
        final float heightFactor = bitmap.getHeight() / (float)height;

        final float factor = (widthFactor < heightFactor) ? widthFactor : heightFactor;
        final int previewWidth = (int)(width * factor);
        final int previewHeight = (int)(height * factor);

        Bitmap roundCornerImage = Bitmap.createBitmap(width, height, ImageUtil.roundedConfig);

        Canvas canvas = new Canvas(roundCornerImage);
        Paint paint = new Paint();
        Rect rect = new Rect((bitmap.getWidth()-previewWidth)/2, (bitmap.getHeight()-previewHeight)/2,
                (bitmap.getWidth()-previewWidth)/2+previewWidth, (bitmap.getHeight()-previewHeight)/2+previewHeight);
        RectF rectF = new RectF(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, roundPixel, roundPixel, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        return roundCornerImage;
    }


    /**
     * The whole source rectangle is drawn into width by height, so the image is stretched to that
     * size rather than cropped.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap, int width, int height, float roundPixel) {
        final float widthFactor = width / (float)bitmap.getWidth();
        final float heightFactor = height / (float)bitmap.getHeight();

        final int previewWidth;
        final int previewHeight;

        if(widthFactor > heightFactor){
            previewWidth = (int)(bitmap.getWidth() * widthFactor);
            previewHeight = (int)(bitmap.getHeight() * widthFactor);
        }else if(widthFactor < heightFactor){
            previewWidth = (int)(bitmap.getWidth() * heightFactor);
            previewHeight = (int)(bitmap.getHeight() * heightFactor);
        }else{
            previewWidth = (int)(bitmap.getWidth() * widthFactor);
            previewHeight = (int)(bitmap.getHeight() * heightFactor);
        }

        Bitmap roundCornerImage = Bitmap.createBitmap(width, height, ImageUtil.roundedConfig);

        Canvas canvas = new Canvas(roundCornerImage);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        RectF rectF = new RectF(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, roundPixel, roundPixel, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        return roundCornerImage;
    }


    /**
     * Uses the same center crop as the ImageView overload, but a zero view width or height falls
     * back to the bitmap's size, so this version also works before layout.
     */
    public static Bitmap getTopRoundedCornerImage(Bitmap bitmap, ImageView imageView, float roundPixel){
        int width = imageView.getWidth();
        int height = imageView.getHeight();

        if(width == 0)
            width = bitmap.getWidth();
        if(height == 0)
            height = bitmap.getHeight();

        final float widthFactor = bitmap.getWidth() / (float)width;
        final float heightFactor = bitmap.getHeight() / (float)height;

        final float factor = (widthFactor < heightFactor) ? widthFactor : heightFactor;
        final int previewWidth = (int)(width * factor);
        final int previewHeight = (int)(height * factor);

        Bitmap roundCornerImage = Bitmap.createBitmap(width, height, ImageUtil.roundedConfig);

        Canvas canvas = new Canvas(roundCornerImage);
        Paint paint = new Paint();
        Rect rect = new Rect((bitmap.getWidth()-previewWidth)/2, (bitmap.getHeight()-previewHeight)/2,
                (bitmap.getWidth()-previewWidth)/2+previewWidth, (bitmap.getHeight()-previewHeight)/2+previewHeight);
        RectF rectF = new RectF(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, roundPixel, roundPixel, paint);
        // 아래쪽 절반을 채워 위쪽 모서리만 둥글게 남긴다
        Rect rect2 = new Rect(0, height/2, width, height);
        // This rectangle starts at the middle, so the bottom corners come out square only while
        // the radius is at most height/2.
        canvas.drawRect(rect2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectF, paint);

        return roundCornerImage;
    }


    /**
     * Uses backgroundBitmap's alpha as the mask and scales srcBitmap to cover it, cropping the
     * overflow equally on both sides. The output has the background's size.
     */
    public static Bitmap getSRC_InImage(Bitmap srcBitmap, Bitmap backgroundBitmap){
        final int viewWidth = backgroundBitmap.getWidth();
        final int viewHeight = backgroundBitmap.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        float srcWidthHeight = srcBitmap.getWidth()/(float)srcBitmap.getHeight();
        float bgWidthHeight = backgroundBitmap.getWidth()/(float)backgroundBitmap.getHeight();

        Rect viewRect= new Rect();
        // A source whose aspect is wider than the background's is scaled to the background height,
        // which makes it too wide. Example: src 400x200 on 100x100 gives factor 0.5, newWidth 200
        // and left -50. The crop then starts 50/0.5 = 100 source pixels in and ends at 400-100 =
        // 300.
        if(srcWidthHeight > bgWidthHeight){
            float factor = backgroundBitmap.getHeight()/(float)srcBitmap.getHeight();
            int newWidth = (int)(srcBitmap.getWidth() * factor);
            viewRect.left = (backgroundBitmap.getWidth() - newWidth)/2;

            // left is positive only when rounding makes the scaled width fall short. In that case
            // the image is centered with equal margins instead of cropped.
            if(viewRect.left > 0){
                viewRect.right = backgroundBitmap.getWidth() - viewRect.left;
            }else{
                srcRect.left = (int)-(viewRect.left/factor);
                srcRect.right = srcRect.right - srcRect.left;

                viewRect.left = 0;
                viewRect.right = backgroundBitmap.getWidth();
            }
            viewRect.top = 0;
            viewRect.bottom = backgroundBitmap.getHeight();
        }else{
            float factor = backgroundBitmap.getWidth()/(float)srcBitmap.getWidth();
            int newHeight = (int)(srcBitmap.getHeight() * factor);
            viewRect.top = (backgroundBitmap.getHeight() - newHeight)/2;

            if(viewRect.top > 0){
                viewRect.bottom = backgroundBitmap.getHeight() - viewRect.top;
            }else{
                // This is the vertical form of the crop above. The top overflow in view pixels is
                // divided by factor to get source pixels, and the same amount is cut from the
                // bottom.
                srcRect.top = (int)-(viewRect.top/factor);
                srcRect.bottom = srcRect.bottom - srcRect.top;

                viewRect.top = 0;
                viewRect.bottom = backgroundBitmap.getHeight();
            }

            viewRect.left = 0;
            viewRect.right = backgroundBitmap.getWidth();
        }
        canvas.drawBitmap(srcBitmap, srcRect, viewRect, paint);

        return bitmap;
    }


    /**
     * Does the same cover-and-crop as the bitmap version, but the mask is the view's background
     * drawable drawn at its current bounds, and the output has the view's size. The view needs a
     * non-zero size and a background.
     */
    public static Bitmap getSRC_InImage(Bitmap srcBitmap, ImageView imageView) {
        final int viewWidth = imageView.getWidth();
        final int viewHeight = imageView.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        imageView.getBackground().draw(canvas);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        float srcWidthHeight = srcBitmap.getWidth()/(float)srcBitmap.getHeight();
        float viewWidthHeight = viewWidth/(float)viewHeight;

        Rect viewRect= new Rect();
        if(srcWidthHeight > viewWidthHeight){
            float factor = viewHeight/(float)srcBitmap.getHeight();
            int newWidth = (int)(srcBitmap.getWidth() * factor);
            viewRect.left = (viewWidth - newWidth)/2;

            if(viewRect.left > 0){
                viewRect.right = viewWidth - viewRect.left;
            }else{
                srcRect.left = (int)-(viewRect.left/factor);
                srcRect.right = srcRect.right - srcRect.left;

                viewRect.left = 0;
                viewRect.right = viewWidth;
            }
            viewRect.top = 0;
            viewRect.bottom = viewHeight;
        }else{
            float factor = viewWidth/(float)srcBitmap.getWidth();
            int newHeight = (int)(srcBitmap.getHeight() * factor);
            viewRect.top = (viewHeight - newHeight)/2;

            if(viewRect.top > 0){
                viewRect.bottom = viewHeight - viewRect.top;
            }else{
                srcRect.top = (int)-(viewRect.top/factor);
                srcRect.bottom = srcRect.bottom - srcRect.top;

                viewRect.top = 0;
                viewRect.bottom = viewHeight;
            }

            viewRect.left = 0;
            viewRect.right = viewWidth;
        }
        canvas.drawBitmap(srcBitmap, srcRect, viewRect, paint);

        return bitmap;
    }




    /**
     * The output keeps the view width and takes the height that preserves the source aspect.
     * Example: 400x200 into a 300-wide view gives 300x150. The two ratios then match up to integer
     * rounding, so the source fills the output.
     */
    public static Bitmap getSRC_InScaledImage(Bitmap srcBitmap, ImageView imageView){
        final int viewWidth = imageView.getWidth();
        final int viewHeight = (int)(srcBitmap.getHeight()*(imageView.getWidth()/(float)srcBitmap.getWidth()));

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The view's background is drawn before the source, so it becomes the mask whose pixels
        // SRC_IN keeps.
        imageView.getBackground().draw(canvas);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        float srcWidthHeight = srcBitmap.getWidth()/(float)srcBitmap.getHeight();
        float viewWidthHeight = viewWidth/(float)viewHeight;

        Rect viewRect= new Rect();
        if(srcWidthHeight > viewWidthHeight){
            float factor = viewHeight/(float)srcBitmap.getHeight();
            int newWidth = (int)(srcBitmap.getWidth() * factor);
            viewRect.left = (viewWidth - newWidth)/2;

            if(viewRect.left > 0){
                viewRect.right = viewWidth - viewRect.left;
            }else{
                srcRect.left = (int)-(viewRect.left/factor);
                srcRect.right = srcRect.right - srcRect.left;

                viewRect.left = 0;
                viewRect.right = viewWidth;
            }
            viewRect.top = 0;
            viewRect.bottom = viewHeight;
        }else{
            float factor = viewWidth/(float)srcBitmap.getWidth();
            int newHeight = (int)(srcBitmap.getHeight() * factor);
            viewRect.top = (viewHeight - newHeight)/2;

            if(viewRect.top > 0){
                viewRect.bottom = viewHeight - viewRect.top;
            }else{
                srcRect.top = (int)-(viewRect.top/factor);
                srcRect.bottom = srcRect.bottom - srcRect.top;

                viewRect.top = 0;
                viewRect.bottom = viewHeight;
            }

            viewRect.left = 0;
            viewRect.right = viewWidth;
        }
        canvas.drawBitmap(srcBitmap, srcRect, viewRect, paint);

        return bitmap;
    }


    /**
     * Frees the bitmap behind a BitmapDrawable and detaches the drawable. The caller must be sure
     * no other view or cache still draws that bitmap, since a recycled bitmap cannot be drawn
     * again.
     */
    public static void recycleBitmap(ImageView imageView){
        Drawable drawable = imageView.getDrawable();
        if(drawable != null){
            if(drawable instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            // Clearing the callback and the drawable leaves the view holding nothing that points
            // at the recycled bitmap. A view with no drawable is left untouched.
            drawable.setCallback(null);
            imageView.setImageDrawable(null);
        }
    }

}
