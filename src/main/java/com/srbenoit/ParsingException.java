package com.srbenoit;

/**
 * Thrown when text cannot be parsed; it records the span of the text at fault.
 */
public class ParsingException extends Exception {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** The offset of the first character of the text at fault. */
    private final int start;

    /** The offset just past the last character of the text at fault. */
    private final int end;

    /**
     * Constructs a new {@code ParsingException}.
     *
     * @param theStart the offset of the first character of the text at fault
     * @param theEnd   the offset just past the last character of the text at fault
     * @param message  the reason for the exception
     */
    public ParsingException(final int theStart, final int theEnd, final String message) {

        // Delegates so that both constructors build the message the same way and store the offsets
        // the same way.
        this(theStart, theEnd, message, null);
    }

    /**
     * Constructs a new {@code ParsingException}.
     *
     * @param theStart the offset of the first character of the text at fault
     * @param theEnd   the offset just past the last character of the text at fault
     * @param message  the reason for the exception
     * @param cause    the underlying cause
     */
    public ParsingException(final int theStart, final int theEnd, final String message,
                            final Throwable cause) {

        // The span is appended to the message, so "bad token" at offsets 4 to 9 reads "bad token
        // (characters 4 to 9)". A null message shows as "null".
        super(message + " (characters " + theStart + " to " + theEnd + ")", cause);

        // The offsets are stored as given. Nothing checks that the start is at most the end, or
        // that either is non-negative.
        this.start = theStart;
        this.end = theEnd;
    }

    /**
     * Gets the offset of the first character of the text at fault.
     *
     * @return the start offset
     */
    public int getStart() {

        return this.start;
    }

    /**
     * Gets the offset just past the last character of the text at fault.
     *
     * @return the end offset
     */
    public int getEnd() {

        return this.end;
    }
}
