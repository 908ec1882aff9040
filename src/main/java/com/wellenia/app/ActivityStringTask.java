package com.wellenia.app;

/**
 * UI-thread work of the activity that carries a string: 0 the external-app overlay with its
 * label, 1 the error toast.
 */
class ActivityStringTask implements Runnable {
    final MainActivity activity;
    final String text;
    final int kind;

    ActivityStringTask(MainActivity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.showLoadingForExternalAppTask(activity, text);
                return;
            default:
                MainActivity.showErrorTask(activity, text);
        }
    }
}
