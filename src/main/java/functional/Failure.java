/*
 * Wraps a Throwable as a serializable value. Two Failures are equal when ChangeDetector.areEqual
 * holds for their exceptions, and the hash is the exception's hash.
 */
package functional;

import java.io.Serializable;

import app.util.ChangeDetector;

/**
 * Representation of a failure.
 */
public final class Failure implements Serializable {
	public final Throwable exception;

	public Failure(Throwable exception) {
		ChangeDetector.checkNotNullParameter(exception, "exception");
		this.exception = exception;
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof Failure) {
			final Throwable that = ((Failure) other).exception;
			if (ChangeDetector.areEqual(this.exception, that)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return this.exception.hashCode();
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("Failure(").append(this.exception).append(")").toString();
	}
}
