package app.billing;

/**
 * The activity behind the set-PIN dialogue: shows the dialogue again, with the "must match"
 * message when asked.
 */
public interface PinValidationListener {
	/**
	 * false shows the dialogue again without the mismatch message.
	 */
	void showValidationError(boolean showPinsMismatch);
}
