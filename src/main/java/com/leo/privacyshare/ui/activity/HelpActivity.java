/*
 * The screen needs only its intent. It puts the title on the shared title bar and loads the url
 * into the WebView without changing any WebView settings.
 */
package com.leo.privacyshare.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.CommonTitleBar;

/**
 * Shows a page (extra "url", e.g. the FAQ in the app's assets) under the title of extra "title".
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold layout_title_bar as a CommonTitleBar and web_view as a WebView,
        // because both casts are direct.
        setContentView(R.layout.activity_help);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        titleBar.setTitle(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
