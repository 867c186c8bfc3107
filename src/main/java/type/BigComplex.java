package type;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An implementation of an arbitrary-precision complex number that provides a wide range of operations. Operations
 * modify this instance in place and return it.
 */

public class BigComplex {

    /** The number of decimal places to retain for results of multiplication and division. */
    public static final int DIGITS = 30;

    /** The math context to use for operations. */
    public static final MathContext CTX = new MathContext(DIGITS);

    /** The real component of the complex number. */
    public transient BigDecimal real;

    /** The imaginary component of the complex number. */
    public transient BigDecimal imag;

    /**
     * Constructor for empty complex.
     */

    public BigComplex() {

        // Both parts start at zero so arithmetic on a default instance never meets a null
        // component.
        this.real = BigDecimal.ZERO;
        this.imag = BigDecimal.ZERO;
    }

    /**
     * Constructor for complex number.
     *
     * @param realPart the real component of the number
     * @param imagPart the imaginary component of the number
     */

    public BigComplex(final double realPart, final double imagPart) {

        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes
        // exactly 0.1 rather than its full binary expansion.
        this.real = BigDecimal.valueOf(realPart);
        this.imag = BigDecimal.valueOf(imagPart);
    }

    /**
     * Constructor for complex number.
     *
     * @param realPart the real component of the number
     * @param imagPart the imaginary component of the number
     */

    public BigComplex(final BigDecimal realPart, final BigDecimal imagPart) {

        // The references are stored as given and null is not checked; a null part fails only at
        // its first use in arithmetic.
        this.real = realPart;
        this.imag = imagPart;
    }

    /**
     * Constructor for complex number.
     *
     * @param source an instance of the "Complex" class, which uses double-precision floating-point
     *               values
     */

    public BigComplex(final Complex source) {

        this.real = BigDecimal.valueOf(source.real);
        this.imag = BigDecimal.valueOf(source.imag);
    }

    /**
     * Constructor for complex number.
     *
     * @param source an instance of the "BigComplex" class, which uses arbitrary-precision
     *               floating-point values
     */

    public BigComplex(final BigComplex source) {

        // Sharing component references with the source is enough because BigDecimal is immutable
        // and every operation here replaces a field rather than changing a value.
        this.real = source.real;
        this.imag = source.imag;
    }

    /**
     * Sets the value of this complex number from a real and imaginary pair.
     *
     * @param realPart the real component of the number
     * @param imagPart the imaginary component of the number
     * @return this value
     */

    public BigComplex set(final double realPart, final double imagPart) {

        this.real = BigDecimal.valueOf(realPart);
        this.imag = BigDecimal.valueOf(imagPart);
        return this;
    }

    /**
     * Sets the value of this complex number from a real and imaginary pair.
     *
     * @param realPart the real component of the number
     * @param imagPart the imaginary component of the number
     * @return this value
     */

    public BigComplex set(final BigDecimal realPart, final BigDecimal imagPart) {

        this.real = realPart;
        this.imag = imagPart;
        return this;
    }

    /**
     * Sets the value of the complex number.
     *
     * @param source the source from which to set the value
     * @return this value
     */

    public BigComplex set(final Complex source) {

        this.real = BigDecimal.valueOf(source.real);
        this.imag = BigDecimal.valueOf(source.imag);
        return this;
    }

    /**
     * Sets the value of the complex number.
     *
     * @param source the source from which to set the value
     * @return this value
     */

    public BigComplex set(final BigComplex source) {

        // Later operations on either instance reassign fields, so sharing the source's components
        // never couples the two numbers.
        this.real = source.real;
        this.imag = source.imag;
        return this;
    }

    /**
     * Parses a string into a complex number.
     *
     * @param str a string such as "45.6 + 325 i" or "45.6 - 325i"
     * @return the parsed number
     * @throws NumberFormatException if the string does not represent a valid complex number
     */

