// Stand-in for bither's NativeUtil (JPEG compression through a native libjpeg that can't load
// here): the same work done with BitmapFactory and Bitmap.compress.
package net.bither.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class NativeUtil {
    private static final int MAX_SIDE = 1280;

    /** Decodes the file, halving its size until neither side is over 1280 px. */
    public static Bitmap compressBitmapBySize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scales the bitmap to w x h and writes it as a JPEG of the given quality to the named file
     * (a write failure is logged, as the native code only reports it). */
    public static void compressBitmap(Bitmap bitmap, int w, int h, int quality, byte[] fileNameBytes,
                                      boolean optimize) {
        Bitmap out = (bitmap.getWidth() == w && bitmap.getHeight() == h) ? bitmap
                : Bitmap.createScaledBitmap(bitmap, w, h, true);
        try (FileOutputStream stream = new FileOutputStream(new String(fileNameBytes))) {
            out.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } catch (IOException e) {
            Log.e("NativeUtil", "cannot write " + new String(fileNameBytes), e);
        }
    }
}
