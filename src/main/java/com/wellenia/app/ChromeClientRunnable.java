package com.wellenia.app;

/**
 * Delayed work of the WebChromeClient: 0 hides the overlay after a forced 100%, 1 rechecks stuck
 * progress, 2 hides the overlay after a real 100%.
 */
class ChromeClientRunnable implements Runnable {
    final MainActivity$3 client;
    final int kind;

    ChromeClientRunnable(MainActivity$3 client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity$3.hideLoadingOnProgressTask(client);
                return;
            case 1:
                MainActivity$3.recheckStuckProgressTask(client);
                return;
            default:
                MainActivity$3.hideLoadingOnFullProgressTask(client);
        }
    }
}
