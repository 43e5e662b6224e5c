/*
 * Collects a target audience: sex, picked from a bottom panel over a fading background; an age
 * range, typed as free text; and occupations, chosen in SelectJobActivity. The confirm button, and
 * also any return from the job picker, ends the screen with result code 8, the extras "sex",
 * "startage" and "endage", and the serializable "jobcode". Opening the panel pairs showCancelPanel
 * with showBackground, and each of the three dismiss paths pairs hideCancelPanel with
 * hideBackground.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.JobCodeSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectTargetObjectActivity extends AppCompatActivity {

    ImageView backButton;
    /**
     * The age fields are returned as raw text without parsing or range checks.
     */
    EditText startAgeInput, endAgeInput,occupationInput;
    private EditText sexInput;
    private RelativeLayout backgroundHolder,maleLayout,femaleLayout;
    LinearLayout cancelLayout;
    TextView confirmText;
    private JobCodeSelect selectedJobCode;
    String[] optionNames;
    /**
     * Stays empty unless male or female is tapped, so "sex" can come back as an empty string.
     */
    String selectedSex = "";
    /**
     * Used as the request code, but onActivityResult tests the result code against 4.
     */
    public static final int JOB_REQUEST_CODE = 4;

    private HashMap<String,String> resultParams = new HashMap<>();
    /**
     * Replaced by each job result; each map carries "jobname" and "jobcode".
     */
    private List<HashMap<String,String>> selectedJobCodes = new ArrayList<>();
    private boolean isCancelShown = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_target_object);
        initViews();
        initListeners();
    }
    public void initViews(){
        backButton = (ImageView)findViewById(R.id.iv_back);
        startAgeInput = (EditText)findViewById(R.id.et_startage);
        endAgeInput = (EditText)findViewById(R.id.et_endage);
        occupationInput = (EditText)findViewById(R.id.et_occupation);
        confirmText = (TextView)findViewById(R.id.tv_sure);
        sexInput = (EditText)findViewById(R.id.et_sex);
        cancelLayout = (LinearLayout)findViewById(R.id.ll_cancel);
        backgroundHolder = (RelativeLayout)findViewById(R.id.rl_background_holder);
        maleLayout = (RelativeLayout)findViewById(R.id.rl_mail);
        femaleLayout = (RelativeLayout)findViewById(R.id.rl_femail);
    }
    public void initListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The panel and background close again from the cancel row, from a tap on the background,
        // or when a sex is chosen.
        sexInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelPanel();
                showBackground();

            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCancelPanel();
                hideBackground();
            }
        });
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCancelPanel();
                hideBackground();
            }
        });
        maleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSex = "男";
                sexInput.setText("男");
                hideCancelPanel();
                hideBackground();
            }
        });
        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSex = "女";
                sexInput.setText("女");
                hideCancelPanel();
                hideBackground();
            }
        });
        occupationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectTargetObjectActivity.this,SelectJobActivity.class);
                startActivityForResult(intent,JOB_REQUEST_CODE);
            }
        });
        // Builds the same result as submitResult; if no occupation was picked yet, "jobcode" holds
        // null.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultParams.put("sex",selectedSex);
                resultParams.put("startage",startAgeInput.getText().toString());
                resultParams.put("endage",endAgeInput.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("sex",selectedSex);
                intent.putExtra("startage",startAgeInput.getText().toString());
                intent.putExtra("endage",endAgeInput.getText().toString());
                Bundle bundle = new Bundle();
                bundle.putSerializable("jobcode",selectedJobCode);
                intent.putExtras(bundle);
                setResult(8,intent);
                finish();
            }
        });
    }
    public  void showCancelPanel(){
        isCancelShown = true;
        // Y moves from one full view height below to the resting place over 200 ms, and fill-after
        // holds the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0
        );

        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        cancelLayout.setAnimation(translateAnimation);
        cancelLayout.setVisibility(View.VISIBLE);
        translateAnimation.start();
    }
    public void hideCancelPanel(){
        isCancelShown = false;
        // Slides from rest to one view height down over 200 ms, while visibility is set to GONE
        // right away.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0,
                TranslateAnimation.RELATIVE_TO_SELF,0,
                TranslateAnimation.RELATIVE_TO_SELF,0,
                TranslateAnimation.RELATIVE_TO_SELF,1
        );
        translateAnimation.setDuration(200);
        cancelLayout.setAnimation(translateAnimation);
        cancelLayout.setVisibility(View.GONE);
        translateAnimation.start();
    }
    public void showBackground(){
        backgroundHolder.setVisibility(View.VISIBLE);
        // Made visible first so the 0-to-1 opacity fade over 300 ms can be seen.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",0,1f);
        animator.setDuration(300);
        animator.start();

    }
    public void hideBackground(){

        // Fades opacity from 1 to 0 over 300 ms, then visibility is set to GONE straight after the
        // start.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",1f,0f);
        animator.setDuration(300);
        animator.start();
        backgroundHolder.setVisibility(View.GONE);

    }
    /**
     * Also called after the job picker returns, so choosing occupations ends this screen with the
     * sex and ages as they stand.
     */
    public void submitResult(){
        resultParams.put("sex",selectedSex);
        resultParams.put("startage",startAgeInput.getText().toString());
        resultParams.put("endage",endAgeInput.getText().toString());
        Intent intent = new Intent();
        intent.putExtra("sex",selectedSex);
        intent.putExtra("startage",startAgeInput.getText().toString());
        intent.putExtra("endage",endAgeInput.getText().toString());
        Bundle bundle = new Bundle();
        bundle.putSerializable("jobcode",selectedJobCode);
        intent.putExtras(bundle);
        setResult(8,intent);
        finish();
    }
    //job_activity选择后返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 4 carries a JobCodeSelect under "jobcode"; any other result leaves the form
        // untouched.
        if(resultCode == 4){
            selectedJobCode = (JobCodeSelect) data.getExtras().get("jobcode");
            selectedJobCodes = selectedJobCode.getSelectedJobCode();
            // The log reads entry 0, so the returned list must hold at least one job.
            Log.i("codeAndCode",selectedJobCodes.get(0).get("jobname") + ":"+selectedJobCodes.get(0).get("jobcode"));
            String jobNames = "";
            // Comma-joins the names with no trailing comma; for example, "A", "B", "C" gives
            // "A,B,C".
            for(int i = 0; i< selectedJobCodes.size();i++){
                if(i!=selectedJobCodes.size()-1){
                    jobNames += selectedJobCodes.get(i).get("jobname")+",";
                }else {
                    jobNames += selectedJobCodes.get(i).get("jobname");
                }

            }
            occupationInput.setText(jobNames);
            // Returns immediately, so the user never sees the filled occupation field before the
            // screen closes.
            submitResult();
        }
    }
}
