/*
 * Feeds WebView load progress into the activity's overlay and its stuck-load logic. It also turns
 * a fixed console message from the injected click script into the loading overlay, and hosts
 * windows opened by script in new WebViews. Delayed steps are posted on the activity's mainHandler
 * and read its shared flags. No progress is applied once the load timeout has fired.
 */
package com.wellenia.app;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MainChromeClient extends WebChromeClient {
    final MainActivity mainActivity;

    private void hideLoadingOnProgress() {
        this.mainActivity.hideLoadingCompletely();
    }

    /**
     * Runs 10 s after progress sat between 11 and 19. If the load is still running, the timeout
     * has not fired and no later update cleared the flag, it jumps the bar to 100 and schedules
     * one more step 300 ms later.
     */
    private void recheckStuckProgress() {
        if (this.mainActivity.isLoading && !this.mainActivity.isTimeoutReached && this.mainActivity.isProgressStuckDetected) {
            this.mainActivity.updateProgress(100);
            this.mainActivity.mainHandler.postDelayed(new ChromeClientRunnable(this, 0), 300);
        }
    }

    private void hideLoadingOnFullProgress() {
        this.mainActivity.hideLoadingCompletely();
    }

    public MainChromeClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (!this.mainActivity.isTimeoutReached) {
            this.mainActivity.updateProgress(newProgress);
            // For example, progress 15 arms the recheck once. A later 25 clears the flag, so the
            // recheck does nothing; if progress stays at 15, the recheck forces completion.
            if (newProgress > 10 && newProgress < 20 && !this.mainActivity.isProgressStuckDetected) {
                this.mainActivity.isProgressStuckDetected = true;
                this.mainActivity.mainHandler.postDelayed(new ChromeClientRunnable(this, 1), 10000);
            }
            if (newProgress >= 20) {
                this.mainActivity.isProgressStuckDetected = false;
            }
            // The exact value 100 schedules a teardown 200 ms later, in addition to the step that
            // updateProgress posts.
            if (newProgress == 100) {
                this.mainActivity.mainHandler.postDelayed(new ChromeClientRunnable(this, 2), 200);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        // A contains test is used, so any console line that includes the text triggers the
        // overlay, including one logged by the page itself.
        if (message != null && message.contains("Alshamiyyah: Element clicked - showing loading")) {
            this.mainActivity.showLoadingForInternalLink();
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            // The new WebView is not added to any layout here. It only receives the opened
            // window's content and the popup client's callbacks.
            WebView newWebView = new WebView(this.mainActivity);
            this.mainActivity.setupWebViewSettings(newWebView.getSettings());
            newWebView.setWebViewClient(new PopupWebViewClient(this));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Entry points used by the task classes.
    public static void hideLoadingOnProgressTask(MainChromeClient client) {
        client.hideLoadingOnProgress();
    }

    public static void recheckStuckProgressTask(MainChromeClient client) {
        client.recheckStuckProgress();
    }

    public static void hideLoadingOnFullProgressTask(MainChromeClient client) {
        client.hideLoadingOnFullProgress();
    }
}
