package math;

/**
 * Thrown when an expression cannot be evaluated, such as a matrix operation on operands whose
 * dimensions do not agree.
 */
public class EvaluationException extends Exception {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code EvaluationException}.
     *
     * @param message the reason for the exception
     */
    public EvaluationException(final String message) {

        super(message);
    }
}
