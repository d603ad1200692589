/*
 * Shows a terms page in a WebView with JavaScript on, taking the page's URL from a native method
 * in the bundled library, and keeps any link the user follows inside the view.
 */
package com.android.vtionmaster;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.video.meter.R;

public class TermsConditions extends AppCompatActivity {

    private WebView webView;

    static {
        System.loadLibrary("native-lib");
    }

    public native String getTermsUrlFromJni();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
        }

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The view keeps no URL of its own; the address comes entirely from the native method.
        webView.loadUrl(getTermsUrlFromJni());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                }
                return false;
            }
        });

    }
}
