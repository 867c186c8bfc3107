/*
 * Holds a 2x2 complex matrix in eight double fields, a real and an imaginary part per entry, and
 * multiplies it in place by another matrix on either side with plain IEEE 754 arithmetic. toString
 * builds a two-row text form through doubleString, which trims a trailing .0 and hides zero
 * imaginary parts, while determinant and the copy methods read fields without rounding.
 */
package math.linear;

public final class Complex2MatrixFast implements Cloneable {
  public transient double m11r;
  public transient double m11i;
  public transient double m12r;
  public transient double m12i;
  public transient double m21r;
  public transient double m21i;
  public transient double m22r;
  public transient double m22i;

  /**
   * Starts as the identity matrix.
   */
  public Complex2MatrixFast() {
    m11r = 1.0;
    m11i = 0.0;
    m12r = 0.0;
    m12i = 0.0;
    m21r = 0.0;
    m21i = 0.0;
    m22r = 1.0;
    m22i = 0.0;
  }

  public Complex2MatrixFast(double elem11r, double elem11i, double elem12r, double elem12i,
          double elem21r, double elem21i, double elem22r, double elem22i) {
    m11r = elem11r;
    m11i = elem11i;
    m12r = elem12r;
    m12i = elem12i;
    m21r = elem21r;
    m21i = elem21i;
    m22r = elem22r;
    m22i = elem22i;
  }

  /**
   * The class is final and Cloneable, so clone() copies all eight doubles; the catch branch with
   * the private copy constructor is only a fallback.
   */
  public Complex2MatrixFast dup() {
    Complex2MatrixFast copy;
    try {
      copy = (Complex2MatrixFast) clone();
    } catch (CloneNotSupportedException ex) {
      copy = new Complex2MatrixFast(this);
    }
    return copy;
  }

  private Complex2MatrixFast(Complex2MatrixFast src) {
    m11r = src.m11r;
    m11i = src.m11i;
    m12r = src.m12r;
    m12i = src.m12i;
    m21r = src.m21r;
    m21i = src.m21i;
    m22r = src.m22r;
    m22i = src.m22i;
  }

  public void set(double elem11r, double elem11i, double elem12r, double elem12i,
          double elem21r, double elem21i, double elem22r, double elem22i) {
    m11r = elem11r;
    m11i = elem11i;
    m12r = elem12r;
    m12i = elem12i;
    m21r = elem21r;
    m21i = elem21i;
    m22r = elem22r;
    m22i = elem22i;
  }

  public void set(Complex2MatrixFast src) {
    m11r = src.m11r;
    m11i = src.m11i;
    m12r = src.m12r;
    m12i = src.m12i;
    m21r = src.m21r;
    m21i = src.m21i;
    m22r = src.m22r;
    m22i = src.m22i;
  }

  /**
   * Replaces this with matrix times this, each complex product (a+bi)(c+di) adding ac-bd to the
   * real part and ad+bc to the imaginary part.
   */
  public void leftMultiply(Complex2MatrixFast matrix) {
    double elem11r = matrix.m11r * m11r - matrix.m11i * m11i + matrix.m12r * m21r - matrix.m12i * m21i;
    double elem11i = matrix.m11r * m11i + matrix.m11i * m11r + matrix.m12r * m21i + matrix.m12i * m21r;
    double elem12r = matrix.m11r * m12r - matrix.m11i * m12i + matrix.m12r * m22r - matrix.m12i * m22i;
    double elem12i = matrix.m11r * m12i + matrix.m11i * m12r + matrix.m12r * m22i + matrix.m12i * m22r;
    double elem21r = matrix.m21r * m11r - matrix.m21i * m11i + matrix.m22r * m21r - matrix.m22i * m21i;
    double elem21i = matrix.m21r * m11i + matrix.m21i * m11r + matrix.m22r * m21i + matrix.m22i * m21r;
    double elem22r = matrix.m21r * m12r - matrix.m21i * m12i + matrix.m22r * m22r - matrix.m22i * m22i;
    double elem22i = matrix.m21r * m12i + matrix.m21i * m12r + matrix.m22r * m22i + matrix.m22i * m22r;

    // All eight results are held in locals first because the formulas read the old entries, which
    // also keeps the result right when matrix is this.
    m11r = elem11r;
    m11i = elem11i;
    m12r = elem12r;
    m12i = elem12i;
    m21r = elem21r;
    m21i = elem21i;
    m22r = elem22r;
    m22i = elem22i;
  }

