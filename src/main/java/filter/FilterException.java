package filter;

/**
 * Thrown when a filter cannot do its work.
 */
public class FilterException extends Exception {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code FilterException}.
     *
     * @param message the reason
     */
    public FilterException(final String message) {

        // FilterTreeExecutor shows this message as the filter's status and stops the run.
        super(message);
    }

    /**
     * Constructs a new {@code FilterException}.
     *
     * @param message the reason
     * @param cause   the underlying cause
     */
    public FilterException(final String message, final Throwable cause) {

        // Keeps the underlying exception, as Pipe.save does with an IOException from writing an
        // item.
        super(message, cause);
    }
}
