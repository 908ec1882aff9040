/*
 * Packs one piece of activity work into a Runnable so it can go through runOnUiThread or a Handler
 * delay. run maps kind to a static task method of MainActivity. Kinds 0 to 8 each have their own
 * case, and every other kind falls through to the internal-link overlay.
 */
package com.wellenia.app;

/**
 * UI-thread and delayed work of the activity, chosen by kind as listed in run.
 */
class MainActivityTask implements Runnable {
    final MainActivity activity;
    final int kind;

    MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Callers choose the work only by these numbers, so renumbering a case changes what every
        // existing caller schedules.
        switch (kind) {
            case 0:
                MainActivity.hideLoadingCompletelyTask(activity);
                return;
            case 1:
                MainActivity.hideLoadingForExternalAppTask(activity);
                return;
            case 2:
                MainActivity.hideLoadingTask(activity);
                return;
            case 3:
                MainActivity.showLoadingTask(activity);
                return;
            case 4:
                MainActivity.completeProgressTask(activity);
                return;
            case 5:
                MainActivity.externalAppLoadingTimeoutTask(activity);
                return;
            case 6:
                MainActivity.resumeSliderRefresh(activity);
                return;
            case 7:
                MainActivity.initializeSlidersAndMenus(activity);
                return;
            case 8:
                MainActivity.triggerResizeEvents(activity);
                return;
            default:
                MainActivity.showLoadingForInternalLinkTask(activity);
        }
    }
}
