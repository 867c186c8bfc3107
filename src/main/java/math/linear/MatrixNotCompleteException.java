package math.linear;

/**
 * Checked exception; callers must either catch it or declare it.
 */
public class MatrixNotCompleteException extends Exception {

    /** Quell serial version UID warning. */
    private static final long serialVersionUID = 4180455776728790366L;

    /**
     * Constructs a new {@code MatrixNotCompleteException}.
     *
     * @param message the reason for the exception
     */
    public MatrixNotCompleteException(final String message) {

        // The message is passed through unchanged, and no cause is attached.
        super(message);
    }

    /**
     * Constructs a new {@code MatrixNotCompleteException}.
     *
     * @param message the reason for the exception
     * @param cause   the underlying cause for this exception
     */
    public MatrixNotCompleteException(final String message, final Throwable cause) {

        super(message, cause);
    }
}
