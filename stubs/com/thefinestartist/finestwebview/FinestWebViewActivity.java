package com.thefinestartist.finestwebview;

import android.os.Bundle;
import android.webkit.WebView;

import com.pridatec.android.sdk.BaseActivity;

/**
 * Stand-in for FinestWebView's in-app browser (not served as a jar): a screen with a platform
 * WebView that loads the "url" extra.
 */
public class FinestWebViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
