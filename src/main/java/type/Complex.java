package type;

/**
 * An implementation of a double-precision complex number that provides a wide range of operations.
 */

public class Complex {

    /** The real component of the complex number. */
    public transient double real;

    /** The imaginary component of the complex number. */
    public transient double imag;

    /**
     * Constructor for empty complex.
     */

    public Complex() {

        // Both parts start at zero.
        this.real = 0.0;
        this.imag = 0.0;
    }

    /**
     * Constructor for complex number.
     *
     * @param realPart the real component of the number
     * @param imagPart the imaginary component of the number
     */

    public Complex(final double realPart, final double imagPart) {

        this.real = realPart;
        this.imag = imagPart;
    }

    /**
     * Constructor for complex number.
     *
     * @param source an instance of the "Complex" class, which uses double-precision floating-point
     *               values
     */

    public Complex(final Complex source) {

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

    public Complex set(final double realPart, final double imagPart) {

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

    public Complex set(final Complex source) {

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

    public static Complex parse(final String str) throws NumberFormatException {

        final Complex result;
        double r;
        double i;

        // A plus sign is looked for first, and only when there is none is the first minus after
        // the first character taken as the separator.
        int posOfSign = str.indexOf('+');
        if (posOfSign == -1) {
            posOfSign = str.indexOf('-', 1);
            if (posOfSign == -1) {
                final String realStr = str;
                final String imagStr = "0";
                r = Double.parseDouble(realStr);
                i = Double.parseDouble(imagStr);
            } else {
                final String realStr = str.substring(0, posOfSign).trim();
                // The minus consumed as separator is restored on the imaginary digits, so "3 - 4i"
                // gives -4.
                final String imagStr = '-' + extractImag(str, posOfSign);
                r = Double.parseDouble(realStr);
                i = Double.parseDouble(imagStr);
            }
        } else {
            final String realStr = str.substring(0, posOfSign).trim();
            final String imagStr = extractImag(str, posOfSign);
            r = Double.parseDouble(realStr);
            i = Double.parseDouble(imagStr);
        }

        result = new Complex(r, i);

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

        // The trimmed text after the sign may carry the i first or last. Empty text makes charAt
        // throw StringIndexOutOfBoundsException.
        String imagStr = str.substring(pos + 1).trim();
        if (imagStr.charAt(0) == 'i' || imagStr.charAt(0) == 'I') {
            imagStr = imagStr.substring(1);
        } else {
            final int posOfI = imagStr.length() - 1;
            if (imagStr.charAt(posOfI) == 'i' || imagStr.charAt(posOfI) == 'I') {
                imagStr = imagStr.substring(0, posOfI);
            } else {
                throw new NumberFormatException("Invalid complex number");
            }
        }
        return imagStr;
    }

    /**
     * Sets the value from norm and argument.
     *
     * @param norm the norm
     * @param arg  the argument
     * @return this assignment
     */

    public Complex setFromNormArg(final double norm, final double arg) {

        this.real = norm * Math.cos(arg);
        this.imag = norm * Math.sin(arg);
        return this;
    }

    /**
     * Gets the magnitude of the complex number.
     *
     * @return the magnitude of the number
     */

    public double norm() {

        // The squares are summed in double, so a component above about 1e154 makes the sum
        // infinite before the root.
        return Math.sqrt(this.real * this.real + this.imag * this.imag);
    }

    /**
     * Gets the squared magnitude of the complex number.
     *
     * @return the squared magnitude of the number
     */

    public double normSquared() {

        return this.real * this.real + this.imag * this.imag;
    }

    /**
     * Gets the angle of the complex number.
     *
     * @return the angle of the number
     */

    public double arg() {

        // The angle lies in -pi to pi and uses the signs of both parts to pick the quadrant.
        return Math.atan2(this.imag, this.real);
    }

    /**
     * Negates the complex number.
     *
     * @return this negation
     */

    public Complex negate() {

        this.real = -this.real;
        this.imag = -this.imag;
        return this;
    }

    /**
     * Negates the complex number.
     *
     * @param num the number to assign from
     * @return this negation
     */

    public Complex negate(final Complex num) {

        this.real = -num.real;
        this.imag = -num.imag;
        return this;
    }

    /**
     * Operates on the conjugate of the complex number.
     *
     * @return this conjugate
     */

    public Complex conjugate() {

        this.imag = -this.imag;
        return this;
    }

    /**
     * Operates on the conjugate of the complex number.
     *
     * @param num the number to assign from
     * @return this conjugate
     */

    public Complex conjugate(final Complex num) {

        this.real = num.real;
        this.imag = -num.imag;
        return this;
    }

    /**
     * Adds a real number to this number.
     *
     * @param num the number to add
     * @return this sum
     */

    public Complex add(final double num) {

        this.real += num;
        return this;
    }

    /**
     * Adds a complex number to this number.
     *
     * @param num the number to add
     * @return this sum
     */

    public Complex add(final Complex num) {

        this.real += num.real;
        this.imag += num.imag;
        return this;
    }

    /**
     * Sets sum of a real number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this sum
     */

    public Complex add(final Complex num1, final double num2) {

        this.real = num1.real + num2;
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

    public Complex add(final Complex num1, final Complex num2) {

        this.real = num1.real + num2.real;
        this.imag = num1.imag + num2.imag;
        return this;
    }

    /**
     * Subtracts a real number from this number.
     *
     * @param num the number to subtract
     * @return this difference
     */

    public Complex sub(final double num) {

        this.real -= num;
        return this;
    }

    /**
     * Subtracts a complex number from this number.
     *
     * @param num the number to Subtract
     * @return this difference
     */

    public Complex sub(final Complex num) {

        this.real -= num.real;
        this.imag -= num.imag;
        return this;
    }

    /**
     * Sets difference of a real number and a complex number.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this difference
     */

    public Complex sub(final Complex num1, final double num2) {

        this.real = num1.real - num2;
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

    public Complex sub(final Complex num1, final Complex num2) {

        this.real = num1.real - num2.real;
        this.imag = num1.imag - num2.imag;
        return this;
    }

    /**
     * Scales the complex number by a real value.
     *
     * @param num the value with which to scale
     * @return this scaled number
     */

    public Complex mul(final double num) {

        this.real *= num;
        this.imag *= num;
        return this;
    }

    /**
     * Multiplies this number by a complex number.
     *
     * @param num the number to multiply
     * @return this scaled number
     */

    public Complex mul(final Complex num) {

        final double r = this.real * num.real - this.imag * num.imag;
        // Locals hold both results before assignment, because the imaginary formula needs the old
        // real part, and num may be this.
        final double i = this.real * num.imag + num.real * this.imag;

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

    public Complex mul(final Complex num1, final double num2) {

        this.real = num1.real * num2;
        this.imag = num1.imag * num2;
        return this;
    }

    /**
     * Sets product of two complex numbers.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this product
     */

    public Complex mul(final Complex num1, final Complex num2) {

        final double r = num1.real * num2.real - num1.imag * num2.imag;
        // Using locals lets this instance be num1 or num2.
        final double i = num1.real * num2.imag + num2.real * num1.imag;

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

    public Complex div(final double num) {

        this.real /= num;
        this.imag /= num;
        return this;
    }

    /**
     * Divides this number by a complex number.
     *
     * @param num the number by which to divide
     * @return this quotient
     */

    public Complex div(final Complex num) {

        // An exact zero imaginary part uses plain division. A zero real divisor there gives
        // infinity or NaN instead of an exception.
        if (num.imag == 0.0) {
            // Dividing by a real number
            this.real /= num.real;
            this.imag /= num.real;
        } else {
            // The formula is (a+bi)/(c+di) = ((ac+bd) + (bc-ad)i)/(c^2+d^2). For (1+2i)/(3+4i),
            // the result is 0.44 + 0.08i.
            final double denom = num.real * num.real + num.imag * num.imag;
            final double r = (this.real * num.real + this.imag * num.imag) / denom;
            final double i = (this.imag * num.real - this.real * num.imag) / denom;

            // Both fields are assigned only after both quotients exist, because the imaginary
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

    public Complex div(final Complex num1, final double num2) {

        this.real = num1.real / num2;
        this.imag = num1.imag / num2;
        return this;
    }

    /**
     * Sets quotient of two complex numbers.
     *
     * @param num1 the first number
     * @param num2 the second number
     * @return this quotient
     */

    public Complex div(final Complex num1, final Complex num2) {

        if (num2.imag == 0.0) {
            // Dividing by a real number; the imaginary part is set first, so when this is num2 the
            // real part still holds the divisor.
            this.imag = num1.imag / num2.real;
            this.real = num1.real / num2.real;
        } else {
            final double denom = num2.real * num2.real + num2.imag * num2.imag;
            // Using locals lets this instance be num1 or num2.
            final double r = (num1.real * num2.real + num1.imag * num2.imag) / denom;
            final double i = (num1.imag * num2.real - num1.real * num2.imag) / denom;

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

    public Complex sqrt() {

        // The root of the magnitude is used with half the angle, so -4 gives about 2i, and the
        // real part is never negative.
        setFromNormArg(Math.sqrt(norm()), arg() / 2.0);
        return this;
    }

    /**
     * Sets this complex number to the square root of another.
     *
     * @param num the number
     * @return this square root
     */

    public Complex sqrt(final Complex num) {

        setFromNormArg(Math.sqrt(num.norm()), num.arg() / 2.0);
        return this;
    }

    /**
     * Replaces this complex number with its exponential.
     *
     * @return this exponential
     */

    public Complex exp() {

        // The real part is read before being overwritten. The imaginary part is assigned last
        // because both lines read it.
        final double magnitude = Math.exp(this.real);
        this.real = magnitude * Math.cos(this.imag);
        this.imag = magnitude * Math.sin(this.imag);

        return this;
    }

    /**
     * Sets this complex number to the exponential of another.
     *
     * @param num the number
     * @return this exponential
     */

    public Complex exp(final Complex num) {

        // Reading num.imag in both lines before its field changes keeps this right when num is
        // this instance.
        final double magnitude = Math.exp(num.real);
        this.real = magnitude * Math.cos(num.imag);
        this.imag = magnitude * Math.sin(num.imag);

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

        // A zero imaginary part prints only the real part, as in "2.5", and a zero real part
        // prints "3.0 i".
        if (this.imag == 0.0) {
            str.append(this.real);
        } else if (this.real == 0.0) {
            str.append(this.imag);
            str.append(" i");
        } else {
            str.append('(');
            str.append(this.real);

            // A negative imaginary part prints as " - " and its magnitude, as in "(1.0 - 3.0 i)".
            if (this.imag >= 0.0) {
                str.append(" + ");
                str.append(this.imag);
            } else {
                str.append(" - ");
                str.append(-this.imag);
            }

            str.append(" i)");
        }

        return str.toString();
    }

    /**
     * Gets a String representation of the complex number, after converting the components to four-byte floats.
     *
     * @return a string representation of the complex number
     */

    public String toFloatString() {

        final StringBuilder str = new StringBuilder(40);

        if (this.imag == 0.0) {
            // The casts round each part to float before printing, giving about 7 significant
            // digits.
            str.append((float) this.real);
        } else if (this.real == 0.0) {
            str.append((float) this.imag);
            str.append(" i");
        } else {
            str.append('(');
            str.append((float) this.real);

            if (this.imag >= 0.0) {
                str.append(" + ");
                str.append((float) this.imag);
            } else {
                str.append(" - ");
                str.append((float) -this.imag);
            }

            str.append(" i)");
        }

        return str.toString();
    }

    /**
     * Gets the hash code for the complex number.
     *
     * @return the complex number's hash code
     */

    @Override
    public int hashCode() {

        // The hash adds the two bit patterns and keeps the low 32 bits of the sum.
        return (int) (Double.doubleToLongBits(this.real) + Double.doubleToLongBits(this.imag));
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

        if (obj instanceof Complex) {
            final Complex comp = (Complex) obj;
            // Parts are compared with ==, so a NaN part never compares equal.
            result = (this.real == comp.real) && (this.imag == comp.imag);
        } else {
            result = false;
        }

        return result;
    }
}
