package type;

import java.math.BigDecimal;
import java.math.MathContext;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code BigMath}.
 */
public class TestBigMath {

    /** The context to which results are compared. */
    private static final MathContext CMP = new MathContext(25);

    /**
     * Computes a square root and an exponential.
     */
    @Test
    public void testSqrtExp() {

        Assert.assertEquals(new BigDecimal("1.414213562373095048801689"),
                BigMath.sqrt(BigMath.TWO).round(CMP));
        Assert.assertEquals(BigMath.CONST_E.round(CMP), BigMath.exp(BigDecimal.ONE).round(CMP));
    }

    /**
     * The exponential of a large negative number is small and positive.
     */
    @Test
    public void testExpNegative() {

        // e^-60 is about 8.7565E-27, so a result rounded to zero or below it fails.
        Assert.assertEquals(new BigDecimal("8.756510762696520338488733E-27"),
                BigMath.exp(new BigDecimal(-60)).round(CMP));
    }

    /**
     * The exponential of a large number is found at once, and one beyond range fails.
     */
    @Test(timeout = 30000)
    public void testExpLarge() {

        // 1000000 × log10(e) ≈ 434294.48, hence the exponent 434294 and the leading digits 3.03.
        Assert.assertEquals(new BigDecimal("3.0332153968020875451E+434294"),
                BigMath.exp(new BigDecimal(1000000)).round(new MathContext(20)));
        // e^(1E+100) would need an exponent near 4.3E+99, beyond what BigDecimal's int scale
        // holds.
        Assert.assertThrows(ArithmeticException.class, () -> BigMath.exp(new BigDecimal("1E+100")));
    }

    /**
     * The main method ends.
     */
    @Test(timeout = 30000)
    public void testMainEnds() {

        // Only that main returns within the timeout is checked, not what it prints.
        BigMath.main(new String[0]);
    }
}
