/*
 * A plain WebView built on an activity that adds nothing of its own.
 */
package web;

import android.app.Activity;
import android.webkit.WebView;

/**
 * A WebView made ahead of time so that the web engine is warm when a page opens.
 */
public final class PreloadWebView extends WebView {

    public PreloadWebView(Activity activity) {
        super(activity);
    }
}
