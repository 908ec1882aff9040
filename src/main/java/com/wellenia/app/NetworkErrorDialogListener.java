/*
 * One listener class serves all three buttons of the network dialog. Each instance is built with a
 * kind, and onClick passes the dialog and the button index on to the matching static handler of
 * MainActivity.
 */
package com.wellenia.app;

import android.content.DialogInterface;

/**
 * Buttons of the network dialog: 0 retry, 1 clear cache and retry, 2 close.
 */
class NetworkErrorDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int kind;

    NetworkErrorDialogListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every kind other than 0 and 1 closes.
        switch (kind) {
            case 0:
                MainActivity.retryClickTask(activity, dialog, which);
                return;
            case 1:
                MainActivity.clearCacheClickTask(activity, dialog, which);
                return;
            default:
                MainActivity.closeClickTask(activity, dialog, which);
        }
    }
}
