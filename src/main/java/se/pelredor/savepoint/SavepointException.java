package se.pelredor.savepoint;

/**
 * Thrown when there is a problem with savepoint unit tests.
 *
 */
public class SavepointException extends RuntimeException {

    public SavepointException(String message) {
        super(message);
    }

    /**
     * Both cause-taking constructors keep the cause for the stack trace.
     */
    public SavepointException(String message, Exception e) {
        super( message, e);
    }

    public SavepointException(String message, Throwable t) {
        super(message, t);
    }
}
