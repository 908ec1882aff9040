/*
 * Turns system network events into UI-thread work on the activity: ConnectivityManager calls these
 * methods off the main thread, so each one only posts a NetworkCallbackRunnable through
 * runOnUiThread. When a network appears, the first page load starts; when the network is lost
 * during a load, the overlay is ended and the offline dialog is shown.
 */
package com.wellenia.app;

import android.net.ConnectivityManager;
import android.net.Network;

class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    final MainActivity mainActivity;

    public DefaultNetworkCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        this.mainActivity.runOnUiThread(new NetworkCallbackRunnable(this, 1));
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        this.mainActivity.runOnUiThread(new NetworkCallbackRunnable(this, 0));
    }

    private void handleNetworkAvailable() {
        // A null getUrl() means the WebView has never loaded anything. A network that comes back
        // after a page is already on screen therefore causes no reload, and neither does one that
        // comes back while a load is running.
        if (!this.mainActivity.isLoading && this.mainActivity.webView != null && this.mainActivity.webView.getUrl() == null) {
            this.mainActivity.loadWebsite();
        }
    }

    private void handleNetworkLost() {
        if (this.mainActivity.isLoading) {
            this.mainActivity.hideLoading();
            this.mainActivity.showNetworkError();
        }
    }

    // Entry points used by the task classes.
    public static void networkAvailableTask(DefaultNetworkCallback callback) {
        callback.handleNetworkAvailable();
    }

    public static void networkLostTask(DefaultNetworkCallback callback) {
        callback.handleNetworkLost();
    }
}
