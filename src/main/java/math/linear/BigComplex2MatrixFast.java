/*
 * Holds a 2x2 complex matrix as eight BigDecimal fields, a real and an imaginary part for each
 * entry, and updates it in place. leftMultiply and rightMultiply overwrite the receiver with its
 * product with another matrix, so repeated calls on one instance build up a chain, and the choice
 * of method sets the order of the factors. Every arithmetic step rounds through the shared CTX
 * context, while dup, set and the constructors only copy field values.
 */
package math.linear;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigComplex2MatrixFast {
  /**
   * Each multiply, add and subtract below rounds to 30 significant digits with HALF_UP, the
   * rounding this MathContext constructor picks, so long chains stay bounded in size but are
   * inexact past that digit.
   */
  private static final MathContext CTX = new MathContext(30);
  /**
   * Entry IJ is the complex number mIJr + i*mIJi; a null field makes a multiply or determinant
   * throw NullPointerException.
   */
  public transient BigDecimal m11r;
  public transient BigDecimal m11i;
  public transient BigDecimal m12r;
  public transient BigDecimal m12i;
  public transient BigDecimal m21r;
  public transient BigDecimal m21i;
  public transient BigDecimal m22r;
  public transient BigDecimal m22i;

  /**
   * Starts as the identity matrix, with ones on the diagonal and every imaginary part zero.
   */
  public BigComplex2MatrixFast() {
    m11r = BigDecimal.ONE;
    m11i = BigDecimal.ZERO;
    m12r = BigDecimal.ZERO;
    m12i = BigDecimal.ZERO;
    m21r = BigDecimal.ZERO;
    m21i = BigDecimal.ZERO;
    m22r = BigDecimal.ONE;
    m22i = BigDecimal.ZERO;
  }

  /**
   * Stores the given references as they are, with no checks.
   */
  public BigComplex2MatrixFast(BigDecimal elem11r, BigDecimal elem11i, BigDecimal elem12r, BigDecimal elem12i, BigDecimal elem21r, BigDecimal elem21i, BigDecimal elem22r, BigDecimal elem22i) {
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
   * Because BigDecimal is immutable, the copy may share value objects with this one, yet later
   * in-place updates of either matrix never show in the other.
   */
  public BigComplex2MatrixFast dup() {
    BigComplex2MatrixFast copy;
    try {
      copy = (BigComplex2MatrixFast) clone();
    } catch (CloneNotSupportedException ex) {
      // not Cloneable, so the copy constructor is used
      copy = new BigComplex2MatrixFast(this);
    }
    return copy;
  }

  public BigComplex2MatrixFast(BigComplex2MatrixFast src) {
    m11r = src.m11r;
    m11i = src.m11i;
    m12r = src.m12r;
    m12i = src.m12i;
    m21r = src.m21r;
    m21i = src.m21i;
    m22r = src.m22r;
    m22i = src.m22i;
  }

  public void set(BigDecimal elem11r, BigDecimal elem11i, BigDecimal elem12r, BigDecimal elem12i, BigDecimal elem21r, BigDecimal elem21i, BigDecimal elem22r, BigDecimal elem22i) {
    m11r = elem11r;
    m11i = elem11i;
    m12r = elem12r;
    m12i = elem12i;
    m21r = elem21r;
    m21i = elem21i;
    m22r = elem22r;
    m22i = elem22i;
  }

  public void set(BigComplex2MatrixFast src) {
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
   * Replaces this with mat times this. Each complex product (a+bi)(c+di) adds ac-bd to the real
   * part and ad+bc to the imaginary part; e.g. mat.m11 = i and this.m11 = i with the other entries
   * zero give e11r = 0*0 - 1*1 = -1.
   */
  public void leftMultiply(BigComplex2MatrixFast mat) {
    BigDecimal e11r = mat.m11r.multiply(m11r, CTX).subtract(mat.m11i.multiply(m11i, CTX), CTX).add(mat.m12r.multiply(m21r, CTX).subtract(mat.m12i.multiply(m21i, CTX), CTX), CTX);
    BigDecimal e11i = 
            mat.m11r.multiply(m11i, CTX).add(mat.m11i.multiply(m11r, CTX), CTX).add(
                    mat.m12r.multiply(m21i, CTX).add(mat.m12i.multiply(m21r, CTX), CTX), CTX);
    BigDecimal e12r = 
            mat.m11r.multiply(m12r, CTX).subtract(mat.m11i.multiply(m12i, CTX), CTX).add(
                    mat.m12r.multiply(m22r, CTX).subtract(mat.m12i.multiply(m22i, CTX), CTX), CTX);
    BigDecimal e12i = 
            mat.m11r.multiply(m12i, CTX).add(mat.m11i.multiply(m12r, CTX), CTX).add(
                    mat.m12r.multiply(m22i, CTX).add(mat.m12i.multiply(m22r, CTX), CTX), CTX);
    BigDecimal e21r = 
            mat.m21r.multiply(m11r, CTX).subtract(mat.m21i.multiply(m11i, CTX), CTX).add(
                    mat.m22r.multiply(m21r, CTX).subtract(mat.m22i.multiply(m21i, CTX), CTX), CTX);
    BigDecimal e21i = 
            mat.m21r.multiply(m11i, CTX).add(mat.m21i.multiply(m11r, CTX), CTX).add(
                    mat.m22r.multiply(m21i, CTX).add(mat.m22i.multiply(m21r, CTX), CTX), CTX);
    BigDecimal e22r = 
            mat.m21r.multiply(m12r, CTX).subtract(mat.m21i.multiply(m12i, CTX), CTX).add(
                    mat.m22r.multiply(m22r, CTX).subtract(mat.m22i.multiply(m22i, CTX), CTX), CTX);
    BigDecimal e22i = 
            mat.m21r.multiply(m12i, CTX).add(mat.m21i.multiply(m12r, CTX), CTX).add(
                    mat.m22r.multiply(m22i, CTX).add(mat.m22i.multiply(m22r, CTX), CTX), CTX);
    // Fields are written only after all eight results exist, since every formula above reads the
    // old entries; this also keeps the result right when mat is this itself.
    m11r = e11r;
    m11i = e11i;
    m12r = e12r;
    m12i = e12i;
    m21r = e21r;
    m21i = e21i;
    m22r = e22r;
    m22i = e22i;
  }

  /**
   * Replaces this with this times mat, using the same complex products as leftMultiply with the
   * factor order swapped.
   */
  public void rightMultiply(BigComplex2MatrixFast mat) {
    BigDecimal e11r = m11r.multiply(mat.m11r, CTX).subtract(m11i.multiply(mat.m11i, CTX), CTX).add(
            m12r.multiply(mat.m21r, CTX).subtract(m12i.multiply(mat.m21i, CTX), CTX), CTX);
    BigDecimal e11i = 
            m11r.multiply(mat.m11i, CTX).add(m11i.multiply(mat.m11r, CTX), CTX).add(
                    m12r.multiply(mat.m21i, CTX).add(m12i.multiply(mat.m21r, CTX), CTX), CTX);
    BigDecimal e12r = 
            m11r.multiply(mat.m12r, CTX).subtract(m11i.multiply(mat.m12i, CTX), CTX).add(
                    m12r.multiply(mat.m22r, CTX).subtract(m12i.multiply(mat.m22i, CTX), CTX), CTX);
    BigDecimal e12i = 
            m11r.multiply(mat.m12i, CTX).add(m11i.multiply(mat.m12r, CTX), CTX).add(
                    m12r.multiply(mat.m22i, CTX).add(m12i.multiply(mat.m22r, CTX), CTX), CTX);
    BigDecimal e21r = 
            m21r.multiply(mat.m11r, CTX).subtract(m21i.multiply(mat.m11i, CTX), CTX).add(
                    m22r.multiply(mat.m21r, CTX).subtract(m22i.multiply(mat.m21i, CTX), CTX), CTX);
    BigDecimal e21i = 
            m21r.multiply(mat.m11i, CTX).add(m21i.multiply(mat.m11r, CTX), CTX).add(
                    m22r.multiply(mat.m21i, CTX).add(m22i.multiply(mat.m21r, CTX), CTX), CTX);
    BigDecimal e22r = 
            m21r.multiply(mat.m12r, CTX).subtract(m21i.multiply(mat.m12i, CTX), CTX).add(
                    m22r.multiply(mat.m22r, CTX).subtract(m22i.multiply(mat.m22i, CTX), CTX), CTX);
    BigDecimal e22i = 
            m21r.multiply(mat.m12i, CTX).add(m21i.multiply(mat.m12r, CTX), CTX).add(
                    m22r.multiply(mat.m22i, CTX).add(m22i.multiply(mat.m22r, CTX), CTX), CTX);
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
    // Each entry prints as real part, then +i, then imaginary part, so a negative imaginary part
    // shows as 1+i-2; the two rows are separated by CRLF.
    StringBuilder str = new StringBuilder(500);
    str.append("\r\n[");
    str.append(m11r);
    str.append("+i").append(m11i);
    str.append("    ");
    str.append(m12r);
    str.append("+i").append(m12i);
    str.append("]\r\n[");
    str.append(m21r);
    str.append("+i").append(m21i);
    str.append("    ");
    str.append(m22r);
    str.append("+i").append(m22i);
    str.append("]");
    return str.toString();
  }

  /**
   * Returns only the real part of m11*m22 - m12*m21. For m11 = m22 = 1+i and the rest zero, real1
   * = 1*1 - 1*1 = 0, so it returns 0 although the complex determinant is 2i.
   */
  public BigDecimal determinant() {
    BigDecimal real1 = m11r.multiply(m22r, CTX).subtract(m11i.multiply(m22i, CTX), CTX);
    BigDecimal real2 = m12r.multiply(m21r, CTX).subtract(m12i.multiply(m21i, CTX), CTX);
    return real1.subtract(real2, CTX);
  }
}
