package math.optimizers;

/**
 * Thrown when an optimizer does not reach a minimum.
 */
public class FailedToConvergeException extends Exception {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code FailedToConvergeException}.
     *
     * @param message the reason for the exception
     */
    public FailedToConvergeException(final String message) {

        // Only a message is kept; no cause is chained to this exception.
        super(message);
    }
}
