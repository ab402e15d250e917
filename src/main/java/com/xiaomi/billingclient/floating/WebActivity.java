/*
 * Shows a full-screen WebView of the page passed in extra_url; on destroy it clears
 * FloatViewManager's paused flag and asks the manager to show the next queued popup.
 */
package com.xiaomi.billingclient.floating;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import floating.FloatViewManager;

/**
 * Shows the "extra_url" page. While it is open the popup queue waits; closing it lets the queue go
 * on.
 */
public final class WebActivity extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity goes, so its page is released along with the
        // screen.
        webView.destroy();
        super.onDestroy();
        FloatViewManager manager = FloatViewManager.InstanceHolder.instance;
        manager.paused = false;
        manager.showNextPopup();
    }
}