  /**
   * Replaces this with this times matrix; with both equal to [[1, i], [0, 1]], e12i = 1*1 + 0*0 +
   * 0*0 + 1*1 = 2 and e12r = 0, so the new m12 is 2i.
   */
  public void rightMultiply(Complex2MatrixFast matrix) {
    double e11r = m11r * matrix.m11r - m11i * matrix.m11i + m12r * matrix.m21r - m12i * matrix.m21i;
    double e11i = m11r * matrix.m11i + m11i * matrix.m11r + m12r * matrix.m21i + m12i * matrix.m21r;
    double e12r = m11r * matrix.m12r - m11i * matrix.m12i + m12r * matrix.m22r - m12i * matrix.m22i;
    double e12i = m11r * matrix.m12i + m11i * matrix.m12r + m12r * matrix.m22i + m12i * matrix.m22r;
    double e21r = m21r * matrix.m11r - m21i * matrix.m11i + m22r * matrix.m21r - m22i * matrix.m21i;
    double e21i = m21r * matrix.m11i + m21i * matrix.m11r + m22r * matrix.m21i + m22i * matrix.m21r;
    double e22r = m21r * matrix.m12r - m21i * matrix.m12i + m22r * matrix.m22r - m22i * matrix.m22i;
    double e22i = m21r * matrix.m12i + m21i * matrix.m12r + m22r * matrix.m22i + m22i * matrix.m22r;

    m11r = e11r;
    m11i = e11i;
    m12r = e12r;
    m12i = e12i;
    m21r = e21r;
    m21i = e21i;
    m22r = e22r;
    m22i = e22i;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder(500);
    str.append("\r\n[");
    str.append(doubleString(m11r));
    // Imaginary parts equal to 0.0 or -0.0 are left out; a positive one gets an explicit plus and
    // a negative one carries its own minus, so 1-2i prints as 1-2i and 3+0i prints as 3.
    if (m11i != 0.0) {
      if (m11i > 0.0) {
        str.append("+");
      }
      str.append(doubleString(m11i));
      str.append("i");
    }
    str.append("    ");
    str.append(doubleString(m12r));
    if (m12i != 0.0) {
      if (m12i > 0.0) {
        str.append("+");
      }
      str.append(doubleString(m12i));
      str.append("i");
    }
    str.append("]\r\n[");
    str.append(doubleString(m21r));
    if (m21i != 0.0) {
      if (m21i >= 0.0) {
        str.append("+");
      }
      str.append(doubleString(m21i));
      str.append("i");
    }
    str.append("    ");
    str.append(doubleString(m22r));
    if (m22i != 0.0) {
      if (m22i >= 0.0) {
        str.append("+");
      }
      str.append(doubleString(m22i));
      str.append("i");
    }
    str.append("]");
    return str.toString();
  }

  /**
   * Gives a short display text: 2.0 becomes 2, both zeros become 0, and 1.5, NaN or 1.0E10 stay as
   * Double.toString gives them, since only a trailing .0 is cut.
   */
  private static String doubleString(double val) {
    String str = Double.toString(val);
    if ("0.0".equals(str) || "-0.0".equals(str)) {
      str = "0";
    } else if (str.endsWith(".0")) {
      str = str.substring(0, str.length() - 2);
    }
    return str;
  }

  /**
   * Returns only the real part of m11*m22 - m12*m21; for m11 = 2, m22 = i and the rest zero, real1
   * = 2*0 - 0*1 = 0, so it returns 0 while the complex determinant is 2i.
   */
  public double determinant() {
    double real1 = m11r * m22r - m11i * m22i;
    double real2 = m12r * m21r - m12i * m21i;
    return real1 - real2;
  }
}