    public static BigComplex parse(final String str) throws NumberFormatException {

        final BigComplex result;
        BigDecimal r;
        BigDecimal i;

        // A plus sign is looked for first, and only when there is none is the first minus after
        // the first character taken as the separator between the parts.
        int posOfSign = str.indexOf('+');
        if (posOfSign == -1) {
            posOfSign = str.indexOf('-', 1);
            // With no sign at all the text is a purely real number and the imaginary part is zero.
            if (posOfSign == -1) {
                final String realStr = str;
                final String imagStr = "0";
                r = new BigDecimal(realStr);
                i = new BigDecimal(imagStr);
            } else {
                final String realStr = str.substring(0, posOfSign).trim();
                // The minus used as the separator is put back on the imaginary digits, so "3 - 4i"
                // gives an imaginary part of -4.
                final String imagStr = '-' + extractImag(str, posOfSign);
                r = new BigDecimal(realStr);
                i = new BigDecimal(imagStr);
            }
        } else {
            // The real part is the trimmed text before the sign, so "45.6 + 325 i" gives "45.6"
            // and, after extraction, "325".
            final String realStr = str.substring(0, posOfSign).trim();
            final String imagStr = extractImag(str, posOfSign);
            r = new BigDecimal(realStr);
            i = new BigDecimal(imagStr);
        }

        result = new BigComplex(r, i);

        return result;
    }

    /**
     * Extracts the imaginary part following a sign, written such as "56i" or "i56".
     *
     * @param str the string
     * @param pos the position of the minus or plus sign
     * @return the number portion, if parsed correctly
     * @throws NumberFormatException if the string does not represent a valid number
     */

    private static String extractImag(final String str, final int pos) {

        // The text after the sign is trimmed, then the i marker may lead, as in "i56", or trail,
        // as in "56i". If nothing follows the sign, charAt throws StringIndexOutOfBoundsException
        // rather than NumberFormatException.
        String imagStr = str.substring(pos + 1).trim();
        if (imagStr.charAt(0) == 'i' || imagStr.charAt(0) == 'I') {
            imagStr = imagStr.substring(1);
        } else {
            // When the first character is not i or I, the last one must be, or the text has no
            // imaginary marker.
            final int posOfI = imagStr.length() - 1;
            if (imagStr.charAt(posOfI) == 'i' || imagStr.charAt(posOfI) == 'I') {
                imagStr = imagStr.substring(0, posOfI);
            } else {
                throw new NumberFormatException("Invalid complex number");
            }
        }
        return imagStr.trim();
    }

    /**
     * Sets the value from norm and argument.
     *
     * @param norm the norm
     * @param arg  the argument
     * @return this assignment
     */

    public BigComplex setFromNormArg(final double norm, final double arg) {

        set(norm * Math.cos(arg), norm * Math.sin(arg));
        return this;
    }

    /**
     * Sets the value from norm and argument.
     *
     * @param norm the norm
     * @param arg  the argument
     * @return this assignment
     */

    public BigComplex setFromNormArg(final BigDecimal norm, final double arg) {

        // The cosine and sine are found in double precision, so the direction carries about 16
        // significant digits even though the products are rounded to CTX.
        final BigDecimal cos = BigDecimal.valueOf(Math.cos(arg));
        final BigDecimal sin = BigDecimal.valueOf(Math.sin(arg));

        this.real = norm.multiply(cos, CTX);
        this.imag = norm.multiply(sin, CTX);

        return this;
    }

    /**
     * Gets the magnitude of the complex number.
     *
     * @return the magnitude of the number
     */

    public BigDecimal norm() {

        // Each square is rounded to CTX before the sum, and the root is then taken by Newton
        // iteration.
        return BigMath.sqrt(this.real.multiply(this.real, CTX).add(this.imag.multiply(this.imag, CTX)));
    }

    /**
     * Gets the squared magnitude of the complex number.
     *
     * @return the squared magnitude of the number
     */

    public BigDecimal normSquared() {

        return this.real.multiply(this.real, CTX).add(this.imag.multiply(this.imag, CTX), CTX);
    }

