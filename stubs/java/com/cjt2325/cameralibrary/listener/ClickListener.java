// Stand-in for the JCameraView camera library (a camera device that can't run here): a button
// listener.
package com.cjt2325.cameralibrary.listener;

public interface ClickListener {
    void onClick();
}
