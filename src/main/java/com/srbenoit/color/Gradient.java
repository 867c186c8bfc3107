package com.srbenoit.color;

import java.awt.Color;

/**
 * A cyclic ring of fully saturated hues, so that the last entry sits next to the first.
 */
public class Gradient {

    /** The number of entries. */
    private final int size;

    /** The number of times the hues go round the colour wheel over all entries. */
    private final int cycles;

    /**
     * Constructs a new {@code Gradient}.
     *
     * @param theSize the number of entries
     * @param theCycles the number of times the hues go round the colour wheel
     */
    public Gradient(final int theSize, final int theCycles) {

        super();

        this.size = theSize;
        this.cycles = theCycles;
    }

    /**
     * Gets the colour of an entry.
     *
     * @param index the entry, from 0 to the size less one
     * @return the colour
     */
    public Color getColor(final int index) {

        // The hue is cycles * index / size turns of the wheel. With size 12 and cycles 2, index 3
        // gives hue 0.5. Color.getHSBColor uses only the fractional part of the hue, so hues past
        // 1 wrap round.
        return Color.getHSBColor((float) (this.cycles * index) / this.size, 1.0f, 1.0f);
    }
}
