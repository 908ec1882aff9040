package com.wellenia.app;

/**
 * Delayed work of the WebChromeClient: 0 hides the overlay after a forced 100%, 1 rechecks stuck
 * progress, 2 hides the overlay after a real 100%.
 */
class ChromeClientRunnable implements Runnable {
    final MainChromeClient client;
    final int kind;

    ChromeClientRunnable(MainChromeClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainChromeClient.hideLoadingOnProgressTask(client);
                return;
            case 1:
                MainChromeClient.recheckStuckProgressTask(client);
                return;
            default:
                MainChromeClient.hideLoadingOnFullProgressTask(client);
        }
    }
}
