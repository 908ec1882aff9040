/*
 * Pairs a string with one of two owners. The client constructor leaves bridge null and the bridge
 * constructor leaves client null, so kind must match the constructor used. Kind 0 sends the
 * failing URL to the client's reload, and any other kind sends the text to the bridge's toast.
 */
package com.wellenia.app;

/**
 * Work that carries a string: 0 reloads the failed URL for the main WebViewClient, 1 shows the
 * bridge's toast message.
 */
class WebViewStringTask implements Runnable {
    final MainWebViewClient client;
    final MainActivity.WebAppInterface bridge;
    final String text;
    final int kind;

    WebViewStringTask(MainWebViewClient client, String text, int kind) {
        this.client = client;
        this.bridge = null;
        this.text = text;
        this.kind = kind;
    }

    WebViewStringTask(MainActivity.WebAppInterface bridge, String text, int kind) {
        this.client = null;
        this.bridge = bridge;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainWebViewClient.onReceivedErrorReloadTask(client, text);
                return;
            default:
                MainActivity.WebAppInterface.showToastTask(bridge, text);
        }
    }
}
