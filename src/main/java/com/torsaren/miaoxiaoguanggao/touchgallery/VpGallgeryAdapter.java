/*
 * Supplies ViewPager pages built from maps whose "imagePath" and "desc" entries feed
 * GalleryItemView.loadImage. Each page reports its item position to the click listener and adds
 * its non-null loaded bitmap to loadedBitmaps. When the primary page changes, setPrimaryItem
 * resets the zoom of the container's currentImageView and replaces it with the new page's
 * TouchImageView.
 */
package com.torsaren.miaoxiaoguanggao.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VpGallgeryAdapter extends PagerAdapter {
    protected final Context context;
    protected List<HashMap<String, String>> dataList;
    private GalleryViewPager.OnItemClickListener itemClickListener;

    /**
     * Filled in the order loads finish, not by page. A page that is destroyed and built again
     * loads and adds its bitmap once more.
     */
    private ArrayList<Bitmap> loadedBitmaps = new ArrayList<>();

    public VpGallgeryAdapter(Context context, List<HashMap<String, String>> dataList, List<Bitmap> bitmapList, GalleryViewPager.OnItemClickListener clickListener) {
        this.dataList = dataList;
        this.itemClickListener = clickListener;
        this.context = context;
    }

    public ArrayList<Bitmap> getLoadedBitmaps() {
        return loadedBitmaps;
    }


    @Override
    public int getCount() {
        return dataList.size();
    }

    /**
     * Starts at -1 so the first setPrimaryItem call always records a page.
     */
    protected int currentPosition = -1;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager calls this repeatedly for the same page, so only an actual change goes on.
        if (currentPosition == position)
            return;
        // The container must be a GalleryViewPager; any other ViewGroup makes this cast throw.
        GalleryViewPager vpGallgery = (GalleryViewPager) container; // ************************* 状态修改 - 滑动和缩放
        // Returns the page being left to its fitted size before the new page becomes current.
        if (vpGallgery.currentImageView != null)
            vpGallgery.currentImageView.resetZoom();

        currentPosition = position;
        vpGallgery.currentImageView = ((GalleryItemView) object).touchImageView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        return createItemView(container, position);
    }

    /**
     * position must be a valid index into dataList. With a null dataList the page is created empty
     * and no load starts.
     */
    public View createItemView(ViewGroup container, final int position) {
        GalleryItemView galleryItemView = new GalleryItemView(context);
        if (dataList != null)
            galleryItemView.loadImage(dataList.get(position).get("imagePath"), dataList.get(position).get("desc"));
        // The check happens only when the page is built: pages made while no listener is set get
        // none. The field is read at click time, so later changes reach pages that have one.
        if (itemClickListener != null)
            galleryItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(position);
                }
            });
        galleryItemView.setOnBitmapOkCallBack(new GalleryItemView.BitmapOkCallback() {
            @Override
            public void onBitmapOk(Bitmap bitmap) {
                // showBitmap passes the error drawable on failed downloads, so fallback images are
                // added as well.
                if (bitmap != null)
                    loadedBitmaps.add(bitmap);
            }
        });
        container.addView(galleryItemView);
        return galleryItemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes only the view; any bitmap it delivered stays in loadedBitmaps.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view.equals(object);
    }

    public void setOnItemClickListener(GalleryViewPager.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
