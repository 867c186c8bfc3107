package com.srbenoit.xml;

/**
 * The span of an element's start tag in the parsed text.
 */
public final class TagSpan {

    /** The offset of the tag's '&lt;' character. */
    private final int start;

    /** The offset just past the tag's '&gt;' character. */
    private final int end;

    /**
     * Constructs a new {@code TagSpan}.
     *
     * @param theStart the offset of the tag's '&lt;' character
     * @param theEnd   the offset just past the tag's '&gt;' character
     */
    TagSpan(final int theStart, final int theEnd) {

        super();

        this.start = theStart;
        // The end is exclusive, so end - start is the tag's length: "<a x='1'>" at offset 10 gives
        // start 10, end 19.
        this.end = theEnd;
    }

    /**
     * Gets the offset of the tag's '&lt;' character.
     *
     * @return the start offset
     */
    public int getStart() {

        return this.start;
    }

    /**
     * Gets the offset just past the tag's '&gt;' character.
     *
     * @return the end offset
     */
    public int getEnd() {

        return this.end;
    }
}
