// Stand-in for the JCameraView camera library (a camera device that can't run here): the error
// listener, with the method names the code uses.
package com.cjt2325.cameralibrary.listener;

public interface ErrorListener {
    void onOpenCameraError();

    void onAudioPermissionError();
}
