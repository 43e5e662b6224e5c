/*
 * Shows a report panel for a comment in AdDetailReplysActivity. It offers three preset reason rows
 * and a free-text box, and each feeds submitReport, which posts a multipart form to the server's
 * addReport endpoint. A keyboard listener shows the submit button and changes the input background
 * as the soft keyboard opens and closes. The close icon, the outer holder and a report with status
 * 1 or 2 all end the same way: the activity hides the panel, the text is cleared and the keyboard
 * is dismissed.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailReplysActivity;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class ReportFragment extends Fragment {

    private AdDetailReplysActivity activity;
    private View rootView;
    private LinearLayout holderLayout;
    private TextView submitView;
    private EditText commentEdit;
    private ImageView closeView;
    private TextView item1Text;
    private TextView item2Text;
    private TextView item3Text;

    private LinearLayout inputContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast ties this fragment to AdDetailReplysActivity. Hosting it in any other activity
        // throws ClassCastException here.
        activity = (AdDetailReplysActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_report,null);
        // initViews must come before setListeners, which attaches to the views initViews caches.
        initViews();
        setListeners();
        return rootView;
    }

    public void initViews(){
        holderLayout = rootView.findViewById(R.id.ll_holder);
        submitView = rootView.findViewById(R.id.tv_submit);
        commentEdit = rootView.findViewById(R.id.ed_comment);
        // Multi-line text input that wraps instead of scrolling sideways and shows at most five
        // lines.
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentEdit.setSingleLine(false);
        commentEdit.setHorizontallyScrolling(false);
        commentEdit.setMaxLines(5);
        closeView = rootView.findViewById(R.id.iv_close);
        item1Text = rootView.findViewById(R.id.tv_item1);
        item2Text = rootView.findViewById(R.id.tv_item2);
        item3Text = rootView.findViewById(R.id.tv_item3);
        inputContainer = rootView.findViewById(R.id.ll_input_container);
    }

    public void setListeners(){
        //监听软键盘的显示
        CommonUtils commonUtils = new CommonUtils();
        // CommonUtils calls up and down as the keyboard shows and hides, measured against
        // holderLayout. As a result, the submit button is visible only while typing.
        commonUtils.initKeyboardListener(holderLayout, activity, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                submitView.setVisibility(View.VISIBLE);
                inputContainer.setBackgroundColor(getResources().getColor(R.color.eee));
            }

            @Override
            public void down() {
                submitView.setVisibility(View.INVISIBLE);
                inputContainer.setBackgroundColor(getResources().getColor(R.color.white_background));
                // Dropping focus when the keyboard closes keeps the cursor from staying in the
                // box.
                commentEdit.clearFocus();
            }
        });

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any change that leaves 100 or more characters shows the toast again, for example
                // typing the 100th or the 101st character. This watcher only warns and does not
                // trim the text.
                if(charSequence.length()>=100){
                    Toast.makeText(getContext(),"最多可输入100字",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideReportPanel();
                commentEdit.setText("");
                CommonUtils.hiddenKeyBoard(activity,commentEdit);
            }
        });

        // Tapping the area outside the panel behaves exactly like the close icon.
        holderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideReportPanel();
                commentEdit.setText("");
                CommonUtils.hiddenKeyBoard(activity,commentEdit);
            }
        });

        // A preset row sends its own displayed text as the reason, with no emptiness check.
        item1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(item1Text.getText().toString());
            }
        });
        item2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(item2Text.getText().toString());
            }
        });
        item3Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(item3Text.getText().toString());
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = commentEdit.getText().toString();
                // TextUtils.isEmpty rejects only null or zero-length text, so whitespace-only
                // input such as two spaces passes and is sent.
                if(TextUtils.isEmpty(content)){
                    Toast.makeText(activity,"内容不可为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                submitReport(content);
            }
        });

    }

    /**
     * Posts a report as a multipart form, with reason as the "reason" field. The stored userid
     * and token default to empty strings. Nothing is sent unless checkLogin passes.
     */
    public void submitReport(String reason){
        // Both values are read before the login check but are only used once it passes.
        String userId = SpUtils.getString(getContext(), "userid", "");
        String token = SpUtils.getString(getContext(),"token","");
        if (!CommonUtils.checkLogin(activity)) {
            ToastUtil.show(activity, "请先登录");
            return;
        }

        // The endpoint is serverUrl plus this path, and the activity's shared OkHttpUtil performs
        // the post.
        String url = ConstantValue.serverUrl+"/ad/addReport.do";
        OkHttpUtil httpUtil = activity.getHttpUtil();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id",userId);
        // comment_user_id and comment_id come from activity.comment, so the activity must have a
        // comment set before any reason is submitted.
        builder.addFormDataPart("comment_user_id",activity.comment.user_id);
        builder.addFormDataPart("comment_id",activity.comment.comment_id);
        builder.addFormDataPart("reason",reason);
        builder.addFormDataPart("token",token);
        // onError only logs, so a failed request leaves the panel open and shows no message to the
        // user.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(activity) {
            @Override
            public void onError(String errorMsg) {
                Log.d("nidaye",errorMsg);
            }

            @Override
            public void onSuccessData(String response) {
                Log.d("data",response);
                Gson gson = new Gson();
                // The body is parsed into BaseResult. Status 1 and status 2 both close the panel,
                // clear the text and hide the keyboard, while any other status only shows the
                // server's msg.
                BaseResult baseResult = gson.fromJson(response, BaseResult.class);
                if(baseResult.status ==1){
                    Toast.makeText(getContext(),baseResult.msg,Toast.LENGTH_SHORT).show();
                    activity.hideReportPanel();
                    commentEdit.setText("");
                    CommonUtils.hiddenKeyBoard(activity,commentEdit);
                }else if(baseResult.status ==2){
                    Toast.makeText(getContext(),baseResult.msg,Toast.LENGTH_SHORT).show();
                    activity.hideReportPanel();
                    commentEdit.setText("");
                    CommonUtils.hiddenKeyBoard(activity,commentEdit);
                }else{
                    Toast.makeText(getContext(),baseResult.msg,Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
