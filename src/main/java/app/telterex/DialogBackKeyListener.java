/*
 * Forwards a back key release on a progress dialog to the fragment found by tag in the host's
 * activity, if that fragment is BackPressable.
 */
package app.telterex;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    public DialogBackKeyListener(ProgressDialogFragment progressDialogFragment, String targetTag,
                           String dialogTag) {
        fragmentHost = progressDialogFragment;
        fragmentTag = targetTag;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only a completed, uncancelled release of the back key counts, and it is consumed by
        // returning true even when no matching fragment exists; every other key event returns
        // false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                && !event.isCanceled()) {
            FragmentManager fm = fragmentHost.getActivity().getFragmentManager();
            Fragment target = fm.findFragmentByTag(fragmentTag);
            if (target instanceof BackPressable) {
                ((BackPressable) target).onBackRequested();
            }
            return true;
        }
        return false;
    }

    public final ProgressDialogFragment fragmentHost;
    public final String fragmentTag;
}
