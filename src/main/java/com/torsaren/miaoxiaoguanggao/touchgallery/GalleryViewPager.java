package com.torsaren.miaoxiaoguanggao.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;

/**
 * Pager of zoomable images. While the current image is zoomed, a swipe pages only once the image
 * shows its edge on the side the finger moves away from; otherwise the image pans.
 */
public class GalleryViewPager extends ViewPager {
    /**
     * The image of the current page, set by VpGallgeryAdapter.setPrimaryItem.
     */
    public TouchImageView currentImageView;
    private VpGallgeryAdapter adapter;
    private OnItemClickListener itemClickListener;
    /**
     * Stored only: GalleryItemView shows its own error image.
     */
    private int errorImageResource;
    private float downX;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each map holds "imagePath" and "desc".
     */
    public void setUrlList(List<HashMap<String, String>> urlList) {
        adapter = new VpGallgeryAdapter(getContext(), urlList, null, itemClickListener);
        setAdapter(adapter);
    }

    public void setErrorImageResource(int resId) {
        errorImageResource = resId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    /**
     * Frees the bitmaps the pages loaded.
     */
    public void release() {
        if (adapter == null) {
            return;
        }
        for (Bitmap bitmap : adapter.getLoadedBitmaps()) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        adapter.getLoadedBitmaps().clear();
    }

    /**
     * Down, up and cancel always reach the pager so it can track and settle the gesture; a move
     * reaches it only when the image is not zoomed or is at the edge it moves away from.
     */
    private boolean pagerMayScroll(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float dx = event.getX() - downX;
        if (currentImageView == null || currentImageView.currentZoom <= currentImageView.normalZoom) {
            return true;
        }
        return (dx > 0 && currentImageView.atLeftEdge) || (dx < 0 && currentImageView.atRightEdge);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagerMayScroll(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagerMayScroll(event) && super.onTouchEvent(event);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
