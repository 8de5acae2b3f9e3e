/*
 * An Error subclass with no members of its own.
 */
package functional;

public final class ImplementationError extends Error {
}
