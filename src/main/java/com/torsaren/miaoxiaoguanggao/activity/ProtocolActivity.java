/*
 * Shows the page served at "/mobile/protocol.jsp" under ConstantValue.serverUrl in a WebView with
 * JavaScript enabled, and closes when the back row is tapped.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;

public class ProtocolActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        initViews();
    }

    public void initViews() {
        RelativeLayout backLayout = findViewById(R.id.rl_back);
        webView = findViewById(R.id.wv_protocol);
        // The address is plain concatenation, so serverUrl supplies the scheme and host and the
        // path brings its own leading slash.
        webView.loadUrl(ConstantValue.serverUrl + "/mobile/protocol.jsp");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
