/*
 * Shrinks images for upload and display on Android. compressImages runs a two-stage path:
 * imageCompressSize decodes each file with a sample size chosen from the screen resolution, then
 * imageCompressQuality re-encodes the bitmap as JPEG into a timestamp-named file and returns its
 * path. imageCompressWidthAndHeight instead fits a full decode to a width/height pair such as
 * getDisplay returns, after rotateBitmap and getExifOrientation apply the EXIF rotation.
 * compressByLibJpeg hands the work to NativeUtil, and getFPUriToPath maps a FileProvider content
 * Uri back to a file path through reflection; the other methods are standalone size-reduction
 * variants that log their results.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.bither.util.NativeUtil;

public class ImageUtils {
    /**
     * Named JPEG quality presets on the same 0–100 scale as compressByLibJpeg's quality argument.
     */
    public static final int img_quality_very_low =30;
    public static final int img_quality_low = 50;
    public static final int img_quality_middle =70;
    public static final int img_quality_high =80;
    public static int imageAdpater(Bitmap bitmap,int screenWidth,float i){
        // Multiplies before dividing so integer division drops less precision; e.g. an 800x600
        // bitmap, screenWidth 1080 and i 1.5 give 1080*600/800 = 810, minus 30, so 780.
        return screenWidth*bitmap.getHeight()/bitmap.getWidth()-(int)(i*20);
    }
    public static float[] getDisplay(Context context){
        // Returns {width, height} in pixels as floats, the shape imageCompressWidthAndHeight
        // expects for its wh argument.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return new float[]{size.x,size.y};
    }
    //压缩原路径中的图片，并将路径添加到list中
    public static ArrayList<HashMap<String, String>> compressImages(Context context,ArrayList<HashMap<String, String>> imgSrcs){
        // Output keeps the input's order and length; each result map holds only "mnt_path", the
        // new file, and not the original "image_path".
        ArrayList<HashMap<String, String>> compressSrcs=new ArrayList<>();
        for (int i=0;i<imgSrcs.size();i++){
            Log.i("image_path",imgSrcs.get(i).get("image_path"));
            Bitmap compressBit=imageCompressSize(context,imgSrcs.get(i).get("image_path"));
            Log.i("size",compressBit.getWidth()+","+compressBit.getHeight());
            String mnt_path=imageCompressQuality(compressBit);
            HashMap<String,String> hashMap=new HashMap<>();
            hashMap.put("mnt_path",mnt_path);
            compressSrcs.add(hashMap);
        }
        return compressSrcs;
    }
    //尺寸压缩
    public static Bitmap imageCompressSize(Context context,String oldPath){
        // The screen size is the target: the sample factor below is how many times the image
        // exceeds it per axis.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int widthPixels=size.x;
        int heightPixels=size.y;
        Log.i("本机分辨率:",widthPixels+","+heightPixels);
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, only outWidth/outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(oldPath, newOpts);//此时返回bm为空
        int bigWidth =newOpts.outWidth;
        int bigHeight=newOpts.outHeight;
        Log.i("大图分辨率",bigWidth+","+bigHeight);
        //计算缩放比
        int scale=1;
         int scaleW=bigWidth/widthPixels;
        int scaleH=bigHeight/heightPixels;
        // The larger per-axis integer ratio wins; e.g. a 4000x3000 image on a 1080x1920 screen
        // gives scaleW 3 and scaleH 1, so scale 3.
        if(scaleW>=scaleH&&scaleW>1){
            scale=scaleW;
        }
        if(scaleW<scaleH&&scaleH>1){
            scale=scaleH;
        }
        // If a factor of 2 or 3 would still leave the width above the screen's, it jumps to 4; in
        // the example 4000/3 = 1333 > 1080, so scale becomes 4 and the decode is about 1000x750.
        if(scale>=2&&scale<4&&(bigWidth/scale)>widthPixels){
            scale=4;
        }

            Log.i("scale", "" + scale);
            //设置缩放比例
            newOpts.inSampleSize =scale;

            //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
            newOpts.inJustDecodeBounds = false;
        // Second decode with the same options, now producing pixels at the reduced sample size.
        return  BitmapFactory.decodeFile(oldPath,newOpts);
    }
    //质量压缩，将压缩后的图片放到自建路径
    public static String imageCompressQuality(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A first encode at full quality measures the size; images under 100 KB are written as-is,
        // larger ones are re-encoded below.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100, baos);
        if(baos.toByteArray().length/1024<100){
            File fileNew=null;
            FileOutputStream fos=null;
            // The file name is the current millisecond time, so two calls within the same
            // millisecond resolve to the same path.
            String newFileName="/mnt/sdcard/" + new Date().getTime() + ".jpg";
            try {
                fileNew=new File(newFileName);
                fos=new FileOutputStream(fileNew);
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Write errors are only printed, and the path is returned either way.
            return newFileName;
        }
        baos.reset();
        // reset() empties the buffer so the quality-50 output is not appended after the earlier
        // full-quality bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        File fileNew=null;
        FileOutputStream fos=null;
        String newFileName="/mnt/sdcard/" + new Date().getTime() + ".jpg";
        try {
            fileNew=new File(newFileName);
            fos=new FileOutputStream(fileNew);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return newFileName;
    }

    //尺寸压缩
    //设置实际大小来压缩图片
    public static Bitmap imageCompress2(){
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A sample size of 2 decodes half the width and half the height, about a quarter of the
        // pixels.
        options.inSampleSize=2;
        Bitmap image= BitmapFactory.decodeFile("/mnt/sdcard/home.jpg",options);
        int byteCount= image.getByteCount()/1024/1024;
        Log.i("wechat2", "压缩后图片的大小" + byteCount + "M宽度为" + image.getWidth() + "高度为" + image.getHeight());
        return image;
    };
    //尺寸压缩
    //矩阵压缩
    public static  Bitmap imageCompressMatrix(Context context, Bitmap image){
        // Scaling both axes by 0.5 gives a new bitmap with a quarter of the pixels; the input
        // bitmap is left as it is.
        Matrix m=new Matrix();
        float sx = (float) (0.5);//设置宽度的缩放比例
        float sy = (float) (0.5);//设置高度的缩放比例
        m.setScale(sx, sy);
        Bitmap scaled= Bitmap.createBitmap(image, 0, 0,  image.getWidth(), image.getHeight(),  m, true);
        // Integer division to megabytes logs 0 for any bitmap under 1 MB.
        int byteCount= scaled.getByteCount()/1024/1024;
        Log.i("wechat3", "压缩后图片的大小" + byteCount + "M宽度为" + scaled.getWidth() + "高度为" + scaled.getHeight());
        return scaled;
    };
    //尺寸压缩
    //设置图片像素压缩
    public static Bitmap imageCompress4(){
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;//一个像素占2个字节
        Bitmap image= BitmapFactory.decodeFile("/mnt/sdcard/home.jpg",options);
        int byteCount= image.getByteCount()/1024/1024;
        Log.i("wechat4", "压缩后图片的大小" + byteCount + "M宽度为" + image.getWidth() + "高度为" + image.getHeight());
        return image;
    };
    /*
    * 根据分辨率压缩
    * 根据屏幕实际大小压缩图片
    * */
    public static Bitmap imageCompressWidthAndHeight(Context context,String path,float[] wh){
        // The output is sized from the image's displayed aspect ratio against wh, {width, height};
        // the file is decoded in full before scaling.
        Bitmap bmp;
        float newWidth,newHeight;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, newOpts);//此时返回bm为空
        float bigWidth =newOpts.outWidth;
        float bigHeight=newOpts.outHeight;
        // For 90 or 270 degree EXIF rotation the stored width and height are swapped, so the
        // comparisons below use the upright shape that rotateBitmap produces.
        int orientation=getExifOrientation(path);
        if(orientation==90||orientation==270){
            float t=bigWidth;
            bigWidth=bigHeight;
            bigHeight=t;
        }
        Log.i("大图分辨率",bigWidth+","+bigHeight);
        //计算缩放比
        if(bigWidth>bigHeight){
            // Landscape images take the full target width, with height scaled to keep the aspect
            // ratio.
            bmp = Bitmap.createScaledBitmap(rotateBitmap(BitmapFactory.decodeFile(path),path), (int)wh[0], (int)((bigHeight/bigWidth)*wh[0]) ,true);
        }else if(bigWidth<bigHeight){
            // Portrait images fit width when they are no taller in ratio than the target, else fit
            // height; e.g. for wh 1080x1920, 3000x4000 gives 1080x1440, while 1000x3000 gives
            // 640x1920.
            if((bigHeight/bigWidth)<=(wh[1]/wh[0])){
                newWidth=wh[0];
                newHeight=((bigHeight/bigWidth)*wh[0]);
            }else {
                newHeight=wh[1];
                newWidth=(wh[1]*bigWidth/bigHeight);
            }
            bmp = Bitmap.createScaledBitmap(rotateBitmap(BitmapFactory.decodeFile(path),path), (int)newWidth, (int)newHeight ,true);
        }else {
            // Square images become wh[0] on both sides.
            bmp = Bitmap.createScaledBitmap(rotateBitmap(BitmapFactory.decodeFile(path),path), (int)wh[0], (int)wh[0] ,true);

        }
        int byteCount= bmp.getByteCount()/1024;
        Log.i("wechat","压缩后图片的大小"+byteCount+"KB宽度为"+bmp.getWidth()+"高度为"+bmp.getHeight());
        return bmp;
    };

    //根据分辨率取得缩小的倍数
    public static int getRatioSize(int bitWidth, int bitHeight) {
        int ratio = 1;
        // The longer side is compared with 960 (landscape) or 1280 (portrait); e.g. 4000x3000
        // gives 4000/960 = 4, while equal sides always give 1.
        if (bitWidth > bitHeight && bitWidth > 960) {
            ratio = bitWidth / 960;
        } else if (bitWidth < bitHeight && bitHeight > 1280) {
            ratio = bitHeight / 1280;
        }

        // Keeps the returned factor at least 1.
        if (ratio <= 0)
            ratio = 1;
        return ratio;
    }


    //质量压缩
    public static  String compressImage(Bitmap image,File file){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at quality 50, then decodes those bytes again only so the resulting dimensions
        // and byte size can be logged.
        image.compress(Bitmap.CompressFormat.JPEG, 50, baos); //质量压缩方法，把压缩后的数据存放到baos中
        byte [] imgBytes = baos.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        int byteCount= decoded.getByteCount()/1024/1024;
        Log.i("wechat","压缩后图片的大小"+byteCount+"M宽度为"+decoded.getWidth()+"高度为"+decoded.getHeight()+
                "bytes.length=  "+imgBytes.length/1024+"KB"+"quality="+50);
        return null;

    };
    /**
     * 使用libjpeg压缩位图，并将指定文件保存为jpg格式
     * @param originalPath  原始文件路径
     * @param quality 压缩质量(0-100)
     */


    public static String compressByLibJpeg(String originalPath, int quality){
        //压缩后的文件路径路径
        String jpgFilepath = Environment.getExternalStorageDirectory().getPath() + "/xgg" + System.currentTimeMillis() + ".jpg";

        // The target file is named by the current time under the external storage root.
        File file = new File(jpgFilepath);
        Log.i("isexist", file.exists()+"");
        try {
            Bitmap bmp = NativeUtil.compressBitmapBySize(originalPath);
            // The encoder is given the bitmap's own dimensions, so only quality and NativeUtil's
            // own sizing change the output.
            NativeUtil.compressBitmap(bmp, bmp.getWidth(), bmp.getHeight(), quality,
                    file.getAbsolutePath().getBytes(), true);


        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError it retries with quality 20 lower and returns the retry's new
            // path; e.g. 80 fails, then 60 is tried, then 40.
            quality = quality - 20;
            jpgFilepath=compressByLibJpeg(originalPath,quality);
        }
        return jpgFilepath;
    }
    /*
    * 通过反射获取Uri转换为本地路径
    * */
    public static String getFPUriToPath(Context context, Uri uri){
        try{
            // Searches every installed package's declared providers for one whose authority
            // matches the Uri.
            List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packInfos != null){
                String providerName = FileProvider.class.getName();
                for (PackageInfo info : packInfos){
                    ProviderInfo[] providers = info.providers;
                    if (providers != null){
                        for (ProviderInfo provider : providers){
                            // A null Uri authority throws here and is caught by the outer handler,
                            // giving null.
                            if (uri.getAuthority().equals(provider.authority)){
                                if (provider.name.equalsIgnoreCase(providerName)){
                                    Class<FileProvider> fileProvider = FileProvider.class;
                                    try {
                                        // FileProvider's path mapping is not public, so its
                                        // private getPathStrategy and PathStrategy.getFileForUri
                                        // are invoked by reflection to turn the Uri into a File.
                                        Method getPathStrategy = fileProvider.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                                        getPathStrategy.setAccessible(true);
                                        Object pathStrategy = getPathStrategy.invoke(null, context, uri.getAuthority());
                                        if (pathStrategy != null){
                                            String PathStrategyStringClass = FileProvider.class.getName() + "$PathStrategy";
                                            Class<?> PathStrategy = Class.forName(PathStrategyStringClass);
                                            Method getFileForUri = PathStrategy.getDeclaredMethod("getFileForUri", Uri.class);
                                            getFileForUri.setAccessible(true);
                                            Object file = getFileForUri.invoke(pathStrategy, uri);
                                            if (file instanceof File){
                                                return ((File) file).getAbsolutePath();
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                // Stops scanning this package's providers after the first
                                // authority match; if that provider was not a FileProvider, the
                                // remaining packages are still searched.
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null when no matching FileProvider is found or any reflective step fails.
        return null;
    }
    //按EXIF中的旋转角度旋转图片
    public static Bitmap rotateBitmap(Bitmap b, String path) {
        // Zero rotation, or a null bitmap, returns the input unchanged.
        int rotate = getExifOrientation(path);
        if (rotate != 0 && b != null) {

            // Getting width & height of the given image.
            int w = b.getWidth();
            int h = b.getHeight();

            // Setting pre rotate
            Matrix mtx = new Matrix();
            // Rotates about the bitmap's centre; createBitmap then sizes the result to the rotated
            // bounds, so 90 and 270 swap width and height.
            mtx.setRotate(rotate, (float)w/2, (float)h/2);

            // Rotating Bitmap
            Bitmap bmpRotated = null;
            try {
                // If memory runs out, bmpRotated stays null and the original, unrotated bitmap is
                // returned.
                bmpRotated = Bitmap.createBitmap(b, 0, 0, w, h, mtx, true);
            }catch (OutOfMemoryError e){

            }
            if(bmpRotated !=null){
                // When a new bitmap was made, the input is recycled, so callers must use only the
                // returned bitmap afterwards.
                if (b != bmpRotated) {
                    b.recycle();
                    b = bmpRotated;
                }
            }

        }
        return b;
    }
    //获取旋转角度
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            // An unreadable file leaves exif null and the result 0.
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
        }
        if (exif != null) {
            // A missing orientation tag reads as -1 and also yields 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    // ROTATE_180 sets 180 and then runs through the next three logging cases to
                    // their break, so 180 is returned.
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Log.i("orientation","3");
                        degree = 180;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        Log.i("orientation","4");
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        Log.i("orientation","5");
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        Log.i("orientation","7");
                        break;
                    // The 90 and 270 cases return directly; every other orientation value returns
                    // 0.
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        Log.i("orientation","6");
                        return degree;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Log.i("orientation","8");
                        return 270;
                    default:
                        break;
                }
                Log.i("orientation","x");
            }
        }
        return degree;
    }


}
