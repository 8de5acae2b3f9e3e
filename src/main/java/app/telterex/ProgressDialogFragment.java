/*
 * Shows a non-cancellable horizontal progress dialog whose message, maximum and count or
 * percentage labels come from arguments set by newInstance. When a target fragment name is given,
 * a key listener forwards back releases to that fragment.
 */
package app.telterex;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class ProgressDialogFragment extends DialogFragment {
    public ProgressDialogFragment() {
    }

    /**
     * The arguments go into a Bundle so they survive fragment re-creation, and cancellation is
     * disabled on the fragment itself.
     */
    public static ProgressDialogFragment newInstance(int count, String title, String targetFragmentName, boolean num, boolean pct) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("count", count);
        bundle.putBoolean("num", num);
        bundle.putBoolean("pct", pct);
        bundle.putString("TargetFragment", targetFragmentName);
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle unused) {
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(args.getString("title"));
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(args.getInt("count"));
        // The default of true keeps the standard labels; passing false for num or pct removes the
        // count or the percentage text by setting a null format.
        if (!args.getBoolean("num", true)) {
            dialog.setProgressNumberFormat(null);
        }
        if (!args.getBoolean("pct", true)) {
            dialog.setProgressPercentFormat(null);
        }
        String tag = getTag();
        String targetFragmentName = args.getString("TargetFragment");
        dialog.setCancelable(false);
        // Without a target name no key listener is set, so back presses get the non-cancellable
        // dialog's default handling.
        if (targetFragmentName != null) {
            dialog.setOnKeyListener(new DialogBackKeyListener(this, targetFragmentName, tag));
        }
        return dialog;
    }
}
