package com.srbenoit.type;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An immutable rational number, a ratio of two {@code long} integers kept in lowest terms with a
 * denominator that is never negative. A zero denominator is allowed, is stored unreduced, and
 * stands for an infinite value whose sign is that of the numerator.
 */
public final class RationalNumber extends Number implements Comparable<RationalNumber> {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** The first Unicode vulgar fraction glyphs, U+00BC to U+00BE. */
    private static final String LATIN_GLYPHS = "\u00bc\u00bd\u00be";

    /** Numerator and denominator of each glyph in {@code LATIN_GLYPHS}. */
    private static final long[][] LATIN_VALUES = {{1, 4}, {1, 2}, {3, 4}};

    /** The Unicode number form vulgar fraction glyphs, U+2150 to U+215E. */
    private static final String FORM_GLYPHS =
            "\u2150\u2151\u2152\u2153\u2154\u2155\u2156\u2157\u2158\u2159\u215a\u215b\u215c"
                    + "\u215d\u215e";

    /** Numerator and denominator of each glyph in {@code FORM_GLYPHS}. */
    private static final long[][] FORM_VALUES = {{1, 7}, {1, 9}, {1, 10}, {1, 3}, {2, 3}, {1, 5},
            {2, 5}, {3, 5}, {4, 5}, {1, 6}, {5, 6}, {1, 8}, {3, 8}, {5, 8}, {7, 8}};

    /** The numerator. */
    private final long numerator;

    /** The denominator, never negative. */
    private final long denominator;

    /**
     * Constructs a new {@code RationalNumber} equal to a whole number.
     *
     * @param whole the whole number
     */
    public RationalNumber(final long whole) {

        this(whole, 1L);
    }

    /**
     * Constructs a new {@code RationalNumber}, reduced to lowest terms.
     *
     * @param num the numerator
     * @param den the denominator; zero gives an infinite value, stored unreduced
     */
    public RationalNumber(final long num, final long den) {

        super();

        // A zero denominator is stored as given, so 6/0 stays 6/0, and 0/0 is also accepted.
        if (den == 0L) {
            this.numerator = num;
            this.denominator = 0L;
        } else {
            // gcd(0, d) is d, so zero always reduces to 0/1; for example, 0/5 becomes 0/1.
            final long gcd = gcd(Math.abs(num), Math.abs(den));
            // The sign moves onto the numerator: 2/-4 has gcd 2 and sign -1, giving -1/2.
            final long sign = den < 0L ? -1L : 1L;
            this.numerator = sign * num / gcd;
            this.denominator = sign * den / gcd;
        }
    }

