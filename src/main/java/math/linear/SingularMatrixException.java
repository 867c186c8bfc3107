package math.linear;

/**
 * Thrown when an operation needs a nonsingular matrix and the matrix is singular.
 */
public class SingularMatrixException extends Exception {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code SingularMatrixException}.
     *
     * @param message the reason for the exception
     */
    public SingularMatrixException(final String message) {

        // Only a message is kept; no cause is chained to this exception.
        super(message);
    }
}
