package type;

import java.math.BigDecimal;
import java.math.MathContext;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code BigComplex}.
 */
public class TestBigComplex {

    /**
     * The exponential of a real part above 709 does not overflow.
     */
    @Test
    public void testExpLarge() {

        // e^1000 is about 1.97E+434, far past a double's limit of about 1.8E+308, which e^x passes
        // once x exceeds about 709.78.
        final BigComplex num = new BigComplex(1000, 0).exp();
        Assert.assertEquals("1.97E+434", num.real.round(new MathContext(3)).toString());
    }

    /**
     * Divides by a real divisor that is also the result.
     */
    @Test
    public void testDivIntoDivisor() {

        final BigComplex real = new BigComplex(BigDecimal.valueOf(4), BigDecimal.ZERO);
        final BigComplex num = new BigComplex(BigDecimal.valueOf(2), BigDecimal.valueOf(8));
        // (2 + 8i) / 4 = 0.5 + 2i. If the real part were stored into the divisor first, 8 would be
        // divided by 0.5 and give 16i.
        Assert.assertEquals("(0.5 + 2 i)", real.div(num, real).toString());
    }

    /**
     * Parses the javadoc's example and a leading minus.
     */
    @Test
    public void testParse() {

        Assert.assertEquals(new BigComplex(new BigDecimal("45.6"), new BigDecimal("325")),
                BigComplex.parse("45.6 + 325 i"));
        // The leading minus signs the real part, and the second minus signs the imaginary part.
        Assert.assertEquals(new BigComplex(new BigDecimal("-3"), new BigDecimal("-4")),
                BigComplex.parse("-3 - 4i"));
    }
}
