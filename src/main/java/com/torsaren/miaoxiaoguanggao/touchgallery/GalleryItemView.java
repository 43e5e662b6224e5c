/*
 * Shows one gallery page: a zoomable image, a description line and a progress spinner from an
 * inflated layout. loadImage sets the text at once and starts a BitmapLoadTask. The task downloads
 * the URL with OkHttp on a background thread and decodes it downsampled toward 320x480. On the UI
 * thread it stores the result in the bitmap field and calls showBitmap. showBitmap swaps the
 * spinner for the image, or for a fallback drawable, and passes the bitmap to the
 * BitmapOkCallback. For that reason setOnBitmapOkCallBack must be called before a download can
 * finish.
 */
package com.torsaren.miaoxiaoguanggao.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GalleryItemView extends RelativeLayout {

    public TouchImageView touchImageView;
    private Bitmap bitmap;
    private final Context context;
    private View contentView;
    private ProgressBar progressBar;
    private TextView descriptionView;
    public BitmapOkCallback bitmapOkCallback;

    public GalleryItemView(Context context) {
        this(context, null);
    }

    public GalleryItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The layout is inflated with no parent so it can be attached below with MATCH_PARENT
        // params and fill this RelativeLayout.
        contentView = View.inflate(this.context, R.layout.view_gallgery_picture, null);
        // This must run after inflation because initViews looks its children up inside
        // contentView.
        initViews();
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    private void initViews() {
        touchImageView = (TouchImageView) contentView.findViewById(R.id.iv_touch_zoom);
        descriptionView = (TextView) contentView.findViewById(R.id.tv_description);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pb_wait_gallgery);
    }

    /**
     * Null until a load finishes; afterwards it holds the downloaded image or whichever fallback
     * drawable showBitmap decoded.
     */
    public Bitmap getBitmap() {
        if (bitmap != null){
            return bitmap ;
        }else {
            return null;
        }

    }

    public void setOnBitmapOkCallBack(BitmapOkCallback bitmapOkCallBack){
        this.bitmapOkCallback = bitmapOkCallBack;
    }

    public interface BitmapOkCallback{
        void onBitmapOk(Bitmap bitmap);
    }

    /**
     * A null bitmap means the download or decode failed. The error drawable is then shown with
     * CENTER scaling, so it is not fitted or zoomed. A real image uses MATRIX so TouchImageView
     * can pan and zoom it; its setImageBitmap also records the size that onMeasure fits to the
     * view.
     */
    public void showBitmap() {
        try {
            if (bitmap == null) {
                touchImageView.setScaleType(ImageView.ScaleType.CENTER);
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.error_iamge);
                touchImageView.setImageBitmap(bitmap);
            } else {
                touchImageView.setScaleType(ImageView.ScaleType.MATRIX);
                touchImageView.setImageBitmap(bitmap);
            }
            touchImageView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            // On a failed download the callback receives the error drawable, not null.
            bitmapOkCallback.onBitmapOk(bitmap);
        } catch (OutOfMemoryError e) {
            Log.i("oom", "尼玛又oom了");
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.error_oom);
            touchImageView.setImageBitmap(bitmap);
            touchImageView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Each call starts a new task. The description is visible immediately, while the image arrives
     * later through onPostExecute.
     */
    public void loadImage(String imagePath, String description) {
        new BitmapLoadTask().execute(imagePath);

        descriptionView.setText(description);
    }

    /**
     * The listener goes to the image view. TouchImageView keeps it and fires it only for a single
     * tap that is not followed by a second tap within its double-tap window.
     */
    public void setOnClickListener(OnClickListener clickListener) {
        touchImageView.setOnClickListener(clickListener);
    }

    /**
     * doInBackground runs on a worker thread. onPostExecute, and so deliverBitmap, runs on the UI
     * thread, where touching the views is allowed.
     */
    public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the url.
            return downloadBitmap(params);
        }

        // Once the image is downloaded, associates it to the imageView
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverBitmap(bitmap);
        }

        /**
         * Any exception, such as a malformed URL or a network failure, is printed and turned into
         * a null result, which showBitmap then replaces with the error image. The response is
         * closed in the finally block even if decoding throws.
         */
        protected Bitmap downloadBitmap(String... params) {
            Bitmap bitmap = null;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder().url(params[0]).build();
                Response response = okHttpClient.newCall(request).execute();
                try {
                    bitmap = decodeSampledBitmap(response, 320, 480);
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void deliverBitmap(Bitmap bitmap) {
            GalleryItemView.this.bitmap = bitmap;
            super.onPostExecute(bitmap);
            GalleryItemView.this.showBitmap();
        }

        /**
         * Decodes in two passes: first the bounds only, then the pixels with a sample size. For
         * example, 1280x960 gives widthRatio floor(1280/320)=4 and heightRatio floor(960/480)=2,
         * so inSampleSize 4 yields about 320x240. A 600x400 image gives ratios 1 and 0, so it is
         * decoded at full size. A non-2xx response returns null.
         */
        private Bitmap decodeSampledBitmap(Response response, int reqWidth, int reqHeight) {
            Bitmap bitmap = null;
            if (response.isSuccessful()) {
                byte[] data = null;
                try {
                    data = response.body().bytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With this flag set, decodeByteArray only fills outWidth and outHeight and
                // allocates no pixels.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeByteArray(data, 0, data.length, options);

                final int imageWidth = options.outWidth;
                final int imageHeight = options.outHeight;

                final int widthRatio = (int) Math.floor((float) imageWidth / reqWidth);
                final int heightRatio = (int) Math.floor((float) imageHeight / reqHeight);

                Log.i("heightRatio", widthRatio + "");
                Log.i("widthRatio", heightRatio + "");

                // The larger ratio is used so that both sides end up at or below roughly the
                // requested size.
                if (widthRatio > 1 || heightRatio > 1) {
                    options.inSampleSize = Math.max(widthRatio, heightRatio);
                } else {
                    options.inSampleSize = 1;
                }
                // Cleared so the second decode actually produces a bitmap.
                options.inJustDecodeBounds = false;

                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                } catch (OutOfMemoryError error) {
                    Log.i("oom2", "内存溢出了");
                    System.gc();
                }
            }
            return bitmap;
        }


    }
}
