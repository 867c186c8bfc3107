package type;

import com.srbenoit.log.LoggedObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Random;

/**
 * A set of math routines for "big" numbers.
 */

public final class BigMath extends LoggedObject {

    /** 2, defined as a constant to speed up square root function. */
    public static final BigDecimal TWO = new BigDecimal("2");

    /** The value of PI, rounded to the precision of the math context. */
    public static final BigDecimal CONST_PI = new BigDecimal( //
            "3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679",
            BigComplex.CTX);

    /** The value of E, rounded to the precision of the math context. */
    public static final BigDecimal CONST_E = new BigDecimal( //
            "2.7182818284590452353602874713526624977572470936999595749669676277240766303535475945713821785251664274",
            BigComplex.CTX);

    /** The maximum number of iterations to be performed, when computing the square root. */
    public static final int MAX_ITERATIONS = 500;

    /** The scale to be used when computing the square root. */
    public static final int SCALE = 30;

    /**
     * Private constructor to prevent instantiation.
     */

    private BigMath() {

        super();
    }

    /**
     * Computes the square root of an integer, using Newton's algorithm.
     *
     * @param num the number whose root to find
     * @return the square root of the input
     */

    public static BigDecimal sqrt(final BigInteger num) {

        return sqrt(new BigDecimal(num));
    }

    /**
     * Computes the square root of a decimal number, using Newton's algorithm.
     *
     * @param num the number whose root to find
     * @return the square root of the input
     * @throws IllegalArgumentException if the number is negative
     */

