/*
 * Loads an image with Glide and, when the drawable is ready, sets its ImageView's height to match
 * the image's aspect ratio. The listener runs before Glide displays the drawable. Both callbacks
 * return false, so Glide still shows the placeholder, the error and the image itself.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class GlideUtil {
    /**
     * Loads url into imageView and, once it arrives, makes the view as tall as the image needs
     * at the view's width (the screen width before the view is measured).
     */
    public static void loadIntoUseFitWidth(final Context context, String url, Drawable placeholder,
                                           final ImageView imageView) {
        Glide.with(context).load(url).placeholder(placeholder)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        // This is the content width. It is 0 before the view has been laid out.
                        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                        if (width <= 0) {
                            // The screen width assumes the view fills the screen.
                            width = context.getResources().getDisplayMetrics().widthPixels;
                        }
                        // Drawables with no intrinsic size report -1, so they are skipped to avoid
                        // dividing by a non-positive width.
                        if (resource.getIntrinsicWidth() > 0) {
                            // FIT_XY fills the bounds; the height set below keeps the ratio, so
                            // the image is not distorted.
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            // Example: an 800x600 image at content width 1080 gives 600*1080/800 =
                            // 810, plus the vertical padding.
                            params.height = Math.round(resource.getIntrinsicHeight() * (float) width / resource.getIntrinsicWidth())
                                    + imageView.getPaddingTop() + imageView.getPaddingBottom();
                            imageView.setLayoutParams(params);
                        }
                        return false;
                    }
                })
                .into(imageView);
    }
}
