package type;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code Complex}.
 */
public class TestComplex {

    /**
     * Multiplies and divides complex numbers.
     */
    @Test
    public void testArithmetic() {

        // (1 + 2i)(3 − 4i) = 3 − 4i + 6i + 8 = 11 + 2i.
        final Complex num = new Complex(1, 2).mul(new Complex(3, -4));
        Assert.assertEquals(new Complex(11, 2), num);
        Assert.assertEquals(new Complex(3, -4), num.div(new Complex(1, 2)));
        final Complex real = new Complex(4, 0);
        // (2 + 8i) / 4 = 0.5 + 2i, with the divisor also taking the result.
        Assert.assertEquals(new Complex(0.5, 2), real.div(new Complex(2, 8), real));
    }

    /**
     * A leading minus is a sign, not the separator of the parts.
     */
    @Test
    public void testParseLeadingMinus() {

        Assert.assertEquals(new Complex(-4, 0), Complex.parse("-4"));
        Assert.assertEquals(new Complex(-3, -4), Complex.parse("-3 - 4i"));
    }
}