    /**
     * Gets the angle of the complex number.
     *
     * @return the angle of the number
     */

    public double arg() {

        // The parts are converted to double, so a part beyond double range becomes infinite before
        // the angle is found. The result lies in the range -pi to pi.
        return Math.atan2(this.imag.doubleValue(), this.real.doubleValue());
    }

    /**
     * Negates the complex number.
     *
     * @return this negation
     */

    public BigComplex negate() {

        this.real = this.real.negate();
        this.imag = this.imag.negate();
        return this;
    }

    /**
     * Negates the complex number.
     *
     * @param num the number to assign from
     * @return this negation
     */

    public BigComplex negate(final BigComplex num) {

        this.real = num.real.negate();
        this.imag = num.imag.negate();
        return this;
    }

    /**
     * Operates on the conjugate of the complex number.
     *
     * @return this conjugate
     */

    public BigComplex conjugate() {

        // Only the sign of the imaginary part changes, and the real part is kept as it is.
        this.imag = this.imag.negate();
        return this;
    }

    /**
     * Operates on the conjugate of the complex number.
     *
     * @param num the number to assign from
     * @return this conjugate
     */

    public BigComplex conjugate(final BigComplex num) {

        this.real = num.real;
        this.imag = num.imag.negate();
        return this;
    }

    /**
     * Adds a real number to this number.
     *
     * @param num the number to add
     * @return this sum
     */

    public BigComplex add(final BigDecimal num) {

        // A real addend changes only the real part, and the imaginary part is kept.
        this.real = this.real.add(num, CTX);
        return this;
    }

    /**
     * Adds a complex number to this number.
     *
     * @param num the number to add
     * @return this sum
     */

    public BigComplex add(final BigComplex num) {

        this.real = this.real.add(num.real, CTX);
        this.imag = this.imag.add(num.imag, CTX);
        return this;
    }

    /**
     * Sets sum of a real number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this sum
     */

    public BigComplex add(final BigComplex num1, final BigDecimal num2) {

        // The imaginary part is taken unchanged from num1.
        this.real = num1.real.add(num2, CTX);
        this.imag = num1.imag;
        return this;
    }

    /**
     * Sets sum of a complex number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this sum
     */

    public BigComplex add(final BigComplex num1, final BigComplex num2) {

        this.real = num1.real.add(num2.real, CTX);
        this.imag = num1.imag.add(num2.imag, CTX);
        return this;
    }

    /**
     * Subtracts a real number from this number.
     *
     * @param num the number to subtract
     * @return this difference
     */

    public BigComplex sub(final BigDecimal num) {

        this.real = this.real.subtract(num, CTX);
        return this;
    }

    /**
     * Subtracts a complex number from this number.
     *
     * @param num the number to Subtract
     * @return this difference
     */

    public BigComplex sub(final BigComplex num) {

        this.real = this.real.subtract(num.real, CTX);
        this.imag = this.imag.subtract(num.imag, CTX);
        return this;
    }

    /**
     * Sets difference of a real number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this difference
     */

    public BigComplex sub(final BigComplex num1, final BigDecimal num2) {

        this.real = num1.real.subtract(num2, CTX);
        this.imag = num1.imag;
        return this;
    }

    /**
     * Sets difference of a complex number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this difference
     */

    public BigComplex sub(final BigComplex num1, final BigComplex num2) {

        this.real = num1.real.subtract(num2.real, CTX);
        this.imag = num1.imag.subtract(num2.imag, CTX);
        return this;
    }

    /**
     * Scales the complex number by a real value.
     *
     * @param num the value with which to scale
     * @return this scaled number
     */

    public BigComplex mul(final BigDecimal num) {

        this.real = this.real.multiply(num, CTX);
        this.imag = this.imag.multiply(num, CTX);
        return this;
    }

    /**
     * Multiplies this number by a complex number.
     *
     * @param num the number to multiply
     * @return this scaled number
     */

