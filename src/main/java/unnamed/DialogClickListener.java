package unnamed;

import app.ui.fragment.BaseContentFragment;
import app.ui.fragment.BaseContentFragment.DialogCallback;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then either notifies the owning fragment (mode 0)
 * or confirms through the callback (mode 1).
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    /**
     * Both modes cast this to DialogCallback when clicked, so any other type fails with
     * ClassCastException only at click time.
     */
    public final Object target;

    public DialogClickListener(int mode, Object target) {

        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (this.mode) {

            case 0:
                // Dismissing comes before notifying, so the fragment handler runs with the dialog
                // already closed.
                dialog.dismiss();
                BaseContentFragment.handleDialogClick(
                        ((DialogCallback)this.target)
                                .fragment);
                break;

            case 1:
                dialog.dismiss();
                ((DialogCallback)this.target)
                        .onConfirm();
                break;

            default:
                // Throwing null raises NullPointerException, so any mode other than 0 or 1 fails
                // on the first click.
                throw null;
        }
    }
}
