package functional;

import java.io.Serializable;

/**
 * Computations results.
 */
public abstract class Result implements Serializable {

	/**
	 * Returns the exception held by a {@link Failure}, or null for any other value.
	 */
	public static final Throwable exceptionOrNull(Object _this) {
		// Any value that is not a Failure counts as success, including null.
		if (_this instanceof Failure) {
			return ((Failure) _this).exception;
		} else {
			return null;
		}
	}
}
