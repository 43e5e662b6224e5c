/*
 * Edits and saves the user's invoice header details. On creation it binds views, wires click
 * handlers, places three selection fragments into their containers, and then requests the stored
 * invoice data so the reply can fill the form. Tapping one of the three selector texts slides its
 * fragment panel up and fades in a background layer; tapping that layer closes it along with the
 * first open panel. The fields headType, invoiceAttribute and invoiceType hold the current
 * choices. The set* methods and the load reply change them, and saveInvoiceData reads them, checks
 * them with the edit texts, and posts everything as one multipart form.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.fragment.InvoiceAttributeSelectFragment;
import com.torsaren.miaoxiaoguanggao.fragment.InvoiceHeadSelectFragment;
import com.torsaren.miaoxiaoguanggao.fragment.InvoiceTypeSelectFragment;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class InvoiceHeadActivity extends AppCompatActivity {
    private RelativeLayout backLayout;

    /**
     * Created lazily by whichever request method runs first, then reused by both loadInvoiceData
     * and saveInvoiceData.
     */
    private OkHttpUtil httpUtil;

    private RelativeLayout backgroundHolder;
    private FrameLayout headTypeContainer;
    private FrameLayout attributeContainer;
    private TextView headTypeText;
    private TextView invoiceTypeText;
    private TextView attributeText;
    private FrameLayout invoiceTypeContainer;
    /**
     * Open-panel flags: each show method sets its own flag and each hide method clears it. The
     * background tap reads them to decide which panel to close.
     */
    private boolean headTypeShown = false;
    private boolean attributeShown = false;
    private boolean invoiceTypeShown = false;
    /**
     * Current header type, either "企业" or "个人". It starts as "企业", so the company form is the
     * default, and saveInvoiceData uses it to decide which fields are required.
     */
    private String headType = "企业";
    /**
     * An empty string means nothing has been chosen yet, and saveInvoiceData refuses to send in
     * that case; the same holds for invoiceType below.
     */
    private String invoiceAttribute = "";
    private String invoiceType = "";
    private LinearLayout companyInvoiceLayout;
    private LinearLayout personalInvoiceLayout;
    private ImageView invoiceTypeIcon;
    private EditText invoiceHeadEdit;
    private EditText taxNumberEdit;
    private EditText registerAddressEdit;
    private EditText fixedTelEdit;
    private EditText openBankEdit;
    private EditText bankAccountEdit;
    private LinearLayout saveLayout;

    /**
     * loadInvoiceData runs last because its callback writes into views that bindViews looks up and
     * reads state that the earlier steps set.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_head);

        bindViews();
        setListeners();
        initFragments();

        loadInvoiceData();
    }

    /**
     * Looks up every view the other methods use. Each cast must match the widget type declared in
     * activity_invoice_head, or a ClassCastException is thrown here.
     */
    public void bindViews() {
        backLayout = (RelativeLayout)this.findViewById(R.id.rl_back);

        backgroundHolder = (RelativeLayout)this.findViewById(R.id.rl_background_holder);
        headTypeContainer = (FrameLayout)this.findViewById(R.id.fragment_head_type);
        attributeContainer = (FrameLayout)this.findViewById(R.id.fragment_invoice_attribute);
        headTypeText = (TextView)this.findViewById(R.id.tv_invoice_head_type);
        invoiceTypeText = (TextView)this.findViewById(R.id.tv_invoice_type);
        attributeText = (TextView)this.findViewById(R.id.tv_invoice_attribute);
        invoiceTypeContainer = (FrameLayout)this.findViewById(R.id.fragment_invoice_type);
        companyInvoiceLayout = (LinearLayout)this.findViewById(R.id.ll_company_invoice);
        personalInvoiceLayout = (LinearLayout)this.findViewById(R.id.ll_personal_invoice);
        invoiceTypeIcon = (ImageView)this.findViewById(R.id.iv_invoice_type);
        invoiceHeadEdit = (EditText)this.findViewById(R.id.et_invoice_head);
        taxNumberEdit = (EditText)this.findViewById(R.id.et_tax_number);
        registerAddressEdit = (EditText)this.findViewById(R.id.et_register_address);
        fixedTelEdit = (EditText)this.findViewById(R.id.et_fixed_tel);
        openBankEdit = (EditText)this.findViewById(R.id.et_open_account_bank);
        bankAccountEdit = (EditText)this.findViewById(R.id.et_bank_account);
        saveLayout = (LinearLayout)this.findViewById(R.id.ll_save);
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The background layer works as a dismiss area: it fades out and closes only the first
        // open panel, checked in the order head type, attribute, invoice type.
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideBackground();

                if (headTypeShown) {
                    hideHeadTypePanel();
                } else if (attributeShown) {
                    hideAttributePanel();
                } else if (invoiceTypeShown) {
                    hideInvoiceTypePanel();
                }
            }
        });

        headTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackground();
                showHeadTypePanel();
            }
        });

        attributeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttributePanel();
                showBackground();
            }
        });

        invoiceTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a personal header the type is fixed, so the type panel does not open.
                if (headType.equals("个人")) return;
                showInvoiceTypePanel();
                showBackground();
            }
        });

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInvoiceData();
            }
        });
    }

    /**
     * All three fragments go into one transaction, so they are attached together after commit.
     * Each replace clears any fragment already in that container, so a second call would swap in
     * fresh instances instead of stacking them.
     */
    public void initFragments() {
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        InvoiceHeadSelectFragment fragment = new InvoiceHeadSelectFragment();
        trans.replace(R.id.fragment_head_type, fragment);

        InvoiceAttributeSelectFragment attributeSelectFragment = new InvoiceAttributeSelectFragment();
        trans.replace(R.id.fragment_invoice_attribute, attributeSelectFragment);

        InvoiceTypeSelectFragment typeSelectFragment = new InvoiceTypeSelectFragment();
        trans.replace(R.id.fragment_invoice_type, typeSelectFragment);

        trans.commit();
    }

    /**
     * The animation starts one full panel height below the layout position (fromYDelta 1 relative
     * to self) and slides up to 0 over 200 ms. Setting the flag first lets the background tap find
     * this panel.
     */
    public void showHeadTypePanel() {
        headTypeShown = true;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f,
                TranslateAnimation.RELATIVE_TO_SELF,0f);
        anim.setDuration(200);
        anim.setFillAfter(true);//Set the final state of the animation after completion
        headTypeContainer.setAnimation(anim);
        headTypeContainer.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Runs the reverse movement, from the layout position down by the panel's own height, and
     * clears headTypeShown so a later background tap skips this panel.
     */
    public void hideHeadTypePanel() {
        headTypeShown = false;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f);
        anim.setDuration(200);
        headTypeContainer.setAnimation(anim);
        headTypeContainer.setVisibility(View.GONE);
        anim.start();
    }

    /**
     * Same slide-up as the head type panel, applied to the attribute container and its flag.
     */
    public void showAttributePanel() {
        attributeShown = true;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f,
                TranslateAnimation.RELATIVE_TO_SELF,0f);
        anim.setDuration(200);
        anim.setFillAfter(true);//Set the final state of the animation after completion
        attributeContainer.setAnimation(anim);
        attributeContainer.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Mirror of hideHeadTypePanel for the attribute container; clearing attributeShown lets the
     * background tap fall through to the invoice type check.
     */
    public void hideAttributePanel() {
        attributeShown = false;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f);
        anim.setDuration(200);
        attributeContainer.setAnimation(anim);
        attributeContainer.setVisibility(View.GONE);
        anim.start();
    }

    /**
     * Same slide-up for the invoice type panel. The invoiceTypeText handler never reaches this for
     * "个人" headers.
     */
    public void showInvoiceTypePanel() {
        invoiceTypeShown = true;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f,
                TranslateAnimation.RELATIVE_TO_SELF,0f);
        anim.setDuration(200);
        anim.setFillAfter(true);//Set the final state of the animation after completion
        invoiceTypeContainer.setAnimation(anim);
        invoiceTypeContainer.setVisibility(View.VISIBLE);
        anim.start();
    }

    public void hideInvoiceTypePanel() {
        invoiceTypeShown = false;
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,0f,
                TranslateAnimation.RELATIVE_TO_SELF,1f);
        anim.setDuration(200);
        invoiceTypeContainer.setAnimation(anim);
        invoiceTypeContainer.setVisibility(View.GONE);
        anim.start();
    }

    /**
     * The layer is made visible before its alpha runs from 0 to 1 over 300 ms, so the fade is
     * drawn.
     */
    public void showBackground() {
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator anim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0.0f, 1.0f);
        anim.setDuration(300);
        anim.start();
    }

    public void hideBackground() {
        ValueAnimator anim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1.0f, 0.0f);
        anim.setDuration(300);
        anim.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    /**
     * true switches to the company form and false to the personal one. Both branches reset the
     * attribute to empty and restore its prompt. Company clears the invoice type so one must be
     * picked; personal fixes it to "普通增值税发票" and hides the type icon, which matches the tap
     * handler refusing to open the type panel for "个人".
     */
    public void setCompanyOrPersonal(boolean companyOrPersonal) {
        if (companyOrPersonal) {
            companyInvoiceLayout.setVisibility(View.VISIBLE);
            personalInvoiceLayout.setVisibility(View.GONE);
            invoiceTypeIcon.setVisibility(View.VISIBLE);
            invoiceTypeText.setText("请选择发票类型");
            invoiceType = "";
            headType = "企业";
            headTypeText.setText("企业");
            invoiceAttribute = "";
            attributeText.setText("请选择发票性质");
        } else {
            companyInvoiceLayout.setVisibility(View.GONE);
            personalInvoiceLayout.setVisibility(View.VISIBLE);
            invoiceTypeIcon.setVisibility(View.GONE);
            invoiceTypeText.setText("普通增值税发票");
            invoiceType = "普通增值税发票";
            headType = "个人";
            headTypeText.setText("个人");
            invoiceAttribute = "";
            attributeText.setText("请选择发票性质");
        }
    }

    /**
     * true records "纸质发票" and false "电子发票". The field and the label always get the same string,
     * and the field is what saveInvoiceData later sends.
     */
    public void setInvoiceAttribute(boolean paperOrElectronic) {
        if (paperOrElectronic) {
            invoiceAttribute = "纸质发票";
            attributeText.setText("纸质发票");
        } else {
            invoiceAttribute = "电子发票";
            attributeText.setText("电子发票");
        }
    }

    /**
     * true records "普通增值税发票" and false "增值税专用发票", keeping the field and the label in step.
     */
    public void setInvoiceType(boolean generalOrSpecial) {
        if (generalOrSpecial) {
            invoiceType = "普通增值税发票";
            invoiceTypeText.setText("普通增值税发票");
        } else {
            invoiceType = "增值税专用发票";
            invoiceTypeText.setText("增值税专用发票");
        }
    }


    /**
     * Posts the user id and token read through SpUtils (empty strings when absent) and fills the
     * form from the reply. A stored record with a null invoice_head_type keeps the defaults:
     * company form with nothing chosen.
     */
    public void loadInvoiceData() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/getInvoiceData.do";

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(InvoiceHeadActivity.this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(InvoiceHeadActivity.this) {
            @Override
            public void onSuccessData(String response) {
                UserResult userResult = new Gson().fromJson(response, UserResult.class);
                // Only status 1 fills the form, and status -1 shows the server message; any other
                // status leaves the screen unchanged.
                if (userResult.status == 1) {  // 成功
                    if (userResult.data.invoice_head_type == null) return;

                    // The company branch needs no setCompanyOrPersonal(true) call because headType
                    // already starts as "企业". It copies the attribute, the type and the six
                    // company fields straight into the fields and views.
                    if (userResult.data.invoice_head_type.equals("企业")) {
                        invoiceAttribute = userResult.data.invoice_attribute;
                        attributeText.setText(invoiceAttribute);
                        invoiceType = userResult.data.invoice_type;
                        invoiceTypeText.setText(invoiceType);

                        invoiceHeadEdit.setText(userResult.data.invoice_head);
                        taxNumberEdit.setText(userResult.data.tax_number);
                        registerAddressEdit.setText(userResult.data.register_address);
                        fixedTelEdit.setText(userResult.data.fixed_tel);
                        openBankEdit.setText(userResult.data.open_account_bank);
                        bankAccountEdit.setText(userResult.data.bank_account);
                    } else {
                        // setCompanyOrPersonal(false) must run first. It sets invoiceType and the
                        // personal layout but also blanks invoiceAttribute, so the stored
                        // attribute is written back only after it.
                        setCompanyOrPersonal(false);
                        invoiceAttribute = userResult.data.invoice_attribute;
                        attributeText.setText(invoiceAttribute);
                    }
                } else if (userResult.status == -1){
                    ToastUtil.show(getApplicationContext(), userResult.msg);
                }
            }

            @Override
            public void onError(String json) {

            }
        });
    }

    /**
     * Builds the form step by step, checking each required value just before it is added. The
     * first missing value shows a toast and returns, so no request is sent. For "个人" only the
     * attribute has to be chosen, because the type is already fixed. Example: a personal header
     * with "电子发票" chosen passes both checks and sends invoice_head "个人" with empty tax_number,
     * register_address, fixed_tel, open_account_bank and bank_account.
     */
    public void saveInvoiceData() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/saveInvoiceData.do";

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(InvoiceHeadActivity.this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        // 发票抬头类型
        builder.addFormDataPart("invoice_head_type", headType);

        // 发票性质
        if (TextUtils.isEmpty(invoiceAttribute)) {
            ToastUtil.show(getApplicationContext(), "请选择发票性质");
            return;
        }
        builder.addFormDataPart("invoice_attribute", invoiceAttribute);

        // 发票类型
        if (TextUtils.isEmpty(invoiceType)) {
            ToastUtil.show(getApplicationContext(), "请选择发票类型");
            return;
        }
        builder.addFormDataPart("invoice_type", invoiceType);

        // 发票抬头
        String invoiceHead = "个人";
        // Company headers need all six edit texts filled after trimming, so a field holding only
        // spaces counts as empty and stops the save.
        if (headType.equals("企业")) {
            invoiceHead = invoiceHeadEdit.getText().toString().trim();
            if (TextUtils.isEmpty(invoiceHead)) {
                ToastUtil.show(getApplicationContext(), "发票抬头不可为空");
                return;
            }
        }
        builder.addFormDataPart("invoice_head", invoiceHead);

        // 纳税人识别号
        String taxNumber = "";
        if (headType.equals("企业")) {
            taxNumber = taxNumberEdit.getText().toString().trim();
            if (TextUtils.isEmpty(taxNumber)) {
                ToastUtil.show(getApplicationContext(), "纳税人识别号不可为空");
                return;
            }
        }
        builder.addFormDataPart("tax_number", taxNumber);

        // 注册地址
        String registerAddress = "";
        if (headType.equals("企业")) {
            registerAddress = registerAddressEdit.getText().toString().trim();
            if (TextUtils.isEmpty(registerAddress)) {
                ToastUtil.show(getApplicationContext(), "注册地址不可为空");
                return;
            }
        }
        builder.addFormDataPart("register_address", registerAddress);

        // 固定电话
        String fixedTel = "";
        if (headType.equals("企业")) {
            fixedTel = fixedTelEdit.getText().toString().trim();
            if (TextUtils.isEmpty(fixedTel)) {
                ToastUtil.show(getApplicationContext(), "固定电话不可为空");
                return;
            }
        }
        builder.addFormDataPart("fixed_tel", fixedTel);

        // 开户行
        String openBank = "";
        if (headType.equals("企业")) {
            openBank = openBankEdit.getText().toString().trim();
            if (TextUtils.isEmpty(openBank)) {
                ToastUtil.show(getApplicationContext(), "开户行不可为空");
                return;
            }
        }
        builder.addFormDataPart("open_account_bank", openBank);

        // 账号
        String bankAccount = "";
        if (headType.equals("企业")) {
            bankAccount = bankAccountEdit.getText().toString().trim();
            if (TextUtils.isEmpty(bankAccount)) {
                ToastUtil.show(getApplicationContext(), "开户行账号不可为空");
                return;
            }
        }
        builder.addFormDataPart("bank_account", bankAccount);

        // Both outcomes show the server's msg, so success and failure differ only in that text,
        // and the screen stays open either way.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(InvoiceHeadActivity.this) {
            @Override
            public void onSuccessData(String response) {
                BaseResult baseResult = new Gson().fromJson(response, BaseResult.class);
                if (baseResult.status == 1) {  // 成功
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                } else {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                }
            }

            @Override
            public void onError(String json) {

            }
        });
    }
}
