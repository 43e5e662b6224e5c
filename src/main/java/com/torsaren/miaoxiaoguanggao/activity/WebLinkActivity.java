/*
 * Displays the URL passed in the launching Intent inside a WebView. initWebView starts loading the
 * link, then enables JavaScript and installs a WebViewClient whose two callbacks only call super.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsaren.miaoxiaoguanggao.R;

public class WebLinkActivity extends AppCompatActivity
{
    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_link);

        initWebView();
    }

    public void initWebView()
    {
        Intent intent = getIntent();
        String link = intent.getStringExtra("web_url");
        webView = (WebView) findViewById(R.id.wv_web_link);
        // The link comes from the "web_url" extra.
        webView.loadUrl(link);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient makes links tapped in the page load inside this WebView
        // instead of going to an external browser; the overrides below add nothing beyond that.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
            }
        });
    }
}
