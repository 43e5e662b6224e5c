/*
 * Shows a swipeable full-screen gallery of the images passed in the launching intent, with a
 * position counter and a download button. initGallery pairs each "images" path with the "desc"
 * entry at the same index and hands the maps to GalleryViewPager. The gallery opens at the
 * "imageIndex" extra, and currentIndex tracks the page on screen. Download uses that index; on
 * Android M and later it first needs storage write permission and keeps the path in
 * pendingImagePath until onRequestPermissionsResult answers. Tapping an image closes the screen,
 * and onDestroy releases the pager.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.touchgallery.GalleryViewPager;
import com.torsaren.miaoxiaoguanggao.utils.DownloadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckImagesActivity extends AppCompatActivity {

    private GalleryViewPager galleryPager;
    /**
     * Length of the images array, used as the denominator of the counter.
     */
    private int imageCount;
    private TextView indexText;
    private ImageView downloadButton;
    /**
     * Page currently on screen, set on page selection and read by the download click.
     */
    private int currentIndex;
    /**
     * Path waiting for the permission answer; cleared after any answer to request 1.
     */
    private String pendingImagePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_images);
        initGallery();
    }

    @Override
    protected void onDestroy() {
        galleryPager.release();
        super.onDestroy();
    }

    public void initGallery() {

        indexText = (TextView) findViewById(R.id.tv_image_index);
        downloadButton = (ImageView) findViewById(R.id.iv_download);

        Intent intent = getIntent();
        final String[] imagePaths = (String[]) intent.getCharSequenceArrayExtra("images");
        String[] imageDescs = (String[]) intent.getCharSequenceArrayExtra("desc");
        if (imagePaths!=null) {
            imageCount = imagePaths.length;
        }
        // The index arrives as a string and counts from zero; for example "2" with five images
        // opens the third image and shows "3/5".
        int imageIndex = Integer.parseInt(intent.getStringExtra("imageIndex"));
        currentIndex = imageIndex;
        galleryPager = (GalleryViewPager) findViewById(R.id.gallery_view_pager);

        List<HashMap<String, String>> urlList = new ArrayList<>();

        // Descriptions are read at the same index as paths, so the desc array needs at least as
        // many entries as the images array.
        for (int i = 0; i < imagePaths.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("imagePath", imagePaths[i]);
            map.put("desc", imageDescs[i]);
            urlList.add(map);
        }

        galleryPager.setUrlList(urlList);
        galleryPager.setErrorImageResource(R.drawable.error_iamge);
        galleryPager.setCurrentItem(imageIndex);
        galleryPager.setOnItemClickListener(new GalleryViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                finish();
            }
        });
        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Adds one because the counter numbers pages from 1 while positions start at 0.
                indexText.setText((position + 1) + "/" + imageCount);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indexText.setText((imageIndex + 1) + "/" + imageCount);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads whichever page was last selected, not necessarily the opening one.
                downloadImage(imagePaths[currentIndex]);
            }
        });
    }

    public void downloadImage(String imagePath) {
        // Below M no runtime grant is needed, so the download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                DownloadUtil.donwloadImg(getApplicationContext(), imagePath);
            } else {
                pendingImagePath = imagePath;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            DownloadUtil.donwloadImg(getApplicationContext(), imagePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // If the permission is denied or the result is empty, nothing is downloaded and the
            // path is dropped, so the user has to tap again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingImagePath != null) {
                DownloadUtil.donwloadImg(getApplicationContext(), pendingImagePath);
            }
            pendingImagePath = null;
        }
    }
}
