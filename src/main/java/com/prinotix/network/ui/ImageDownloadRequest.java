/*
 * Downloads an image into the app cache directory and then decodes the saved file onto a target
 * ImageView. After the base class has processed the response, each onProcess override posts an
 * empty message to handler. Its handleMessage reads the file and picks a sample size, either from
 * the view's laid-out size or from sampleSize. It then shows a plain, fully rounded or top-rounded
 * bitmap. The fields are read only when that message runs, so setters take effect if they are
 * called before then.
 */
package com.prinotix.network.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.sa.tctap2018.util.CLog;
import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.RequestException;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class ImageDownloadRequest extends BinaryFileDownloadRequest {
    Context context;
    ImageView imageView;
    int roundPixel;
    int defalutResId;
    boolean isBackground;
    boolean onlyTop;
    int sampleSize;
    ImageView.ScaleType scaleType;

    /**
     * 캐시 디렉터리에 이미지를 받는 객체 생성
     *
     * @param context
     */
    public ImageDownloadRequest(Context context, ImageView imageView) {
        super(context, context.getCacheDir().getAbsolutePath());
        this.useCache=true;
        this.context = context;
        this.imageView = imageView;
        this.defalutResId = 0;
        this.sampleSize = 1;
        this.scaleType = ImageView.ScaleType.CENTER_INSIDE;
        this.isBackground = false;
        this.onlyTop = false;
    }

    /**
     * Compares by view identity, so two requests aimed at the same ImageView match. It returns
     * false when this request has no view, and r itself must not be null.
     */
    public boolean isEqualsImageView(ImageDownloadRequest r){
        if(imageView == null)
            return false;
        return (imageView == r.imageView);
    }

    public void setRoundPixel(int roundPixel){
        this.roundPixel = roundPixel;
    }
    /**
     * Once set, onlyTop stays true; a later setRoundPixel call changes only the radius and does
     * not go back to all four corners.
     */
    public void setTopRoundPixel(int roundPixel){
        this.onlyTop = true;
        this.roundPixel = roundPixel;
    }

    public void setDefaultImage(int defalutResId){
        this.defalutResId = defalutResId;
    }
    public void setSampleSize(int sampleSize){
        this.sampleSize = sampleSize;
    }

    public void setScaleType(ImageView.ScaleType scaleType){
        this.scaleType = scaleType;
    }

    public void setBackground(boolean isBackground){
        this.isBackground = isBackground;
    }



    /**
     * Returns the smaller of the rounded height and width ratios, so the decoded image stays near
     * or above the requested size on one side. Example: 4000x3000 into 1000x500 gives a width
     * ratio of 4 and a height ratio of 6, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // A ratio can round to 0 when only one side is over the limit. Height 300 for 200 gives 2,
        // width 40 for 200 gives 0, so the minimum is 0 and it is lifted to 1.
        if(inSampleSize <= 0)
            inSampleSize = 1;
        return inSampleSize;
    }

    /**
     * Built with no Looper argument, so messages run on the thread that constructed this request,
     * which must have a Looper. The view's methods are called only in here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills outWidth and outHeight and allocates no pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(downloadedFileName, options);
                // A view that has not been laid out reports 0, which calculateInSampleSize would
                // divide by. In that case the caller's sampleSize is used instead.
                if(imageView.getWidth() ==0 || imageView.getHeight() == 0)
                    options.inSampleSize = sampleSize;
                else{
                    options.inSampleSize = calculateInSampleSize(options, imageView.getWidth(), imageView.getHeight());
                }
                CLog.i("url:"+getURL());

                CLog.i("options.inSampleSize:"+options.inSampleSize);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inDither = true;
                Bitmap bitmap = BitmapFactory.decodeFile(downloadedFileName, options);
                if(bitmap == null && defalutResId != 0){
                    imageView.setImageResource(defalutResId);
                }else if(bitmap != null){
                    CLog.i("roundPixel:"+roundPixel);
                    CLog.i("inSampleSize:"+options.inSampleSize);
                    if(roundPixel > 0){
                        CLog.i("imageView:"+imageView.getWidth());
                        if(onlyTop)
                            imageView.setImageBitmap(ImageUtil.getTopRoundedCornerImage(bitmap, imageView, roundPixel));
                        else if(imageView.getWidth() == 0 || imageView.getHeight() == 0)
                            // Not laid out yet: the corners are cut at the bitmap's own size.
                            imageView.setImageBitmap(ImageUtil.getRoundedCornerImage(bitmap, roundPixel));
                        else
                            imageView.setImageBitmap(ImageUtil.getRoundedCornerImage(bitmap, imageView, roundPixel));
                        // Each ImageUtil rounding method draws into a new bitmap, so the decoded
                        // one is no longer needed. The plain branch hands the decoded bitmap
                        // itself to the view, so it does not recycle it.
                        bitmap.recycle();
                    }else{
                        imageView.setImageBitmap(bitmap);
                    }
                    imageView.setScaleType(scaleType);
                    CLog.i("scaleType:"+scaleType);
                }else{
                    CLog.i("bitmap = null");
                }
            }catch(Exception e){
                e.printStackTrace();
                CLog.i("error:"+e.getMessage());
            }
        }
    };

    @Override
    protected void onProcess(HttpClient httpClient, HttpResponse response) throws RequestException {
        super.onProcess(httpClient, response);
        // This null check is what lets handleMessage use imageView without checking it. A request
        // built with no view just downloads.
        if(imageView != null)
            handler.sendEmptyMessage(0);
    }

    @Override
    protected void onProcess(InputStream is) throws RequestException {
        super.onProcess(is);
        if(imageView != null)
            handler.sendEmptyMessage(0);
    }

    public static String getPathFormURL(Context context, String url){
        return context.getCacheDir().getAbsolutePath()+File.separator+BinaryFileDownloadRequest.getFileNameFromURL(url);
    }

    /**
     * 이미지를 저장할 경로
     */
    public static String getRootPath(Context context){
        return context.getCacheDir().getAbsolutePath();
    }



}
