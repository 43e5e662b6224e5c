/*
 * Keeps one shared downloader. download() sends a GET on the app-wide OkHttp client and streams
 * the body to disk on OkHttp's worker thread. Every listener call is posted to a main-looper
 * Handler. The listener sees onDownloading for each new percent, then onDownloadSuccess, or
 * onDownloadFailed on a network, HTTP status or file error.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads a file (the app update) and reports progress and the outcome on the main thread. */
public class DownloadApkFileUtil {
    private static DownloadApkFileUtil instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the single instance on first call; the check has no locking.
     */
    public static DownloadApkFileUtil get() {
        if (instance == null) {
            instance = new DownloadApkFileUtil();
        }
        return instance;
    }

    /** Saves url to saveDir/fileName, reporting each new whole percent (none if the length is unknown). */
    public void download(String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        OkHttpUtil.CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> listener.onDownloadFailed(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body on every path, including the status throw
                // just below, which releases the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status becomes an IOException, so it ends in the same
                        // onDownloadFailed call as read and write errors.
                        throw new IOException("HTTP " + response.code());
                    }
                    File file = new File(saveDir, fileName);
                    // contentLength is -1 when the server sends no length. Progress then stays -1,
                    // equal to last's start value, so nothing is posted.
                    long total = body.contentLength();
                    long done = 0;
                    int last = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            // The long multiply avoids overflow on large files. For example, total
                            // 2,000,000: 8192 bytes gives 0 and 20,480 gives 1, so each whole
                            // percent is posted once.
                            final int progress = total > 0 ? (int) (done * 100 / total) : -1;
                            if (progress != last) {
                                last = progress;
                                handler.post(() -> listener.onDownloading(progress));
                            }
                        }
                    }
                    // This is posted after both streams have closed, so the file is complete when
                    // the listener gets it.
                    handler.post(() -> listener.onDownloadSuccess(file));
                } catch (IOException e) {
                    handler.post(() -> listener.onDownloadFailed(e));
                }
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        /** progress: 0..100 */
        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