    public BigComplex mul(final BigComplex num) {

        // Both parts go into locals before either field is written, because the imaginary formula
        // still needs the old real part. This also keeps the result right when num is this
        // instance.
        final BigDecimal r = this.real.multiply(num.real, CTX).subtract(this.imag.multiply(num.imag, CTX), CTX);
        final BigDecimal i = this.real.multiply(num.imag, CTX).add(this.imag.multiply(num.real, CTX), CTX);

        this.real = r;
        this.imag = i;
        return this;
    }

    /**
     * Sets product of a complex number and a real number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this product
     */

    public BigComplex mul(final BigComplex num1, final BigDecimal num2) {

        this.real = num1.real.multiply(num2, CTX);
        this.imag = num1.imag.multiply(num2, CTX);
        return this;
    }

    /**
     * Sets product of two complex numbers.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this product
     */

    public BigComplex mul(final BigComplex num1, final BigComplex num2) {

        // The locals let this instance be num1 or num2 without reading a half-updated value.
        final BigDecimal r = num1.real.multiply(num2.real, CTX).subtract(num1.imag.multiply(num2.imag, CTX), CTX);
        final BigDecimal i = num1.real.multiply(num2.imag, CTX).add(num2.real.multiply(num1.imag, CTX), CTX);

        this.real = r;
        this.imag = i;
        return this;
    }

    /**
     * Divides the complex number by a real value.
     *
     * @param num the value by which to divide
     * @return this scaled number
     */

    public BigComplex div(final BigDecimal num) {

        this.real = this.real.divide(num, CTX);
        this.imag = this.imag.divide(num, CTX);
        return this;
    }

    /**
     * Divides this number by a complex number.
     *
     * @param num the number by which to divide
     * @return this quotient
     */

    public BigComplex div(final BigComplex num) {

        // The test goes through double, so an imaginary part too small for double also takes the
        // real branch. A zero real divisor there makes BigDecimal.divide throw
        // ArithmeticException.
        if (num.imag.doubleValue() == 0.0) {
            // Dividing by a real number
            this.real = this.real.divide(num.real, CTX);
            this.imag = this.imag.divide(num.real, CTX);
        } else {
            // The formula is (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i)/(c^2+d^2). For (1+2i)/(3+4i),
            // denom is 25, the real part is 11/25 = 0.44 and the imaginary part is 2/25 = 0.08.
            final BigDecimal denom = num.real.multiply(num.real, CTX).add(num.imag.multiply(num.imag, CTX), CTX);
            final BigDecimal r = this.real.multiply(num.real, CTX).add(this.imag.multiply(num.imag, CTX), CTX)
                    .divide(denom, CTX);
            final BigDecimal i = this.imag.multiply(num.real, CTX).subtract(this.real.multiply(num.imag, CTX), CTX)
                    .divide(denom, CTX);

            // Both fields are written only after both quotients exist, because the imaginary
            // formula reads the old real part.
            this.real = r;
            this.imag = i;
        }
        return this;
    }

    /**
     * Sets quotient of a complex number divided by a real number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this quotient
     */

    public BigComplex div(final BigComplex num1, final BigDecimal num2) {

        this.real = num1.real.divide(num2, CTX);
        this.imag = num1.imag.divide(num2, CTX);
        return this;
    }

    /**
     * Sets quotient of two complex numbers.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this quotient
     */

    public BigComplex div(final BigComplex num1, final BigComplex num2) {

        // As in div(BigComplex), the zero test is made in double, and a zero real divisor throws
        // ArithmeticException.
        if (num2.imag.doubleValue() == 0.0) {
            // Dividing by a real number; the imaginary part is set first, so when this is num2 the
            // real part still holds the divisor.
            this.imag = num1.imag.divide(num2.real, CTX);
            this.real = num1.real.divide(num2.real, CTX);
        } else {
            // The quotient uses the same conjugate formula. The locals let this instance be num1
            // or num2.
            final BigDecimal denom = num2.real.multiply(num2.real, CTX).add(num2.imag.multiply(num2.imag, CTX), CTX);
            final BigDecimal r = num1.real.multiply(num2.real, CTX).add(num1.imag.multiply(num2.imag, CTX), CTX)
                    .divide(denom, CTX);
            final BigDecimal i = num1.imag.multiply(num2.real, CTX).subtract(num1.real.multiply(num2.imag, CTX), CTX)
                    .divide(denom, CTX);

            this.real = r;
            this.imag = i;
        }
        return this;
    }

