/*
 * Builds a framework AlertDialog from the title, message, three buttons and cancelable flag in
 * params.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import appcompat.DialogParams;

/**
 * Stand-in for the support dialog builder. create() builds a framework AlertDialog from params.
 */
public class DialogBuilder {
    public final DialogParams params = new DialogParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNeutralButton(params.neutralButtonText, params.neutralButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setCancelable(params.cancelable)
                .create();
    }
}
