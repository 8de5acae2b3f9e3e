/*
 * Passes a dialog button click on to a DialogResultListener: the fragment found by tag in the
 * owner's fragment manager, or else the owner's activity. Mode 0 reports a positive answer and any
 * other mode a negative one, both keyed by the owner dialog's own tag.
 */
package app.billing;

import android.content.DialogInterface;

/**
 * Dialog button response handler that relays user response up the containment
 * chain
 */

public final class DialogButtonListener implements DialogInterface.OnClickListener {
  /**
   * Null makes the owner's activity the target instead of a fragment.
   */
  public final String tag;
  public final AppDialogFragment owner;

  public final int mode;

  private static final int POSITIVE = 0;

  public DialogButtonListener(AppDialogFragment owner, String tag, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.tag = tag;
  }

  @Override
  public void onClick(DialogInterface dialog, int button) {
    DialogResultListener target;

    Object o;

    switch (this.mode) {
      case POSITIVE:
        if(this.tag != null) {
          o = this.owner.getFragmentManager().findFragmentByTag(this.tag);
          // If the target is missing or is not a DialogResultListener, the click is dropped
          // without a callback.
          if(!(o instanceof  DialogResultListener)) break;
          target = (DialogResultListener)o;
        } else {
          // An activity that does not implement DialogResultListener gets no callback either.
          if (!(this.owner.getActivity() instanceof DialogResultListener)) break;
          target = (DialogResultListener) this.owner.getActivity();
        }

        target.onDialogResult(this.owner.getTag(), true);
        break;

      default:
        if(this.tag != null) {
          o = this.owner.getFragmentManager().findFragmentByTag(this.tag);
          if(!(o instanceof  DialogResultListener)) break;
          target = (DialogResultListener)o;
        } else {
          if (!(this.owner.getActivity() instanceof DialogResultListener)) break;
          target = (DialogResultListener) this.owner.getActivity();
        }

        // The button argument is ignored; the answer comes only from mode.
        target.onDialogResult(this.owner.getTag(), false);
        break;
    }
  }
}
