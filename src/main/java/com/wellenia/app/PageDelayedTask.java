package com.wellenia.app;

/**
 * Delayed page work of the main WebViewClient and the load timeout: 0 onPageCommitVisible's and
 * 1 onPageFinished's follow-up, 2 the timeout's hide-and-dialog step.
 */
class PageDelayedTask implements Runnable {
    final int kind;
    final MainActivity$2 client;
    final MainActivity$6 timeout;

    PageDelayedTask(int kind, MainActivity$2 client) {
        this.kind = kind;
        this.client = client;
        this.timeout = null;
    }

    PageDelayedTask(int kind, MainActivity$6 timeout) {
        this.kind = kind;
        this.client = null;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity$2.onPageCommitVisibleTask(client);
                return;
            case 1:
                MainActivity$2.onPageFinishedTask(client);
                return;
            default:
                MainActivity$6.runTimeoutTask(timeout);
        }
    }
}
