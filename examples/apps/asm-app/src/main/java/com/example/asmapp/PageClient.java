/*
 * A WebViewClient whose only override, onPageStarted, passes straight to the superclass, so page
 * loads behave as in WebViewClient.
 */
package com.example.asmapp;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }
}
