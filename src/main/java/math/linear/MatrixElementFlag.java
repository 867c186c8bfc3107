package math.linear;

/**
 * Flags that may be applied to a {@code MatrixElement}.  Since multiple flags can be applied to a single element, these
 * should be interpreted as bit masks where the number gives the bit position.
 */
public enum MatrixElementFlag {

    /** The element has been processed. */
    COMPLETED(0),
    /** The element is in process of being worked on. */
    IN_PROGRESS(1),
    /** The element is outside the region and should be treated as zero. */
    OUT_OF_RANGE(2),
    /** The element has been tagged. */
    TAGGED(3);

    /** The bit in the flag byte. */
    private final int flagBit;

    /**
     * Constructs the flag element.
     *
     * @param whichBit the flag bit position
     */
    MatrixElementFlag(final int whichBit) {

        // The position is stored as given, so two flags with the same position would produce the
        // same mask.
        this.flagBit = whichBit;
    }

    /**
     * Gets the flag bit.
     *
     * @return the bit flag as an integer
     */
    public int flagBit() {

        return this.flagBit;
    }

    /**
     * Creates a mask with just this bit set.
     *
     * @return the mask where this bit is 1, but all other bits are zero
     */
    public byte toMask() {

        // Only bit positions 0 to 6 give a positive byte mask; position 7 would give a negative
        // byte, since the shift is done on an int and then narrowed.
        return (byte) (1 << this.flagBit);
    }
}
