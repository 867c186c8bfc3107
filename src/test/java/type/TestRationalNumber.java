/*
 * Exercises RationalNumber in one JUnit test: construction from a long, a numerator/denominator
 * pair and text, conversion to primitive types, equality and ordering, the four arithmetic
 * operations, negation and rounding to a given denominator. Each check carries a string label,
 * reported when that assertion fails. The steps share one set of local variables that are
 * reassigned throughout, so each block sets its own inputs first.
 */
package type;

import com.srbenoit.log.LoggedObject;
import com.srbenoit.type.RationalNumber;

import org.junit.Assert;
import org.junit.Test;

/**
 * A set of tests of the "RationalNumber" class.
 */
public class TestRationalNumber extends LoggedObject {

    /**
     * Tests the "RationalNumber" class.
     */
    @Test
    public void testRational() {

        RationalNumber rat1;

        // A single long becomes that whole number over a denominator of 1; the next blocks check
        // zero and a negative value the same way.
        rat1 = new RationalNumber(123456789012345L);
        Assert.assertEquals("01.01.001", 123456789012345L, rat1.getNumerator());
        Assert.assertEquals("01.01.002", 1L, rat1.getDenominator());

        rat1 = new RationalNumber(0L);
        Assert.assertEquals("01.01.003", 0L, rat1.getNumerator());
        Assert.assertEquals("01.01.004", 1L, rat1.getDenominator());

        rat1 = new RationalNumber(-987654321L);
        Assert.assertEquals("01.01.005", -987654321L, rat1.getNumerator());
        Assert.assertEquals("01.01.006", 1L, rat1.getDenominator());

        // Pairs come back in lowest terms, so 3/6 is stored as 1/2.
        rat1 = new RationalNumber(3L, 6L);
        Assert.assertEquals("01.02.001", 1L, rat1.getNumerator());
        Assert.assertEquals("01.02.002", 2L, rat1.getDenominator());

        // A negative denominator moves its sign to the numerator: 256/-49 is stored as -256/49.
        rat1 = new RationalNumber(256L, -49L);
        Assert.assertEquals("01.02.003", -256L, rat1.getNumerator());
        Assert.assertEquals("01.02.004", 49L, rat1.getDenominator());

        rat1 = new RationalNumber(-987654321L, 1L);
        Assert.assertEquals("01.02.005", -987654321L, rat1.getNumerator());
        Assert.assertEquals("01.02.006", 1L, rat1.getDenominator());

        // A zero denominator is kept as given, not reduced or rejected, so 987654321/0 and -555/0
        // keep their numerators unchanged.
        rat1 = new RationalNumber(987654321L, 0L);
        Assert.assertEquals("01.02.007", 987654321L, rat1.getNumerator());
        Assert.assertEquals("01.02.008", 0L, rat1.getDenominator());

        rat1 = new RationalNumber(-555L, 0L);
        Assert.assertEquals("01.02.009", -555L, rat1.getNumerator());
        Assert.assertEquals("01.02.010", 0L, rat1.getDenominator());

        // test construction with a string
        try {
            // Surrounding spaces are ignored when parsing text.
            rat1 = new RationalNumber("  1  ");
            Assert.assertEquals("01.03.001", 1L, rat1.getNumerator());
            Assert.assertEquals("01.03.002", 1L, rat1.getDenominator());

            rat1 = new RationalNumber("0");
            Assert.assertEquals("01.03.003", 0L, rat1.getNumerator());
            Assert.assertEquals("01.03.004", 1L, rat1.getDenominator());

            rat1 = new RationalNumber("\u00bc");
            Assert.assertEquals("01.03.005", 1L, rat1.getNumerator());
            Assert.assertEquals("01.03.006", 4L, rat1.getDenominator());

            rat1 = new RationalNumber("-\u00bd");
            Assert.assertEquals("01.03.007", -1L, rat1.getNumerator());
            Assert.assertEquals("01.03.008", 2L, rat1.getDenominator());

            // The leading minus applies to the whole mixed number: -(3 + 1/7) = -22/7, not -3 +
            // 1/7.
            rat1 = new RationalNumber("-3 \u2150");
            Assert.assertEquals("01.03.009", -22L, rat1.getNumerator());
            Assert.assertEquals("01.03.010", 7L, rat1.getDenominator());

            rat1 = new RationalNumber("1 2/3");
            Assert.assertEquals("01.03.011", 5L, rat1.getNumerator());
            Assert.assertEquals("01.03.012", 3L, rat1.getDenominator());

            // Same rule with a slash fraction: -(1 + 2/3) = -5/3.
            rat1 = new RationalNumber("-1 2/3");
            Assert.assertEquals("01.03.013", -5L, rat1.getNumerator());
            Assert.assertEquals("01.03.014", 3L, rat1.getDenominator());

            // Decimal text is read exactly and then reduced: 1234/1000 divided by 2 gives 617/500.
            rat1 = new RationalNumber("1.234");
            Assert.assertEquals("01.03.013", 617L, rat1.getNumerator());
            Assert.assertEquals("01.03.014", 500L, rat1.getDenominator());

        } catch (final IllegalArgumentException e) {
            Assert.fail("01.03.999");
        }

        // test conversions
        rat1 = new RationalNumber(11L, 7L);
        // The integer conversions round rather than truncate: 11/7 is about 1.571, and the
        // expected result is 2.
        Assert.assertEquals("01.04.001", 2L, rat1.intValue());
        Assert.assertEquals("01.04.002", 2L, rat1.longValue());
        Assert.assertEquals("01.04.003", 1.5714285714285714, rat1.floatValue(), 1.0E-7);
        Assert.assertEquals("01.04.004", 1.5714285714285714, rat1.doubleValue(), 1.0E-10);

        rat1 = new RationalNumber(0L, 100L);
        Assert.assertEquals("01.04.005", 0L, rat1.intValue());
        Assert.assertEquals("01.04.006", 0L, rat1.longValue());
        Assert.assertEquals("01.04.007", 0.0, rat1.floatValue(), 1.0E-7);
        Assert.assertEquals("01.04.008", 0.0, rat1.doubleValue(), 1.0E-10);

        // With a zero denominator the integer conversions throw IllegalStateException, while the
        // floating-point ones return an infinity whose sign follows the numerator.
        rat1 = new RationalNumber(1L, 0L);
        try {
            rat1.intValue();
            Assert.fail("01.04.009");
        } catch (final IllegalStateException e) {
            // Reaching this catch is the passing path; a return from intValue instead reaches the
            // fail call above.
            LOG.fine("");
        }

        try {
            rat1.longValue();
            Assert.fail("01.04.010");
        } catch (final IllegalStateException e) {
            LOG.fine("");
        }

        Assert.assertTrue("01.04.011", Float.POSITIVE_INFINITY == rat1.floatValue());

        Assert.assertTrue("01.04.012", Double.POSITIVE_INFINITY == rat1.doubleValue());

        rat1 = new RationalNumber(-1L, 0L);
        try {
            rat1.intValue();
            Assert.fail("01.04.013");
        } catch (final IllegalStateException e) {
            LOG.fine("");
        }

        try {
            rat1.longValue();
            Assert.fail("01.04.014");
        } catch (final IllegalStateException e) {
            LOG.fine("");
        }

        Assert.assertTrue("01.04.015", Float.NEGATIVE_INFINITY == rat1.floatValue());

        Assert.assertTrue("01.04.016", Double.NEGATIVE_INFINITY == rat1.doubleValue());

        // Test equality and comparison
        rat1 = new RationalNumber(1L, 3L);
        RationalNumber rat2 = new RationalNumber(1L, 2L);
        // 1024/2048 reduces to 1/2, so it is equal to rat2 and compares as 0, while 1/3 orders
        // below 1/2.
        RationalNumber rat3 = new RationalNumber(1024L, 2048L);

        Assert.assertFalse("01.04.017", rat1.equals(rat2));
        Assert.assertTrue("01.04.018", rat2.equals(rat3));

        Assert.assertTrue("01.04.019", rat1.compareTo(rat2) < 0);
        Assert.assertTrue("01.04.020", rat2.compareTo(rat3) == 0);
        Assert.assertTrue("01.04.021", rat2.compareTo(rat1) > 0);

        // Test addition
        rat1 = new RationalNumber(1L, 7L);
        rat2 = new RationalNumber(1L, 9L);
        // Sum over the common denominator: 1/7 + 1/9 = (9 + 7)/63 = 16/63.
        rat3 = rat1.add(rat2);
        Assert.assertEquals("01.05.001", 16L, rat3.getNumerator());
        Assert.assertEquals("01.05.002", 63L, rat3.getDenominator());

        // Adding a long works as adding n/1: 1/7 + 5 = 36/7.
        rat3 = rat1.add(5L);
        Assert.assertEquals("01.05.003", 36L, rat3.getNumerator());
        Assert.assertEquals("01.05.004", 7L, rat3.getDenominator());

        // Test subtraction
        rat1 = new RationalNumber(1L, 7L);
        rat2 = new RationalNumber(1L, 9L);
        // 1/7 - 1/9 = (9 - 7)/63 = 2/63.
        rat3 = rat1.subtract(rat2);
        Assert.assertEquals("01.06.001", 2L, rat3.getNumerator());
        Assert.assertEquals("01.06.002", 63L, rat3.getDenominator());

        // 1/7 - 5 = (1 - 35)/7 = -34/7.
        rat3 = rat1.subtract(5L);
        Assert.assertEquals("01.06.003", -34L, rat3.getNumerator());
        Assert.assertEquals("01.06.004", 7L, rat3.getDenominator());

        // Test multiplication
        rat1 = new RationalNumber(3L, 7L);
        rat2 = new RationalNumber(5L, 9L);
        // The product is reduced: 3/7 × 5/9 = 15/63 = 5/21.
        rat3 = rat1.multiply(rat2);
        Assert.assertEquals("01.07.001", 5L, rat3.getNumerator());
        Assert.assertEquals("01.07.002", 21L, rat3.getDenominator());

        rat3 = rat1.multiply(-5L);
        Assert.assertEquals("01.07.003", -15L, rat3.getNumerator());
        Assert.assertEquals("01.07.004", 7L, rat3.getDenominator());

        // Test division
        rat1 = new RationalNumber(3L, 7L);
        rat2 = new RationalNumber(5L, 9L);
        // Division multiplies by the reciprocal: 3/7 × 9/5 = 27/35.
        rat3 = rat1.divide(rat2);
        Assert.assertEquals("01.08.001", 27L, rat3.getNumerator());
        Assert.assertEquals("01.08.002", 35L, rat3.getDenominator());

        // Dividing by a negative long leaves the sign on the numerator: 3/7 ÷ -5 = -3/35.
        rat3 = rat1.divide(-5L);
        Assert.assertEquals("01.08.003", -3L, rat3.getNumerator());
        Assert.assertEquals("01.08.004", 35L, rat3.getDenominator());

        // Test unary minus
        rat1 = new RationalNumber(3L, 7L);
        rat2 = rat1.negate();
        Assert.assertEquals("01.09.001", -3L, rat2.getNumerator());
        Assert.assertEquals("01.09.002", 7L, rat2.getDenominator());

        // Test "roundToNearest"
        rat1 = new RationalNumber(3L, 7L);
        // Rounds to the nearest multiple of 1/8: 3/7 × 8 = 24/7, about 3.43, which rounds to 3,
        // giving 3/8.
        rat2 = rat1.roundToNearest(8L);
        Assert.assertEquals("01.10.001", 3L, rat2.getNumerator());
        Assert.assertEquals("01.10.002", 8L, rat2.getDenominator());

        // Test "roundToNearest" - for a non-friendly denominator
        rat1 = new RationalNumber(3L, 11L);
        // 3/11 × 8 = 24/11, about 2.18, which rounds to 2; the result 2/8 is then reduced, so 1/4
        // is expected rather than a denominator of 8.
        rat2 = rat1.roundToNearest(8L);
        Assert.assertEquals("01.10.003", 1L, rat2.getNumerator());
        Assert.assertEquals("01.10.004", 4L, rat2.getDenominator());
    }
}
