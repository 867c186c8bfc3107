package com.srbenoit.type;

/**
 * A time stamp: either a date and a time of day, or, where no clock time is known, the index of
 * a time point.
 */
public final class DateTime {

    /** The time stamp as text. */
    private final String text;

    /**
     * Constructs a new {@code DateTime} known only by the index of its time point.
     *
     * @param index the index of the time point
     */
    public DateTime(final int index) {

        // This form has no separators, so toString gives a bare number such as "7".
        this.text = Integer.toString(index);
    }

    /**
     * Constructs a new {@code DateTime} from a date and a time of day.
     *
     * @param year     the year
     * @param month    the month
     * @param day      the day of the month, from 1
     * @param hour     the hour, 0 to 23
     * @param minute   the minute
     * @param second   the second
     * @param fraction the digits of the fraction of the second, as an integer (588 for ".588")
     */
    public DateTime(final int year, final EMonth month, final int day, final int hour,
                    final int minute, final int second, final int fraction) {

        // The month number is ordinal() + 1, so it relies on EMonth's declaration order; MARCH has
        // ordinal 2 and prints "03". The fraction has no padding, so 588 prints ".588". The year
        // is padded to four digits.
        this.text = String.format("%04d-%02d-%02d %02d:%02d:%02d.%d", Integer.valueOf(year),
                Integer.valueOf(month.ordinal() + 1), Integer.valueOf(day), Integer.valueOf(hour),
                Integer.valueOf(minute), Integer.valueOf(second), Integer.valueOf(fraction));
    }

    /**
     * Gets the time stamp as text, "yyyy-MM-dd HH:mm:ss.f" or the index of the time point.
     *
     * @return the text
     */
    @Override
    public String toString() {

        return this.text;
    }
}
