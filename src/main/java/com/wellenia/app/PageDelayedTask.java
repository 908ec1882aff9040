package com.wellenia.app;

/**
 * Delayed page work of the main WebViewClient and the load timeout: 0 onPageCommitVisible's and
 * 1 onPageFinished's follow-up, 2 the timeout's hide-and-dialog step.
 */
class PageDelayedTask implements Runnable {
    final int kind;
    final MainWebViewClient client;
    final LoadTimeoutRunnable timeout;

    PageDelayedTask(int kind, MainWebViewClient client) {
        this.kind = kind;
        this.client = client;
        this.timeout = null;
    }

    PageDelayedTask(int kind, LoadTimeoutRunnable timeout) {
        this.kind = kind;
        this.client = null;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainWebViewClient.onPageCommitVisibleTask(client);
                return;
            case 1:
                MainWebViewClient.onPageFinishedTask(client);
                return;
            default:
                LoadTimeoutRunnable.runTimeoutTask(timeout);
        }
    }
}
