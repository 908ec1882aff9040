/*
 * Drives the activity's load cycle from WebView navigation events. A page start shows the overlay
 * and resets per-page state. A finish cancels the timeout, ends the overlay, saves the session and
 * injects the page scripts. Main-frame errors lead to a retry with growing delays, an inline error
 * page or the offline dialog. Link clicks are routed through MainActivity.handleUrl, and once
 * LoadTimeoutRunnable has set its flag, finish and retry handling stand down.
 */
package com.wellenia.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MainWebViewClient extends WebViewClient {
    final MainActivity mainActivity;

    /**
     * Both delayed paths check pageFullyLoaded first. Whichever runs later, or the bridge
     * callback, finds the setup already done.
     */
    private void runOnPageCommitVisible() {
        if (!mainActivity.pageFullyLoaded) {
            mainActivity.initializeComponents();
        }
    }

    private void runOnPageFinished() {
        if (!mainActivity.pageFullyLoaded) {
            mainActivity.initializeComponents();
        }
    }

    /**
     * Skipped once the timeout has fired, so a delayed retry does not restart a load that the user
     * has been told failed.
     */
    private void runOnReceivedError(String failingUrl) {
        if (mainActivity.webView != null && !mainActivity.isTimeoutReached) {
            mainActivity.webView.loadUrl(failingUrl);
        }
    }

    public MainWebViewClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // showLoading does nothing while isLoading is already set, so redirects within one load do
        // not redraw the overlay. pageFullyLoaded is cleared so that the new page's setup can run.
        this.mainActivity.showLoading();
        this.mainActivity.pageFullyLoaded = false;
        this.mainActivity.currentUrl = url;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Posted 1 s after the new page first becomes visible.
        this.mainActivity.mainHandler.postDelayed(new PageDelayedTask(0, this), 1000);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The timeout is cancelled even when it has already fired; removing a callback that has
        // already run does nothing.
        if (this.mainActivity.timeoutRunnable != null) {
            this.mainActivity.mainHandler.removeCallbacks(this.mainActivity.timeoutRunnable);
            this.mainActivity.timeoutRunnable = null;
        }
        // Finish handling runs only when the timeout did not fire first. Otherwise the overlay and
        // dialog from the timeout path are left as they are.
        if (!this.mainActivity.isTimeoutReached) {
            this.mainActivity.hideLoadingCompletely();
            this.mainActivity.saveSession(url);
            this.mainActivity.retryCount = 0;
            this.mainActivity.optimizePage(view);
            this.mainActivity.addClickEffects(view);
            this.mainActivity.addPageLoadDetection(view);
            // A further PageDelayedTask is posted 5 s after the finish, alongside the injected
            // scripts.
            this.mainActivity.mainHandler.postDelayed(new PageDelayedTask(1, this), 5000);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of subresources are ignored. Only main-frame errors reach the handler below,
        // converted to the older signature.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (this.mainActivity.timeoutRunnable != null) {
            this.mainActivity.mainHandler.removeCallbacks(this.mainActivity.timeoutRunnable);
            this.mainActivity.timeoutRunnable = null;
        }
        // The overlay is removed before either outcome, so the error page or the dialog is not
        // hidden behind it.
        this.mainActivity.hideLoading();
        // The error counts as an offline failure when the device reports no network or the
        // description names the disconnected error; the offline dialog is shown for it. Anything
        // else is treated as an error of the page.
        if (this.mainActivity.isNetworkAvailable() && ((description == null || !description.contains("ERR_INTERNET_DISCONNECTED")) && (description == null || !description.contains("net::ERR_INTERNET_DISCONNECTED")))) {
            // Host lookup, connect and timeout errors are retried up to three times. Other errors,
            // or a fourth failure, get the error page.
            if (this.mainActivity.retryCount < MainActivity.MAX_RETRIES && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {
                this.mainActivity.retryCount += 1;
                // Delays grow linearly: 2 s, 4 s and 6 s for retries one to three.
                int delay = this.mainActivity.retryCount * 2000;
                this.mainActivity.mainHandler.postDelayed(new WebViewStringTask(this, failingUrl, 0), delay);
            } else {
                this.mainActivity.showErrorPage(view, description, failingUrl);
            }
            return;
        }
        this.mainActivity.showNetworkError();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Internal links show the overlay here, before handleUrl returns false and the WebView
        // loads them.
        if (this.mainActivity.isInternalUrl(url)) {
            this.mainActivity.showLoadingForInternalLink();
        }
        return this.mainActivity.handleUrl(url);
    }

    /**
     * Older string-based overload, used on platforms without the request-based one. It behaves the
     * same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.mainActivity.isInternalUrl(url)) {
            this.mainActivity.showLoadingForInternalLink();
        }
        return this.mainActivity.handleUrl(url);
    }

    // Entry points used by the task classes.
    public static void onPageCommitVisibleTask(MainWebViewClient client) {
        client.runOnPageCommitVisible();
    }

    public static void onPageFinishedTask(MainWebViewClient client) {
        client.runOnPageFinished();
    }

    public static void onReceivedErrorReloadTask(MainWebViewClient client, String failingUrl) {
        client.runOnReceivedError(failingUrl);
    }
}
