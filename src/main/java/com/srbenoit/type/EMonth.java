package com.srbenoit.type;

/**
 * The months of the year, in calendar order.
 */
public enum EMonth {

    /** January. */
    JANUARY,

    /** February. */
    FEBRUARY,

    /** March. */
    MARCH,

    /** April. */
    APRIL,

    /** May. */
    MAY,

    /** June. */
    JUNE,

    /** July. */
    JULY,

    /** August. */
    AUGUST,

    /** September. */
    SEPTEMBER,

    /** October. */
    OCTOBER,

    /** November. */
    NOVEMBER,

    /** December. */
    DECEMBER;

    /**
     * Gets the month with a given number.
     *
     * @param month the number of the month, 1 for January to 12 for December
     * @return the month
     * @throws IllegalArgumentException if the number is not from 1 to 12
     */
    public static EMonth fromNumeric(final int month) {

        // Checked first, so bad input gives IllegalArgumentException rather than
        // ArrayIndexOutOfBoundsException.
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("No month numbered " + month);
        }

        // values() follows declaration order, so 1 maps to JANUARY and 12 to DECEMBER. Reordering
        // the constants would break this and DateTime's ordinal() + 1.
        return values()[month - 1];
    }
}
