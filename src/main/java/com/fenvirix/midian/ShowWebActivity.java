package com.fenvirix.midian;

import Api.StatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import browser.WebViewClient;
import browser.WebViewModule;

/**
 * Shows the page of the extra "url" in the app's own browser; the page title goes into txtNumber
 * through browser.WebViewClient.
 */
public class ShowWebActivity extends AppCompatActivity {
    public static ShowWebActivity that;
    public static TextView txtNumber;
    private WebViewModule webview;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showweb);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        that = this;
        title = findViewById(R.id.txtNumber);
        txtNumber = title;
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient(that));
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("url") != null) {
            webview.loadUrl(bundle.getString("url"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //多个页面叠在一起时，标题写回当前显示的页面
        that = this;
        txtNumber = title;
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (that == this) {
            that = null;
        }
    }
}
