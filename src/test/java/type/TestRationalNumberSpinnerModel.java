/*
 * Tests that a spinner model of rational numbers steps by a fixed amount between bounds, returning
 * null at either end, and rounds each value set to the nearest fraction its denominator rules
 * allow. Setting the maximum denominator or the power rule reshapes values already held, and a
 * value that rounds past a bound is refused with an exception.
 */
package type;

import com.srbenoit.type.RationalNumber;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code RationalNumberSpinnerModel}.
 */
public class TestRationalNumberSpinnerModel {

    /** One half. */
    private static final RationalNumber HALF = new RationalNumber(1, 2);

    /**
     * Steps up and down between the bounds and stops at them.
     */
    @Test
    public void testStepping() {

        final RationalNumberSpinnerModel model = new RationalNumberSpinnerModel(
                new RationalNumber(0), new RationalNumber(1), HALF, new RationalNumber(0));
        // The model starts at its minimum, so there is no previous value.
        Assert.assertNull(model.getPreviousValue());
        model.setValue(model.getNextValue());
        model.setValue(model.getNextValue());
        Assert.assertEquals(new RationalNumber(1), model.getValue());
        Assert.assertNull(model.getNextValue());
        model.setValue(model.getPreviousValue());
        Assert.assertEquals(HALF, model.getValue());
    }

    /**
     * Negative values round to the nearest allowed denominator.
     */
    @Test
    public void testRoundNegative() {

        final RationalNumberSpinnerModel model = new RationalNumberSpinnerModel(HALF, HALF);
        // -5/7 is about -0.714; of fractions with denominator at most 4, -3/4 lies 1/28 away and
        // -2/3 lies 1/21 away, so -3/4 wins.
        model.setMaxDenominator(4);
        model.setValue(new RationalNumber(-5, 7));
        Assert.assertEquals(new RationalNumber(-3, 4), model.getValue());
        model.setMaxDenominator(null);
        model.setDenomMustBePowerOf(2);
        model.setValue(new RationalNumber(-5, 7));
        Assert.assertEquals(new RationalNumber(-3, 4), model.getValue());
    }

    /**
     * Setting the power rule also applies the maximum denominator.
     */
    @Test
    public void testPowerThenMaxDenominator() {

        final RationalNumberSpinnerModel model =
                new RationalNumberSpinnerModel(HALF, new RationalNumber(1, 3));
        model.setMaxDenominator(3);
        // The nearest quarter to 1/3 is 1/4, whose denominator 4 would break the limit of 3.
        model.setDenomMustBePowerOf(2);
        Assert.assertTrue(((RationalNumber) model.getValue()).getDenominator() <= 3);
    }

    /**
     * A value that rounds past a bound is refused.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testRoundPastBound() {

        final RationalNumberSpinnerModel model = new RationalNumberSpinnerModel(
                new RationalNumber(0), new RationalNumber(1, 5), HALF, new RationalNumber(0));
        // 3/20 is 0.15; with denominators up to 4 the nearest is 1/4, which lies above the maximum
        // 1/5.
        model.setMaxDenominator(4);
        model.setValue(new RationalNumber(3, 20));
    }
}
