/*
 * Puts images into the shared Pictures directory. donwloadImg fetches a URL on the app-wide OkHttp
 * client and writes it on the worker thread. downLoadRecommentImg compresses an in-memory Bitmap
 * on the caller's thread. Both get the folder from pictureDir, which creates it if needed, pass
 * the file to scan so the media scanner indexes it, and then toast the folder path.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** Saves images into the pictures folder, where the gallery finds them. */
public class DownloadUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Downloads the image at url into the pictures folder and tells the user the outcome. */
    public static void donwloadImg(Context context, String url) {
        // The application context lets the late network callback hold no activity.
        final Context app = context.getApplicationContext();
        final String name = url.substring(url.lastIndexOf('/') + 1);
        OkHttpUtil.CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> ToastUtil.show(app, "图片保存失败"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // FileOutputStream truncates any existing file of the same name.
                    File file = new File(pictureDir(), name.isEmpty() ? System.currentTimeMillis() + ".jpg" : name);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // bytes() reads the whole body into memory before writing.
                        out.write(response.body().bytes());
                    }
                    // Scan and toast go through the main looper because this callback runs on
                    // OkHttp's thread.
                    MAIN.post(() -> {
                        scan(app, file);
                        ToastUtil.show(app, "图片已保存到" + file.getParent());
                    });
                } catch (IOException e) {
                    MAIN.post(() -> ToastUtil.show(app, "图片保存失败"));
                } finally {
                    // Closes the response on success, on status errors and on write errors alike.
                    response.close();
                }
            }
        });
    }

    /** Saves bitmap as name + ".jpg" in the pictures folder. Main thread. */
    public static void downLoadRecommentImg(Activity activity, Bitmap bitmap, String name) throws IOException {
        File file = new File(pictureDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        scan(activity, file);
        ToastUtil.show(activity, "图片已保存到" + file.getParent());
    }

    private static File pictureDir() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs runs only when the folder is missing. Failure is raised as an IOException so
        // callers handle it like a write error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    private static void scan(Context context, File file) {
        // The scan broadcast with the file's Uri makes the new image show up in the gallery.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