    public static BigDecimal sqrt(final BigDecimal num) {

        // Zero returns at once, which keeps the Newton step from dividing by a zero guess.
        if (num.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (num.compareTo(BigDecimal.ZERO) > 0) {

            // The number of digits to the left of the decimal point.
            final String numstr = num.toString();
            // The digits before the decimal point are counted from the string form, and the whole
            // length is used when the string has no point.
            int len = numstr.indexOf('.');
            if (len == -1) {
                len = numstr.length();
            }

            int scale = SCALE;
            // The working scale is at least SCALE and grows for long integer parts, so large
            // inputs do not lose digits at the decimal point.
            if (len > scale) scale = len;

            BigDecimal initialGuess = getInitialApproximation(num);

            BigDecimal lastGuess = BigDecimal.ZERO;
            BigDecimal nextGuess = new BigDecimal(initialGuess.toString());
            int iteration = 0;
            boolean notConv = true;

            while (notConv) {
                lastGuess = nextGuess;
                // The Newton step is x' = (num/x + x)/2, rounded at each division. For 9 starting
                // from 1, the guesses are 5, 3.4, 3.0235... and they approach 3.
                nextGuess = num.divide(nextGuess, scale, BigDecimal.ROUND_HALF_UP);
                nextGuess = nextGuess.add(lastGuess);
                nextGuess = nextGuess.divide(TWO, scale, BigDecimal.ROUND_HALF_UP);

                ++iteration;

                // The iteration cap ensures the loop ends even when the rounding keeps the guesses
                // from settling.
                if (iteration >= MAX_ITERATIONS) {
                    notConv = false;
                } else if (lastGuess.equals(nextGuess)) {
                    final BigDecimal errorCheck = num.subtract(nextGuess.multiply(nextGuess));
                    if (errorCheck.abs().compareTo(BigDecimal.ONE) >= 0) {
                        notConv = true;
                    } else {
                        notConv = false;
                    }
                } else {
                    notConv = true;
                }
            }
            return nextGuess;
        }
        // Negative input has no real root.
        throw new IllegalArgumentException();
    }

    /**
     * Gets the initial approximation of the square root.
     *
     * @param num the number
     * @return the initial approximation for the number's square root
     */

    private static BigDecimal getInitialApproximation(final BigDecimal num) {

        // The first guess is 10^k, with k found from the digit count of the integer part. Both 720
        // (3 digits) and 1024 (4, reduced to 3) give k = 1 and a guess of 10, and inputs below 1
        // give 1.
        int xLen = num.toBigInteger().toString().length();
        if (xLen % 2 == 0) {
            --xLen;
        }
        xLen /= 2;
        return BigDecimal.ONE.movePointRight(xLen);
    }

    /**
     * Gets a random integer with a specified number of digits.
     *
     * @param nDigits the desired number of digits
     * @return the random integer
     */

    public static BigInteger getRandomBigInteger(final int nDigits) {

        final StringBuffer str = new StringBuffer(nDigits);
        // The generator is seeded from the clock, so calls in the same millisecond give the same
        // digits. A leading zero gives a number with fewer significant digits.
        final Random rnd = new Random(System.currentTimeMillis());
        for (int i = 0; i < nDigits; i++) {
            str.append(rnd.nextInt(10));
        }

        return new BigInteger(str.toString());
    }

    /**
     * Gets e^x.
     *
     * @param x the power to which to raise E
     * @return E raised to that power
     */

    public static BigDecimal exp(final BigDecimal x) {

        // A negative x would sum an alternating series that cancels, so 1 / e^-x is returned.
        if (x.signum() < 0) {
            return BigDecimal.ONE.divide(exp(x.negate()), BigComplex.CTX);
        }
        // The series needs more than x terms, so an x above 1000, whose series would take seconds
        // or never end, is halved and e^(x/2) squared. An e^x beyond BigDecimal's range makes the
        // square throw ArithmeticException.
        if (x.compareTo(BigDecimal.valueOf(1000)) > 0) {
            final BigDecimal half = exp(x.divide(TWO, BigComplex.CTX));
            return half.multiply(half, BigComplex.CTX);
        }
        BigDecimal sum = BigDecimal.ONE;

        // i is the exponential term (x^n)/(n!) of e^x.
        BigDecimal numerator = x;
        // j holds n! exactly, since it is multiplied without a math context.
        BigDecimal j = BigDecimal.ONE;
        BigDecimal i = numerator.divide(j, BigComplex.CTX);

        // cutoff is one unit in the last digit retained by the math context.
        BigDecimal cutoff = BigDecimal.TEN.pow(-29, BigComplex.CTX);

        BigDecimal last = cutoff;

        int n = 1;

        // Terms are added until one falls below the cutoff. After the first term, the cutoff is
        // scaled by the sum's size, so the stop is relative to about 29 digits.
        while (i.abs().compareTo(last) > 0) {

            sum = sum.add(i, BigComplex.CTX);
            ++n;
            numerator = numerator.multiply(x, BigComplex.CTX);
            j = j.multiply(BigDecimal.valueOf(n));
            i = numerator.divide(j, BigComplex.CTX);

            // Scaling by the sum makes the stop relative. For a sum near 20000, terms under about
            // 2e-25 are dropped.
            last = sum.multiply(cutoff, BigComplex.CTX).abs();
        }

        return sum;
    }

    /**
     * Main method used for test purposes only.
     *
     * @param args not used
     */

    public static void main(final String[] args) {

        final String[] testNums = {"9", "30", "720", "1024", null, //
        };

        // This fills the null fifth slot with a random 100-digit value, whose exp is not computed,
        // being beyond BigDecimal's range.
        BigDecimal num = new BigDecimal(getRandomBigInteger(100).toString());
        testNums[4] = num.toString();

        num = new BigDecimal("-10");
        LOG.fine("Exp(-10): " + exp(num));

        for (int i = 0; i < testNums.length; i++) {
            num = new BigDecimal(testNums[i]);
            if (i > 0) {
                LOG.fine("----------------------------");
            }
            LOG.fine("Computing the square root of " + num.toString());
            final BigDecimal sqrt = sqrt(num);
            final BigDecimal error = sqrt.multiply(sqrt).subtract(num);
            LOG.fine("Sqrt: " + sqrt.toString());
            LOG.fine("Square of root: " + sqrt.multiply(sqrt).toString());
            LOG.fine("Error: " + error.toString());
            if (i != 4) {
                LOG.fine("Exp: " + exp(num));
            }
        }
    }
}
