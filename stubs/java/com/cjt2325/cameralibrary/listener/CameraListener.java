// Stand-in for the JCameraView camera library (a camera device that can't run here): the capture
// listener, with the method names the code uses.
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

public interface CameraListener {
    void onPictureTaken(Bitmap bitmap);

    void onRecordSuccess(String url, Bitmap firstFrame);
}
