/*
 * Carries the popup's own WebView, so the delayed script passes hit that window and not the main
 * one. onPageFinished posts kind 1, and its run posts kind 0 two seconds later.
 */
package com.wellenia.app;

import android.webkit.WebView;

/**
 * Delayed work of the popup window client: 0 re-initialises sliders, 1 enables the JavaScript
 * features.
 */
class PopupPageTask implements Runnable {
    final PopupWebViewClient client;
    final WebView view;
    final int kind;

    PopupPageTask(PopupWebViewClient client, WebView view, int kind) {
        this.client = client;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every kind other than 0 enables the features.
        switch (kind) {
            case 0:
                PopupWebViewClient.initializeSlidersOnPageFinished(client, view);
                return;
            default:
                PopupWebViewClient.enableJavaScriptOnPageFinished(client, view);
        }
    }
}
