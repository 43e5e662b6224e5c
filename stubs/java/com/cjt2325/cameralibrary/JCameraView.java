// Stand-in for the JCameraView camera library (a camera device that can't run here): a
// FrameLayout that keeps the settings the code gives it. Its capture button, capture(), takes a
// picture (a 720x1280 grey Bitmap) when the features allow pictures, else records; record() (a
// long press) writes a small file video_<millis>.mp4 in the save path and reports it with a
// first-frame Bitmap. Both report through the CameraListener. The left and right buttons are
// clickLeft()/clickRight(). b()/c() are onResume/onPause as the code names them.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.listener.CameraListener;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JCameraView extends FrameLayout {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;

    private String saveVideoPath;
    private int features = BUTTON_STATE_BOTH;
    private int mediaQuality;
    private String tip;
    private ErrorListener errorListener;
    private CameraListener cameraListener;
    private ClickListener leftClickListener, rightClickListener;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSaveVideoPath(String path) { saveVideoPath = path; }
    public void setFeatures(int features) { this.features = features; }
    public void setMediaQuality(int quality) { mediaQuality = quality; }
    public void setTip(String tip) { this.tip = tip; }
    public void setErrorLisenter(ErrorListener l) { errorListener = l; }
    public void setJCameraLisenter(CameraListener l) { cameraListener = l; }
    public void setLeftClickListener(ClickListener l) { leftClickListener = l; }
    public void setRightClickListener(ClickListener l) { rightClickListener = l; }

    /** onResume: the (absent) preview would start. */
    public void b() { }

    /** onPause: the (absent) preview would stop. */
    public void c() { }

    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }

    /** The capture button: a picture, or a recording when the features allow only recording. */
    public void capture() {
        if (features == BUTTON_STATE_ONLY_RECORDER) {
            record();
        } else if (cameraListener != null) {
            cameraListener.onPictureTaken(frame());
        }
    }

    /** A long press of the capture button: a recording, unless the features allow only pictures. */
    public void record() {
        if (features == BUTTON_STATE_ONLY_CAPTURE) return;
        File folder = new File(saveVideoPath);
        folder.mkdirs();
        File file = new File(folder, "video_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        } catch (IOException e) {
            if (errorListener != null) errorListener.onOpenCameraError();
            return;
        }
        if (cameraListener != null) cameraListener.onRecordSuccess(file.getAbsolutePath(), frame());
    }

    public void clickLeft() {
        if (leftClickListener != null) leftClickListener.onClick();
    }

    public void clickRight() {
        if (rightClickListener != null) rightClickListener.onClick();
    }
}
