/*
 * Runs when a page load outlasts the activity's timeout. If the load is still going, it sets
 * isTimeoutReached, which the progress, finish and retry handlers check before they act. It then
 * posts a follow-up to the UI thread.
 */
package com.wellenia.app;

class LoadTimeoutRunnable implements Runnable {
    final MainActivity mainActivity;

    @Override
    public void run() {
        if (mainActivity.isLoading) {
            mainActivity.isTimeoutReached = true;
            mainActivity.runOnUiThread(new PageDelayedTask(2, this));
        }
    }

    private void hideLoadingAndShowNetworkError() {
        mainActivity.hideLoading();
        mainActivity.showNetworkError();
    }

    public LoadTimeoutRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // Entry point used by the task classes.
    public static void runTimeoutTask(LoadTimeoutRunnable task) {
        task.hideLoadingAndShowNetworkError();
    }
}
