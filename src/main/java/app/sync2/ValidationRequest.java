package app.sync2;

/**
 * What the subscription server is asked before an upload: may this user upload this many
 * operations.
 */
public final class ValidationRequest {
    public String userName;
    /**
     * The number of operations the upload would send, passed to the server as count.
     */
    public int operationCount;
}
