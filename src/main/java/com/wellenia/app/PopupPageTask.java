package com.wellenia.app;

import android.webkit.WebView;

/**
 * Delayed work of the popup window client: 0 re-initialises sliders, 1 enables the JavaScript
 * features.
 */
class PopupPageTask implements Runnable {
    final MainActivity$3$1 client;
    final WebView view;
    final int kind;

    PopupPageTask(MainActivity$3$1 client, WebView view, int kind) {
        this.client = client;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity$3$1.initializeSlidersOnPageFinished(client, view);
                return;
            default:
                MainActivity$3$1.enableJavaScriptOnPageFinished(client, view);
        }
    }
}
