/*
 * A RuntimeException subclass with no members of its own; being unchecked, it can be thrown
 * without being declared.
 */
package functional;

public final class UninitializedException extends RuntimeException {
}
