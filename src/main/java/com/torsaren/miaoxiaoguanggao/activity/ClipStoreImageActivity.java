/*
 * Lets the user crop a 2:1 rectangle from the image named by the "image_path" extra and returns
 * the saved JPEG path. onCreate sets a transparent status bar and loads the layout. initImage then
 * centres the loaded bitmap in the usable screen area and passes that area and a starting width to
 * ChoiceBorderRectView, after which the listeners are attached. Confirm reads the view's corners
 * and imageArea, and clipAndSave cuts a region half as tall as it is wide, writes it and finishes
 * with the result.
 */
package com.torsaren.miaoxiaoguanggao.activity;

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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.ChoiceBorderRectView;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ClipStoreImageActivity extends AppCompatActivity {

    ImageView imageView;


    Bitmap sourceBitmap;

    ChoiceBorderRectView choiceBorderRectView;

    /**
     * Factor from view offsets to bitmap pixels; it starts at 1 and is never reassigned here, so
     * offsets are used directly as bitmap pixels.
     */
    float scale=1;
    float[] imageArea;

    TextView cancelButton;
    TextView confirmButton;

    float density;

    private final String storageDir = Environment.getExternalStorageDirectory()
            .getPath();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //透明状态栏
        if (Build.VERSION.SDK_INT >= 21) {
            Window window= getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliprectimage);
        density=getResources().getDisplayMetrics().density;
        initImage();
        setClickListeners();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // By the time focus changes the view has been laid out, so these sizes are measured values
        // rather than zero; they are only logged.
        int height=imageView.getHeight();
        int width=imageView.getWidth();

        Log.i("wh",width+":"+height);
    }

    public void initImage(){

        Intent intent=getIntent();
        String imagePath=intent.getStringExtra("image_path");
        float[] windowWidthAndHeight=ImageUtils.getDisplay(ClipStoreImageActivity.this);
        // Removes 70dp, in pixels, from the height before centring, so imageArea is relative to
        // this reduced area.
        windowWidthAndHeight[1]=windowWidthAndHeight[1]-70*density;
        imageView=(ImageView)findViewById(R.id.iv_meinv);
        cancelButton=(TextView)findViewById(R.id.tv_cancel);
        confirmButton=(TextView)findViewById(R.id.tv_sure);
        choiceBorderRectView=(ChoiceBorderRectView)findViewById(R.id.choiceborderrectview);
        sourceBitmap=ImageUtils.imageCompressWidthAndHeight(ClipStoreImageActivity.this,imagePath, windowWidthAndHeight);
        float yactualsize,xactualsize,choiceWidth;
        yactualsize=sourceBitmap.getHeight();
        xactualsize=sourceBitmap.getWidth();
        Log.i("winwh",windowWidthAndHeight[0]+":"+windowWidthAndHeight[1]);
        if (xactualsize<windowWidthAndHeight[0]&&yactualsize<windowWidthAndHeight[1]){
            // The 1.8 ratio sets the starting width. Up to 1.8 wide per 1 tall, the box spans the
            // bitmap width less 10px; wider than that, it is 1.8 times the height less 10px.
            // Example: a 1000x500 bitmap (ratio 2) gives 500*1.8-10 = 890, and a 900x600 bitmap
            // (ratio 1.5) also gives 890.
            if ((xactualsize/yactualsize)<=1.8f){
                Log.i("第一中","yeah");
                // Left, top, right, bottom of the centred bitmap; for example, area 1080x1710 and
                // a 1000x500 bitmap give {40, 605, 1040, 1105}.
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=xactualsize-10;
            }else {
                Log.i("第一中2","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=yactualsize*1.8f-10;
            }
        }else if (xactualsize==windowWidthAndHeight[0]&&yactualsize<windowWidthAndHeight[1]){
            if ((xactualsize/yactualsize)<=1.8f){
                Log.i("第二中1","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=xactualsize-10;
            }else {
                Log.i("第二中2","yeah");
                imageArea=new float[]{(windowWidthAndHeight[0]-xactualsize)/2,(windowWidthAndHeight[1]-yactualsize)/2,(windowWidthAndHeight[0]+xactualsize)/2,(windowWidthAndHeight[1]+yactualsize)/2};
                choiceWidth=yactualsize*1.8f-10;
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
        Log.i("size",xactualsize+","+yactualsize);
        imageView.setImageBitmap(sourceBitmap);
        choiceBorderRectView.setImageArea(imageArea,choiceWidth);


    }

    public void setClickListeners(){

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipStoreImageActivity.this.finish();
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 acts as the box's top-left and row 1 as its bottom-right, treated as being
                // in the same coordinates as imageArea.
                float[][] axisCoor=choiceBorderRectView.four_corner_coordinate_positions   ;
                Log.i("左上角坐标",""+axisCoor[0][0]);
                float[] tempImageArea=choiceBorderRectView.imageArea;
                Log.i("边界左上角坐标",""+tempImageArea[0]);
                clipAndSave(axisCoor, tempImageArea);
            }
        });
    }

    public void clipAndSave(float[][] axisCoor,float[] tempImageArea){
        // Logs one line per imageArea entry, so axisCoor needs at least four rows here or the
        // indexing throws.
        for (int i=0;i< tempImageArea.length;i++){
            Log.i("select"+i,axisCoor[i][0]+","+axisCoor[i][1]+":"+ tempImageArea[i]+","+scale);
        }
        Log.i("selectwh",sourceBitmap.getWidth()+","+sourceBitmap.getHeight());
        // Copies the source onto a same-sized bitmap through a canvas with an identity matrix; the
        // crop is taken from this copy.
        Bitmap target = Bitmap.createBitmap(sourceBitmap.getWidth(),sourceBitmap.getHeight(), sourceBitmap.getConfig());

        Canvas canvas=new Canvas(target);
        Paint paint=new Paint();
        canvas.drawBitmap(sourceBitmap,new Matrix(),paint);
        Log.i("1",""+(axisCoor[0][0]-tempImageArea[0])*scale);
        Log.i("2",""+(axisCoor[0][1]-tempImageArea[1])*scale);
        Log.i("3",""+(axisCoor[1][0]-axisCoor[0][0])*scale);
        Log.i("4",""+(axisCoor[0][1]-axisCoor[0][0])*scale);

        // Offsets are the box's top-left minus the image's top-left, and the height is half the
        // width, giving a 2:1 crop. Example: corner (140, 655), imageArea left/top (40, 605) and
        // right edge 740 give x=100, y=50 and a 600x300 crop. The region must fit inside target,
        // or createBitmap throws IllegalArgumentException.
        Bitmap bitmap=Bitmap.createBitmap(target,(int)((axisCoor[0][0]-tempImageArea[0])*scale),(int)((axisCoor[0][1]-tempImageArea[1])*scale),(int)((axisCoor[1][0]-axisCoor[0][0])*scale),(int)((axisCoor[1][0]-axisCoor[0][0])*scale/2),null,false);
        target.recycle();
        // The name uses epoch milliseconds, so each save made in a different millisecond gets its
        // own file in the external storage root.
        String imagePath= storageDir+"/xgg"+new Date().getTime()+".jpg";
        File image=new File(imagePath);
        Boolean result=false;
        FileOutputStream fos=null;
        try{
            fos=new FileOutputStream(image);
            // JPEG at quality 100. Any exception leaves result false, and finally closes the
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

        // Success returns RESULT_FIRST_USER with the path in "clipImagePath". Otherwise no result
        // is set, so the caller receives RESULT_CANCELED with no data.
        if (result){
            Log.i("clipImagePath",imagePath);
            Intent intent=new Intent();
            intent.putExtra("clipImagePath",imagePath);
            setResult(RESULT_FIRST_USER,intent);
            ClipStoreImageActivity.this.finish();
        }else {
            ClipStoreImageActivity.this.finish();
        }
    }
}
