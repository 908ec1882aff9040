/*
 * Runs the activity's script setup in popup WebViews once their page finishes. It reaches the
 * activity through the MainChromeClient that created it and works on the popup view passed in, not
 * the main WebView. After an immediate fetch of fresh scripts, PopupPageTask steps posted 2 s
 * apart on mainHandler lead to the feature script and the slider refresh.
 */
package com.wellenia.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PopupWebViewClient extends WebViewClient {
    final MainChromeClient parent;

    private void runInitializeSliders(WebView view) {
        this.parent.mainActivity.initializeSliders(view);
    }

    private void runEnableJavaScript(WebView view) {
        this.parent.mainActivity.enableJavaScriptFeatures(view);
        this.parent.mainActivity.mainHandler.postDelayed(new PopupPageTask(this, view, 0), 2000);
    }

    public PopupWebViewClient(MainChromeClient parent) {
        this.parent = parent;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Fetches the popup's own external scripts again before either delayed step runs.
        this.parent.mainActivity.forceJavaScriptLoading(view);
        this.parent.mainActivity.mainHandler.postDelayed(new PopupPageTask(this, view, 1), 2000);
    }

    // Entry points used by the task classes.
    public static void initializeSlidersOnPageFinished(PopupWebViewClient client, WebView view) {
        client.runInitializeSliders(view);
    }

    public static void enableJavaScriptOnPageFinished(PopupWebViewClient client, WebView view) {
        client.runEnableJavaScript(view);
    }
}