    /**
     * Replaces this complex number with its square root.
     *
     * @return this square root
     */

    public BigComplex sqrt() {

        // The root of the magnitude is used with half the angle. For -4 the norm is 4, its root is
        // 2 and the angle pi halves to pi/2, giving about 2i. Since arg lies in -pi to pi, the
        // root never has a negative real part.
        setFromNormArg(BigMath.sqrt(norm()), arg() / 2.0);
        return this;
    }

    /**
     * Sets this complex number to the square root of another.
     *
     * @param num the number
     * @return this square root
     */

    public BigComplex sqrt(final BigComplex num) {

        // The root is taken from num's own magnitude and half its angle, so num is left unchanged.
        setFromNormArg(BigMath.sqrt(num.norm()), num.arg() / 2.0);
        return this;
    }

    /**
     * Replaces this complex number with its exponential.
     *
     * @return this exponential
     */

    public BigComplex exp() {

        // The magnitude is taken through BigMath.exp, so a large real part does not overflow.
        setFromNormArg(BigMath.exp(this.real), this.imag.doubleValue());
        return this;
    }

    /**
     * Sets this complex number to the exponential of another.
     *
     * @param num the number
     * @return this exponential
     */

    public BigComplex exp(final BigComplex num) {

        // num is read fully before setFromNormArg replaces the fields, so num may be this instance.
        setFromNormArg(BigMath.exp(num.real), num.imag.doubleValue());
        return this;
    }

    /**
     * Gets a String representation of the complex number.
     *
     * @return a string representation of the complex number
     */

    @Override
    public String toString() {

        final StringBuilder str = new StringBuilder(40);
        str.append('(');

        str.append(this.real.toString());
        final String iStr = this.imag.toString();
        // The sign is taken from the string so the magnitude prints after " - "; an imaginary part
        // of -3 gives "(1 - 3 i)".
        if (iStr.charAt(0) == '-') {
            str.append(" - ");
            str.append(iStr.substring(1));
        } else {
            str.append(" + ");
            str.append(iStr);
        }
        str.append(" i)");

        return str.toString();
    }

    /**
     * Gets a String representation of the complex number, after converting the components to four-byte floats.
     *
     * @return a string representation of the complex number
     */

    public String toFloatString() {

        final StringBuilder str = new StringBuilder(40);
        str.append('(');

        // The float conversion rounds to about 7 significant digits and turns values beyond float
        // range into Infinity.
        str.append(Float.toString(this.real.floatValue()));
        final String iStr = Float.toString(this.imag.floatValue());
        if (iStr.charAt(0) == '-') {
            str.append(" - ");
            str.append(iStr.substring(1));
        } else {
            str.append(" + ");
            str.append(iStr);
        }
        str.append(" i)");

        return str.toString();
    }

    /**
     * Gets the hash code for the complex number.
     *
     * @return the complex number's hash code
     */

    @Override
    public int hashCode() {

        // BigDecimal.hashCode depends on scale as well as value, which matches equals, so 2.0 and
        // 2.00 give different codes.
        return this.real.hashCode() + this.imag.hashCode();
    }

    /**
     * Test equality with an object.
     *
     * @param obj to compare
     * @return true if equal
     */

    @Override
    public boolean equals(final Object obj) {

        final boolean result;

        if (obj instanceof BigComplex) {
            final BigComplex comp = (BigComplex) obj;
            // BigDecimal.equals compares scale too, so (2.0, 0) and (2.00, 0) are not equal here.
            result = this.real.equals(comp.real) && this.imag.equals(comp.imag);
        } else {
            result = false;
        }

        return result;
    }
}
