/*
 * Hands the string that an injected script returns to one of MainActivity's static callbacks,
 * picked by kind. It holds no activity or WebView, so those callbacks get only the value.
 */
package com.wellenia.app;

import android.webkit.ValueCallback;

/**
 * Result of an injected script: 0 burger menus, 1 sliders, 2 page-load detection, 3 JavaScript
 * features, 4 script re-fetch.
 */
class JsResultCallback implements ValueCallback<String> {
    final int kind;

    JsResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(String value) {
        // Any kind above 3, not only 4, reaches the re-fetch callback, and a null value is passed
        // on unchanged.
        switch (kind) {
            case 0:
                MainActivity.initializeBurgerMenusCallback(value);
                return;
            case 1:
                MainActivity.initializeSlidersCallback(value);
                return;
            case 2:
                MainActivity.addPageLoadDetectionCallback(value);
                return;
            case 3:
                MainActivity.enableJavaScriptFeaturesCallback(value);
                return;
            default:
                MainActivity.forceJavaScriptLoadingCallback(value);
        }
    }
}
