package com.srbenoit.type;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * A formatter that converts between rational numbers and text, as a decimal, a simple fraction
 * or a mixed number.
 */
public class RationalNumberFormatter extends JFormattedTextField.AbstractFormatter {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** True to display values as decimals. */
    private final boolean asDecimal;

    /** True to display simple fractions rather than mixed numbers, when not decimal. */
    private final boolean vulgar;

    /**
     * Constructs a new {@code RationalNumberFormatter}.
     *
     * @param displayAsDecimal true to display decimal numbers; false to display fractions
     * @param displayVulgar    when not decimal, true to display simple fractions ("13/8") or
     *                         false to display mixed numbers ("1 5/8")
     */
    public RationalNumberFormatter(final boolean displayAsDecimal, final boolean displayVulgar) {

        super();

        this.asDecimal = displayAsDecimal;
        this.vulgar = displayVulgar;
    }

    /**
     * Formats a rational number.
     *
     * @param value the value to format
     * @return the text, or an empty string for null
     * @throws ParseException if the value is not a rational number
     */
    @Override
    public String valueToString(final Object value) throws ParseException {

        final String result;

        if (value == null) {
            result = "";
        } else if (value instanceof RationalNumber) {
            final RationalNumber rat = (RationalNumber) value;
            final long num = rat.getNumerator();
            final long den = rat.getDenominator();

            // Whole and infinite values ignore the display modes: 5/1 gives "5" and 3/0 gives
            // "3/0". This also keeps zero out of the decimal division.
            if (den == 1L || den == 0L) {
                result = rat.toString();
            } else if (this.asDecimal) {
                // DECIMAL64 limits the result to 16 significant digits. Without a MathContext, a
                // non-terminating value such as 1/3 would throw. The trailing zeros are stripped,
                // so 1/4 gives "0.25", and plain form avoids exponents.
                result = new BigDecimal(num).divide(new BigDecimal(den), MathContext.DECIMAL64)
                        .stripTrailingZeros().toPlainString();
            } else if (this.vulgar || Math.abs(num) < den) {
                result = rat.toString();
            } else {
                // The magnitude is split and the sign prefixed once, so -13/8 gives "-1 5/8",
                // which the parser reads back as -(1 + 5/8). Because the value is reduced and den
                // > 1, the remainder is never 0.
                final long whole = Math.abs(num) / den;
                result = (num < 0L ? "-" : "") + whole + " " + (Math.abs(num) % den) + "/" + den;
            }
        } else {
            // A wrong type is reported as a ParseException, the only checked exception this method
            // declares.
            throw new ParseException("Not a rational number: " + value, 0);
        }

        return result;
    }

    /**
     * Parses text into a rational number. Parsing happens only on commit; the field's edit is
     * marked valid or invalid by the result, so an editor can revert text that fails.
     *
     * @param text the text to parse
     * @return the rational number
     * @throws ParseException if the text cannot be parsed
     */
    @Override
    public Object stringToValue(final String text) throws ParseException {

        try {
            final RationalNumber value = new RationalNumber(text);
            setEditValid(true);
            return value;
        } catch (final IllegalArgumentException ex) {
            setEditValid(false);
            final ParseException parse = new ParseException("Invalid rational number: " + text, 0);
            // The cause keeps the underlying message from the parse failure.
            parse.initCause(ex);
            throw parse;
        }
    }
}
