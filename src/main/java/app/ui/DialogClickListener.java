/*
 * Routes a dialog button click to the fragment's callback, picking the action by a mode fixed at
 * construction; which button was clicked is ignored.
 */
package app.ui;

import app.ui.fragment.BaseContentFragment;
import app.ui.fragment.BaseContentFragment.DialogCallback;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then either notifies the owning fragment (mode 0)
 * or confirms through the callback (mode 1).
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final DialogCallback target;

    public DialogClickListener(int mode, DialogCallback target) {

        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // A mode other than 0 or 1 reaches the default branch, where throw null raises a
        // NullPointerException without dismissing the dialog.
        switch (this.mode) {

            case 0:
                dialog.dismiss();
                // Only the callback's fragment field is used, passed to a static handler.
                BaseContentFragment.handleDialogClick(this.target.fragment);
                break;

            case 1:
                dialog.dismiss();
                this.target.onConfirm();
                break;

            default:
                throw null;
        }
    }
}
