/*
 * Loads the URL from the "url" extra set by createIntent into the layout's single WebView. It
 * extends AppCompatActivity directly, not the app's EsActivity.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.R;

/**
 * Shows one web page (privacy policy, terms and conditions); reachable before sign-in.
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, WebViewActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_activity_web_view);
        WebView webView = findViewById(R.id.web_view);
        // No WebView settings are changed, so the page loads with the WebView defaults, which keep
        // JavaScript off.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
