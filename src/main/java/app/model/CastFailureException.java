/*
 * Unchecked exception that carries a message and, optionally, the ClassCastException that caused
 * it.
 */
package app.model;

public final class CastFailureException extends RuntimeException {

    public CastFailureException(String message) {
        super(message);
    }

    public CastFailureException(String message, ClassCastException cause) {
        super(message, cause);
    }
}
