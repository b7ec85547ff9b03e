package com.lanvolor.android.irene.ui.dialogs;

/**
 * Outcome of a dialog: confirmed (or timed out, for a countdown) or aborted by the user.
 */
public interface AlertDialogListener {
    void onOk();

    void onAbort();
}
