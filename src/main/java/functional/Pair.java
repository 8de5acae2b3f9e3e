/*
 * Immutable holder of two values of any type, either of which may be null. Equality and hash are
 * based on both values, compared in order.
 */
package functional;

import java.io.Serializable;

import app.util.ChangeDetector;

/**
 * Representation of a pair.
 */
public final class Pair implements Serializable {
	public final Object first;
	public final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Pair)) {
			return false;
		}
		final Pair pair = ((Pair) other);
		final Object other_first = pair.first;
		if (!ChangeDetector.areEqual(this.first, other_first)) {
			return false;
		}
		final Object other_second = pair.second;
		if (!ChangeDetector.areEqual(this.second, other_second)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Example: hashes 2 and 3 give 2 * 31 + 3 = 65. A null member counts as 0, and swapping
		// two different values usually changes the hash.
		return ((first == null ? 0 : first.hashCode()) * 31) + (second == null ? 0 : second.hashCode());
	}

	@Override
	public final String toString() {
		return new StringBuilder().append("(").append(this.first).append(", ").append(this.second).append(")").toString();
	}
}