    /**
     * Constructs a new {@code RationalNumber} by parsing a string. Accepted forms are a whole
     * number ("3"), a fraction ("2/3"), a vulgar fraction glyph ("\u00bd"), a mixed number of a
     * whole number and a fraction or glyph ("1 2/3", "3 \u2150") and a decimal ("1.234"), each
     * with an optional leading minus sign that applies to the whole value.
     *
     * @param str the string to parse
     * @throws IllegalArgumentException if the string cannot be parsed
     */
    public RationalNumber(final String str) {

        super();

        // A null string throws NullPointerException here, not IllegalArgumentException.
        String text = str.trim();
        // One leading minus is removed and applied to the whole value at the end, so "-1 1/2" is
        // -(3/2), not -1 + 1/2.
        final boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1).trim();
        }

        final long[] parts;
        // The first space splits the whole part from the fraction. Long.parseLong throws
        // NumberFormatException, which is an IllegalArgumentException.
        final int space = text.indexOf(' ');
        if (space == -1) {
            parts = parseSimple(text);
        } else {
            final long whole = Long.parseLong(text.substring(0, space));
            final long[] frac = parseFraction(text.substring(space + 1).trim());
            // A second sign inside a mixed number is rejected, as in "--1 1/2" or "1 -1/2".
            if (whole < 0L || frac[0] < 0L) {
                throw new IllegalArgumentException("Invalid mixed number: " + str);
            }
            // "1 2/3" gives 1*3 + 2 = 5 over 3. "3" with the one-seventh glyph gives 3*7 + 1 = 22
            // over 7.
            parts = new long[]{whole * frac[1] + frac[0], frac[1]};
        }

        // Going through the two-argument constructor reduces the parsed value and normalizes its
        // sign: "-4/6" becomes -2/3.
        final RationalNumber value = new RationalNumber(negative ? -parts[0] : parts[0], parts[1]);
        this.numerator = value.numerator;
        this.denominator = value.denominator;
    }

    /**
     * Parses a whole number, fraction, glyph or decimal with no sign.
     *
     * @param text the text
     * @return the numerator and denominator
     * @throws IllegalArgumentException if the text cannot be parsed
     */
    private static long[] parseSimple(final String text) {

        final long[] result;

        // The decimal point is tested first. "1.234" gives 1234/1000, which reduces to 617/500. A
        // malformed decimal makes BigDecimal throw NumberFormatException.
        if (text.indexOf('.') != -1) {
            final BigDecimal dec = new BigDecimal(text);
            // The caller has already removed the sign, so a minus here is a second one, as in
            // "--1.5".
            if (dec.signum() < 0) {
                throw new IllegalArgumentException("Invalid number: " + text);
            }
            // A negative scale, as from "1.2E3" (unscaled 12, scale -2), is widened to scale 0,
            // giving 1200/1 instead of a fractional power of ten.
            final BigDecimal scaled = dec.scale() < 0 ? dec.setScale(0) : dec;
            result = new long[]{scaled.unscaledValue().longValueExact(),
                    BigInteger.TEN.pow(scaled.scale()).longValueExact()};
        } else if (text.indexOf('/') != -1 || text.length() == 1
                && !Character.isDigit(text.charAt(0))) {
            result = parseFraction(text);
        } else {
            result = new long[]{Long.parseLong(text), 1L};
        }

        return result;
    }

    /**
     * Parses a fraction "a/b" or a single vulgar fraction glyph.
     *
     * @param text the text
     * @return the numerator and denominator
     * @throws IllegalArgumentException if the text cannot be parsed
     */
    private static long[] parseFraction(final String text) {

        final long[] result;

        final int slash = text.indexOf('/');
        if (slash != -1) {
            // Spaces around the slash are trimmed. The sign of the denominator is normalized later
            // by the constructor.
            result = new long[]{Long.parseLong(text.substring(0, slash).trim()),
                    Long.parseLong(text.substring(slash + 1).trim())};
        } else if (text.length() == 1 && LATIN_GLYPHS.indexOf(text.charAt(0)) != -1) {
            // Row i of LATIN_VALUES belongs to character i of LATIN_GLYPHS, so the two must stay
            // in step. The clone keeps callers from changing the shared table.
            result = LATIN_VALUES[LATIN_GLYPHS.indexOf(text.charAt(0))].clone();
        } else if (text.length() == 1 && FORM_GLYPHS.indexOf(text.charAt(0)) != -1) {
            // Row i of FORM_VALUES belongs to character i of FORM_GLYPHS, the same pairing as for
            // the Latin glyphs.
            result = FORM_VALUES[FORM_GLYPHS.indexOf(text.charAt(0))].clone();
        } else {
            throw new IllegalArgumentException("Invalid fraction: " + text);
        }

        return result;
    }

    /**
     * Computes the greatest common divisor of two non-negative numbers.
     *
     * @param first  the first number
     * @param second the second number
     * @return the greatest common divisor, or 1 if both are zero
     */
    private static long gcd(final long first, final long second) {

        long big = first;
        long small = second;

        // This is Euclid's algorithm: gcd(12, 18) steps through (18, 12), (12, 6) and (6, 0),
        // giving 6.
        while (small != 0L) {
            final long rem = big % small;
            big = small;
            small = rem;
        }

        // Both inputs zero give 1, so dividing by the result never divides by zero.
        return big == 0L ? 1L : big;
    }

    /**
     * Gets the numerator.
     *
     * @return the numerator
     */
    public long getNumerator() {

        return this.numerator;
    }

    /**
     * Gets the denominator.
     *
     * @return the denominator, never negative
     */
    public long getDenominator() {

        return this.denominator;
    }

    /**
     * Gets the value rounded to the nearest integer.
     *
     * @return the rounded value
     * @throws IllegalStateException if the denominator is zero
     */
    @Override
    public int intValue() {

        // The narrowing cast keeps only the low 32 bits of a value outside the int range.
        return (int) longValue();
    }

    /**
     * Gets the value rounded to the nearest long integer.
     *
     * @return the rounded value
     * @throws IllegalStateException if the denominator is zero
     */
    @Override
    public long longValue() {

        if (this.denominator == 0L) {
            throw new IllegalStateException("Infinite value has no integer form");
        }

        // This is floor(n/d + 1/2), so halves round up: 5/2 gives 3, -5/2 gives -2 and 7/3 gives
        // 2. floorDiv is used so negative values round down rather than toward zero.
        return Math.floorDiv(2L * this.numerator + this.denominator, 2L * this.denominator);
    }

    /**
     * Gets the value as a float.
     *
     * @return the value, or a signed infinity if the denominator is zero
     */
    @Override
    public float floatValue() {

        return (float) doubleValue();
    }

    /**
     * Gets the value as a double.
     *
     * @return the value, or a signed infinity if the denominator is zero
     */
    @Override
    public double doubleValue() {

        // A zero denominator gives a signed infinity, except 0/0, which gives NaN.
        return (double) this.numerator / (double) this.denominator;
    }

    /**
     * Adds another rational number to this one.
     *
     * @param other the number to add
     * @return the sum
     */
    public RationalNumber add(final RationalNumber other) {

        // a/b + c/d = (ad + cb)/bd, reduced by the constructor: 1/6 + 1/4 = 10/24, which becomes
        // 5/12.
        return new RationalNumber(this.numerator * other.denominator
                + other.numerator * this.denominator, this.denominator * other.denominator);
    }

    /**
     * Adds a whole number to this one.
     *
     * @param other the number to add
     * @return the sum
     */
    public RationalNumber add(final long other) {

        return add(new RationalNumber(other));
    }

    /**
     * Subtracts another rational number from this one.
     *
     * @param other the number to subtract
     * @return the difference
     */
    public RationalNumber subtract(final RationalNumber other) {

        // Subtraction reuses add, so sign handling and reduction stay in one place.
        return add(other.negate());
    }

    /**
     * Subtracts a whole number from this one.
     *
     * @param other the number to subtract
     * @return the difference
     */
    public RationalNumber subtract(final long other) {

        return add(-other);
    }

    /**
     * Multiplies this number by another rational number.
     *
     * @param other the number by which to multiply
     * @return the product
     */
    public RationalNumber multiply(final RationalNumber other) {

        return new RationalNumber(this.numerator * other.numerator,
                this.denominator * other.denominator);
    }

    /**
     * Multiplies this number by a whole number.
     *
     * @param other the number by which to multiply
     * @return the product
     */
    public RationalNumber multiply(final long other) {

        return multiply(new RationalNumber(other));
    }

    /**
     * Divides this number by another rational number.
     *
     * @param other the divisor
     * @return the quotient
     */
    public RationalNumber divide(final RationalNumber other) {

        // Division multiplies by the reciprocal. A negative divisor's sign moves to the numerator:
        // (1/2) / (-3/4) = 4/-6, which becomes -2/3. A zero divisor gives an infinite value rather
        // than an exception.
        return new RationalNumber(this.numerator * other.denominator,
                this.denominator * other.numerator);
    }

    /**
     * Divides this number by a whole number.
     *
     * @param other the divisor
     * @return the quotient
     */
    public RationalNumber divide(final long other) {

        return divide(new RationalNumber(other));
    }

    /**
     * Gets the negation of this number.
     *
     * @return the negated number
     */
    public RationalNumber negate() {

        return new RationalNumber(-this.numerator, this.denominator);
    }

    /**
     * Rounds this number to the nearest multiple of 1/denom.
     *
     * @param denom the denominator of the multiples
     * @return the rounded number, reduced
     */
    public RationalNumber roundToNearest(final long denom) {

        // The value is scaled by denom and rounded half up. For 7/10 to the nearest quarter, 28/10
        // rounds to 3, giving 3/4.
        return new RationalNumber(multiply(denom).longValue(), denom);
    }

    /**
     * Compares this number with another by value.
     *
     * @param other the number to compare with
     * @return a negative number, zero or a positive number as this number is less than, equal to
     *         or greater than the other
     */
    @Override
    public int compareTo(final RationalNumber other) {

        // BigInteger keeps the cross products from overflowing. Comparing cross products preserves
        // order only because denominators are never negative.
        return BigInteger.valueOf(this.numerator).multiply(BigInteger.valueOf(other.denominator))
                .compareTo(BigInteger.valueOf(other.numerator)
                        .multiply(BigInteger.valueOf(this.denominator)));
    }

    /**
     * Tests whether an object is a rational number with the same reduced numerator and
     * denominator.
     *
     * @param obj the object to test
     * @return true if equal
     */
    @Override
    public boolean equals(final Object obj) {

        // Field equality matches value equality because every value with a non-zero denominator is
        // stored reduced: 2/4 is held as 1/2.
        return obj instanceof RationalNumber && ((RationalNumber) obj).numerator == this.numerator
                && ((RationalNumber) obj).denominator == this.denominator;
    }

    /**
     * Generates a hash code.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {

        // This uses the same fields as equals, so equal numbers hash alike.
        return Long.hashCode(this.numerator) * 31 + Long.hashCode(this.denominator);
    }

    /**
     * Generates the string form, "n" for a whole number or "n/d" otherwise.
     *
     * @return the string form
     */
    @Override
    public String toString() {

        // A zero denominator prints as "n/0".
        return this.denominator == 1L ? Long.toString(this.numerator)
                : this.numerator + "/" + this.denominator;
    }
}
