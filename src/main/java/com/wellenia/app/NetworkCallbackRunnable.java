package com.wellenia.app;

/**
 * UI-thread work of the network callback: 0 a lost network, 1 an available one.
 */
class NetworkCallbackRunnable implements Runnable {
    final MainActivity$5 callback;
    final int kind;

    NetworkCallbackRunnable(MainActivity$5 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity$5.networkLostTask(callback);
                return;
            default:
                MainActivity$5.networkAvailableTask(callback);
        }
    }
}
