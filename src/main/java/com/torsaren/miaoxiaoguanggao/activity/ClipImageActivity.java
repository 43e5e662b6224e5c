/*
 * Lets the user crop a square from the image whose path comes in the "image_path" extra, and
 * returns the saved crop to the caller. onCreate puts the layout under a transparent status bar.
 * initImage then loads the bitmap, centres it in the usable screen area, and hands that area plus
 * a starting box width to ChoiceBorderView. When confirm is tapped, the view's corner positions
 * are read back and shifted into bitmap pixels by the area's top-left. clipAndSave then cuts the
 * region, writes it as a JPEG and returns the path; cancel just finishes.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.ChoiceBorderView;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ClipImageActivity extends Activity {

    ImageView imageView;

    Bitmap sourceBitmap;

    ChoiceBorderView choiceBorderView;

    /**
     * Left, top, right and bottom of the displayed bitmap, filled by initImage and passed to the
     * border view.
     */
    float[] imageArea;
    /**
     * Factor from view offsets to bitmap pixels; it starts at 1 and is not reassigned in this
     * class, so offsets map one to one.
     */
    float scale=1;
    TextView cancelButton;
    TextView confirmButton;

    float density;

    private final String storageDir = Environment.getExternalStorageDirectory()
            .getPath();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //透明状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the layout extends under a status bar drawn fully transparent.
            Window window= getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clipimage);
        density=getResources().getDisplayMetrics().density;
        initImage();
    }

    public void initImage(){

        float[] windowWidthAndHeight;
        windowWidthAndHeight=ImageUtils.getDisplay(ClipImageActivity.this);
        // Takes 70dp, converted to pixels through density, off the height; the image is centred in
        // what is left, so imageArea offsets are relative to this reduced height.
        windowWidthAndHeight[1]=windowWidthAndHeight[1]-70*density;
        imageView=(ImageView)findViewById(R.id.iv_meinv);
        cancelButton=(TextView)findViewById(R.id.tv_cancel);
        confirmButton=(TextView)findViewById(R.id.tv_sure);
        choiceBorderView=(ChoiceBorderView)findViewById(R.id.choiceborderview);

        final String imagePath=getIntent().getStringExtra("image_path");
        // Every later size and offset uses this returned bitmap's dimensions, not those of the
        // file on disk.
        sourceBitmap= ImageUtils.imageCompressWidthAndHeight(ClipImageActivity.this,imagePath, windowWidthAndHeight);
        float yactualsize,xactualsize,choiceWidth;
        yactualsize=sourceBitmap.getHeight();
        xactualsize=sourceBitmap.getWidth();
        Log.i("srcwh",xactualsize+":"+yactualsize);
        // Each branch builds the same centred rectangle and differs only in the starting width.
        // Example: usable area 1080x1710 and a 1000x800 bitmap give imageArea {40, 455, 1040,
        // 1255}. Since 1000/800 > 1, the width is 800-10 = 790, so the square fits the shorter
        // side with 10px to spare.
        if (xactualsize<windowWidthAndHeight[0]&&yactualsize<windowWidthAndHeight[1]){
            if ((xactualsize/yactualsize)<=1){
                Log.i("第一中","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=xactualsize-10;
            }else {
                Log.i("第一中2","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=yactualsize-10;
            }
        }else if (xactualsize==windowWidthAndHeight[0]&&yactualsize<windowWidthAndHeight[1]){
            if ((xactualsize/yactualsize)<=1){
                Log.i("第二中1","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=xactualsize-10;
            }else {
                Log.i("第二中2","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=yactualsize-10;
            }
        }else if (xactualsize<windowWidthAndHeight[0]&&yactualsize==windowWidthAndHeight[1]){
            Log.i("第三中1","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=xactualsize-10;
        }else {
            Log.i("第四中1","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
            choiceWidth=xactualsize-10;
        }
        imageView.setImageBitmap(sourceBitmap);
        choiceBorderView.setImageArea(imageArea,choiceWidth);
        setClickListeners();
    }

    public void setClickListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipImageActivity.this.finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 is used as the box's top-left and row 1 as its bottom-right, treated as
                // being in the same coordinates as imageArea.
                float[][] axisCoor=choiceBorderView.four_corner_coordinate_positions   ;
                Log.i("左上角坐标",(axisCoor[0][0])+":"+(axisCoor[0][1]));
                Log.i("右下角坐标",(axisCoor[1][0])+":"+(axisCoor[1][1]));
                Log.i("右上角坐标",(axisCoor[0][1])+":"+(axisCoor[1][0]));
                Log.i("左下角坐标",(axisCoor[1][0])+":"+(axisCoor[1][1]));
                float[] tempImageArea=choiceBorderView.imageArea;
                Log.i("边界左上角坐标",tempImageArea[0]+":"+tempImageArea[1]);
                clipAndSave(axisCoor,tempImageArea);
            }
        });
    }

    public void clipAndSave(float[][] axisCoor, float[] tempImageArea){


        // Draws the source onto a fresh bitmap of the same size and config with an identity
        // matrix; the crop is taken from this copy.
        Bitmap target = Bitmap.createBitmap(sourceBitmap.getWidth(),sourceBitmap.getHeight(), sourceBitmap.getConfig());

        Canvas canvas=new Canvas(target);
        Paint paint=new Paint();
        canvas.drawBitmap(sourceBitmap,new Matrix(),paint);

        // x and y are the box corner minus the image's top-left, times scale. The height argument
        // repeats the width, so the crop is square. Example: corner (140, 505), imageArea left/top
        // (40, 455) and right edge 540 give x=100, y=50 and a 400x400 crop. The region must lie
        // inside target, or createBitmap throws IllegalArgumentException.
        Bitmap bitmap=Bitmap.createBitmap(target,(int)((axisCoor[0][0]-tempImageArea[0])*scale),(int)((axisCoor[0][1]-tempImageArea[1])*scale),(int)((axisCoor[1][0]-axisCoor[0][0])*scale),(int)((axisCoor[1][0]-axisCoor[0][0])*scale),null,false);
        Log.i("1",""+(axisCoor[0][0]-tempImageArea[0])*scale);
        Log.i("2",""+(axisCoor[0][1]-tempImageArea[1])*scale);
        Log.i("3",""+(axisCoor[1][0]-axisCoor[0][0])*scale);
        Log.i("4",""+(axisCoor[1][0]-axisCoor[1][1])*scale);
        target.recycle();


        Log.i("width",bitmap.getWidth()+":"+bitmap.getHeight());
        // Named by epoch milliseconds, so saves made in different milliseconds get separate files
        // in the external storage root.
        String imagePath= storageDir+"/xgg"+new Date().getTime()+".jpg";
        File image=new File(imagePath);
        Boolean result=false;

        FileOutputStream fos=null;
        try{
            fos=new FileOutputStream(image);
            // Quality 100. result stays false if opening or writing throws, and finally closes the
            // stream whenever it was opened.
            result=bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (fos!=null){
                try{
                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // On success the caller gets RESULT_FIRST_USER with the path in "clipImagePath". On
        // failure no result is set, so the caller sees the default RESULT_CANCELED with no data.
        if (result){
            Intent intent=new Intent();
            intent.putExtra("clipImagePath",imagePath);
            setResult(RESULT_FIRST_USER,intent);
            ClipImageActivity.this.finish();
        }else {
            ClipImageActivity.this.finish();
        }
    }
}
