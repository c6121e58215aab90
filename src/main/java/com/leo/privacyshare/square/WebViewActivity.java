/*
 * Shows a web page given by the WEBVIEW_URL extra inside the app, with JavaScript and zoom enabled
 * and the page title shown in the title bar. Each navigation goes through loadUrl, which hides the
 * web view behind a loading image. The page client shows the view again when the page finishes or
 * fails. Back steps through the web history before closing the activity.
 */
package com.leo.privacyshare.square;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.leo.basesecret.R;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;

public class WebViewActivity extends BaseActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    private WebView webView;
    private ImageView loadingImage;
    private CommonTitleBar titleBar;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webview);
        loadingImage = (ImageView) findViewById(R.id.image_loading);
        titleBar = (CommonTitleBar) findViewById(R.id.title);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        url = getIntent().getStringExtra("WEBVIEW_URL");
        // An empty or absent url closes the activity at once, with no client or settings set up.
        if (TextUtils.isEmpty(url)) finish();
        else {
            webView.setWebViewClient(new WebPageClient());
            WebSettings settings = webView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setJavaScriptEnabled(true);
            String pageUrl = url;
            if (!pageUrl.startsWith("http")) pageUrl = "http://" + pageUrl;
            loadUrl(pageUrl);
            WebChromeClient client = new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // Each page title received replaces the title bar text.
                    super.onReceivedTitle(view, title);
                        titleBar.setTitle(title);
                }
            };
            webView.setWebChromeClient(client);
        }
    }

    /**
     * The loading image stays up until onPageFinished or onReceivedError swaps the views back.
     */
    private void loadUrl(final String url) {
        loadingImage.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and closes the activity only when there is
        // none left.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    private final class WebPageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            loadUrl(url);
            Logger.debug(TAG,"shouldOverrideUrlLoading");
            return true;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug(TAG,"onReceivedError");
            // An error shows the web view anyway, so the loading image does not stay up for a
            // failed page.
            webView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug(TAG,"onPageFinished");
            webView.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
        }
    }

}
