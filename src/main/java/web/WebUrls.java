package web;

/**
 * Web addresses of the floating views.
 */
public final class WebUrls {
    /**
     * Loaded by the preloaded WebView at attach; the app may point it at its own page.
     */
    public static String preloadUrl = "about:blank";
}
