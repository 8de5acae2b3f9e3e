/*
 * Unchecked exception declaring no members; instances carry no message or cause.
 */
package app.error;

public final class WrappedRuntimeException extends RuntimeException {}
