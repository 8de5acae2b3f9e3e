package app.billing;

/**
 * Receives the yes/no answer of a dialog, identified by the dialog's tag
 */
public interface DialogResultListener {
  /**
   * tag names the dialog that answered; positive holds the yes (true) or no (false) choice.
   */
  void onDialogResult(String tag, boolean positive);
}
