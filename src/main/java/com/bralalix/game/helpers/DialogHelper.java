/*
 * Builds ConfirmDialog instances styled with R.style.dialog_confirm and preloaded with a message,
 * either with no click listener or with one the caller supplies.
 */
package com.bralalix.game.helpers;

import android.app.Activity;
import android.view.View;

import com.bralalix.game.R;
import com.bralalix.game.widgets.ConfirmDialog;

public class DialogHelper {

    /**
     * Returns null when the constructor throws; if only setMessage throws, the dialog comes back
     * without its message. The exception is printed, not rethrown, so callers must check for null.
     */
    public static ConfirmDialog getConfirmDialog(Activity activity, String string) {
        ConfirmDialog confirmDialog = null;
        try {
            confirmDialog = new ConfirmDialog(activity, R.style.dialog_confirm, null);
            confirmDialog.setMessage(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return confirmDialog;
    }

    /**
     * Differs from getConfirmDialog only in handing the caller's listener to the constructor,
     * where that method passes null.
     */
    public static ConfirmDialog getOptionDialog(Activity activity, String string, View.OnClickListener onClickListener) {
        ConfirmDialog confirmDialog = null;
        try {
            confirmDialog = new ConfirmDialog(activity, R.style.dialog_confirm, onClickListener);
            confirmDialog.setMessage(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return confirmDialog;
    }

}
