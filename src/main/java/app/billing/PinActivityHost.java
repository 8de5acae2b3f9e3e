package app.billing;

/**
 * The activity behind the enter-PIN dialogue: shows the dialogue again, with the "incorrect"
 * message when asked.
 */
public interface PinActivityHost {
	/**
	 * false shows the dialogue again without the incorrect-PIN message.
	 */
	void showPinError(boolean showPinIncorrect);
}
