package com.wellenia.app;

/**
 * UI-thread work of the network callback: 0 a lost network, 1 an available one.
 */
class NetworkCallbackRunnable implements Runnable {
    final DefaultNetworkCallback callback;
    final int kind;

    NetworkCallbackRunnable(DefaultNetworkCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                DefaultNetworkCallback.networkLostTask(callback);
                return;
            default:
                DefaultNetworkCallback.networkAvailableTask(callback);
        }
    }
}
