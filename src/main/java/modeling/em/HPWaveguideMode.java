package modeling.em;

import com.srbenoit.math.graph.MultiFunction;

import java.awt.event.ActionListener;
import java.math.BigDecimal;

import math.linear.BigComplex2MatrixFast;

import type.BigComplex;

/**
 * A class to implement a high-precision mode.  This is in contrast to the "standard" mode
 * implementation, which only provides double-precision results.  Here the mode values are
 * computed with {@code BigDecimal} arithmetic.
 */

public class HPWaveguideMode extends AbstractWaveguideMode
{
  /** The top XML tag for waveguide mode high-precision storage. */
  public final static String TOP_XML_TAG = "high-precision-mode";

  /** BigDecimal value of 2. */
  public final static BigDecimal TWO = BigDecimal.valueOf(2L);

  /** The vacuum wavenumber, 2pi/lambda. */
  private final transient BigDecimal kVacuum;

  /** The effective index. */
  private final transient BigDecimal effectiveIndex;

  /** The real part of the sigma variable for each region. */
  private final transient BigDecimal[] sigmaReal;

  /** The imaginary part of the sigma variable for each region. */
  private final transient BigDecimal[] sigmaImag;

  /** The transmission matrix for each region (the last element is unused). */
  private final transient BigComplex2MatrixFast[] matrices;

  /** The backward amplitude values for each region. */
  private final transient BigComplex[] xi;

  /** The forward amplitude values for each region. */
  private final transient BigComplex[] zeta;

  /** The backward amplitude values for each region, TE mode. */
  private final transient BigComplex[] xiTE;

  /** The forward amplitude values for each region, TE mode. */
  private final transient BigComplex[] zetaTE;

  /** The backward amplitude values for each region, TM mode. */
  private final transient BigComplex[] xiTM;

  /** The forward amplitude values for each region, TM mode. */
  private final transient BigComplex[] zetaTM;

  /** The propagation constant (effective index times vacuum wave number). */
  private final transient BigDecimal beta0;

  /**
   * Constructs an {@code HPWaveguideMode}.
   *
   * @param theModel the growth structure model
   * @param sigmaReals the real parts of the sigma values for each region
   * @param sigmaImags the imaginary parts of the sigma values for each region
   * @param mats the matrices for each region
   * @param effIndex the effective index
   * @param kVac the vacuum wave number
   * @throws IllegalArgumentException if unable to construct the mode
   */

  public HPWaveguideMode(final GrowthStructureModel theModel, final BigDecimal[] sigmaReals,
                         final BigDecimal[] sigmaImags,
                         final BigComplex2MatrixFast[] mats,
                         final BigDecimal effIndex, final BigDecimal kVac)
      throws IllegalArgumentException {

    // The base class receives only the double value of the effective index; the full precision is
    // kept here.
    super(theModel, effIndex.doubleValue());

    this.effectiveIndex = effIndex;
    this.kVacuum = kVac;

    final int numRegions = model.getNumRegions();

    // Arrays are cloned so later changes to the caller's arrays do not reach this mode. The
    // elements themselves are shared.
    this.sigmaReal = sigmaReals.clone();
    this.sigmaImag = sigmaImags.clone();
    this.matrices = mats.clone();

    this.xi = new BigComplex[numRegions];
    this.zeta = new BigComplex[numRegions];

    this.xiTE = new BigComplex[numRegions];
    this.zetaTE = new BigComplex[numRegions];
    this.xiTM = new BigComplex[numRegions];
    this.zetaTM = new BigComplex[numRegions];

    // Start condition: the first region carries only the xi term, with unit amplitude and zeta set
    // to zero. Every later region follows from this through the transfer matrices.
    this.xi[0] = new BigComplex(BigDecimal.ONE, BigDecimal.ZERO);
    this.zeta[0] = new BigComplex();

    // Transfer step for one region: (xi, zeta) of region i+1 = M_i times (xi, zeta) of region i,
    // written out in real and imaginary parts. It runs to numRegions-2, so the last matrix is
    // never read.
    for (int i = 0; i < numRegions - 1; ++i) {
      BigDecimal real1 = matrices[i].m11r.multiply(this.xi[i].real, BigComplex.CTX)
                                         .subtract(matrices[i].m11i.multiply(this.xi[i].imag, BigComplex.CTX), BigComplex.CTX);
      BigDecimal imag1 = matrices[i].m11r.multiply(this.xi[i].imag, BigComplex.CTX)
                                         .add(matrices[i].m11i.multiply(this.xi[i].real, BigComplex.CTX), BigComplex.CTX);
      BigDecimal real2 = matrices[i].m12r.multiply(this.zeta[i].real, BigComplex.CTX)
                                         .subtract(matrices[i].m12i.multiply(this.zeta[i].imag, BigComplex.CTX), BigComplex.CTX);
      BigDecimal imag2 = matrices[i].m12r.multiply(this.zeta[i].imag, BigComplex.CTX)
                                         .add(matrices[i].m12i.multiply(this.zeta[i].real, BigComplex.CTX), BigComplex.CTX);
      this.xi[i + 1] = new BigComplex(real1.add(real2, BigComplex.CTX), imag1.add(imag2, BigComplex.CTX));

      real1 = matrices[i].m21r.multiply(this.xi[i].real, BigComplex.CTX)
                              .subtract(matrices[i].m21i.multiply(this.xi[i].imag, BigComplex.CTX), BigComplex.CTX);
      imag1 = matrices[i].m21r.multiply(this.xi[i].imag, BigComplex.CTX)
                              .add(matrices[i].m21i.multiply(this.xi[i].real, BigComplex.CTX), BigComplex.CTX);
      real2 = matrices[i].m22r.multiply(this.zeta[i].real, BigComplex.CTX)
                              .subtract(matrices[i].m22i.multiply(this.zeta[i].imag, BigComplex.CTX), BigComplex.CTX);
      imag2 = matrices[i].m22r.multiply(this.zeta[i].imag, BigComplex.CTX)
                              .add(matrices[i].m22i.multiply(this.zeta[i].real, BigComplex.CTX), BigComplex.CTX);
      this.zeta[i + 1] = new BigComplex(real1.add(real2, BigComplex.CTX), imag1.add(imag2, BigComplex.CTX));
    }
    // This overwrites the value the transfer loop produced for the last region, so that region
    // keeps only its zeta term. integrateTE and integrateTM rely on this: their last-region term
    // uses only zeta.
    this.xi[numRegions - 1] = new BigComplex();

    for (int i = 0; i < numRegions; ++i) {
      // Each mode gets its own instances, because the div calls below change the values in place.
      // Sharing objects would let TE scaling leak into the TM values or into xi and zeta.
      this.xiTE[i] = new BigComplex(this.xi[i]);
      this.zetaTE[i] = new BigComplex(this.zeta[i]);
      this.xiTM[i] = new BigComplex(this.xi[i]);
      this.zetaTM[i] = new BigComplex(this.zeta[i]);
    }

    // Multiplied with no MathContext, so the product is exact.
    this.beta0 = effIndex.multiply(kVac);

    BigComplex integral = integrateTE(numRegions);
    // A negative real part of the TE integral makes the square root NaN, and the mode is then
    // rejected. Only the real part is used for the scale; any imaginary part is dropped.
    double dblScale = Math.sqrt(integral.real.doubleValue());
    if (Double.isNaN(dblScale)) throw new IllegalArgumentException("Unable to integrate TE mode");
    BigDecimal scale = BigDecimal.valueOf(dblScale);

    // Scale the resulting TE amplitude values
    for (int i = 0; i < numRegions; ++i) {
      xiTE[i].div(scale);
      zetaTE[i].div(scale);
      // The confinement factors are divided by the whole integral, not by its square root. They
      // were filled with the real part of each region's term, and those terms sum to the integral,
      // so afterwards they add up to 1. Example: terms 2 and 6 give an integral of 8 and factors
      // 0.25 and 0.75.
      this.ocfTE[i] /= integral.real.doubleValue();
    }

    integral = integrateTM(numRegions);
    dblScale = Math.sqrt(integral.real.doubleValue());
    if (Double.isNaN(dblScale)) throw new IllegalArgumentException("Unable to integrate TM mode");
    scale = BigDecimal.valueOf(dblScale);

    // Scale the resulting TM amplitude values
    for (int i = 0; i < numRegions; ++i) {
      xiTM[i].div(scale);
      zetaTM[i].div(scale);
      this.ocfTM[i] /= integral.real.doubleValue();
    }
  }

  /**
   * Constructs an {@code HPWaveguideMode}.  No calculation is performed; the caller
   * supplies the already calculated attributes of the mode.
   *
   * @param theModel the growth structure model
   * @param effIndex the effective index
   * @param kVac the vacuum wave number
   * @param sigmaReals the real parts of the sigma values for each region
   * @param sigmaImags the imaginary parts of the sigma values for each region
   * @param theMatrices the matrices for each region
   * @param theXi the complex xi values
   * @param theZeta the complex zeta values
   * @param theXiTE the complex xi values for the TE mode
   * @param theZetaTE the complex zeta values for the TE mode
   * @param theXiTM the complex xi values for the TM mode
   * @param theZetaTM the complex zeta values for the TM mode
   * @param theOcfTE the optical confinement factors for the TE mode
   * @param theOcfTM the optical confinement factors for the TM mode
   */

  public HPWaveguideMode(final GrowthStructureModel theModel, final BigDecimal effIndex, final BigDecimal kVac,
                         final BigDecimal[] sigmaReals, final BigDecimal[] sigmaImags,
                         final BigComplex2MatrixFast[] theMatrices,
                         final BigComplex[] theXi, final BigComplex[] theZeta,
                         final BigComplex[] theXiTE, final BigComplex[] theZetaTE,
                         final BigComplex[] theXiTM, final BigComplex[] theZetaTM,
                         final double[] theOcfTE, final double[] theOcfTM) {

    super(theModel, effIndex.doubleValue());

    this.beta0 = effIndex.multiply(kVac);

    this.effectiveIndex = effIndex;
    this.kVacuum = kVac;

    this.sigmaReal = sigmaReals.clone();
    this.sigmaImag = sigmaImags.clone();
    this.matrices = theMatrices.clone();

    this.xi = theXi.clone();
    this.zeta = theZeta.clone();

    this.xiTE = theXiTE.clone();
    this.zetaTE = theZetaTE.clone();
    this.xiTM = theXiTM.clone();
    this.zetaTM = theZetaTM.clone();

    // Only numRegions entries are copied. Shorter arrays throw IndexOutOfBoundsException; longer
    // ones are cut off.
    System.arraycopy(theOcfTE, 0, this.ocfTE, 0, model.getNumRegions());
    System.arraycopy(theOcfTM, 0, this.ocfTM, 0, model.getNumRegions());
  }

  /**
   * Get a GUI panel that presents details of the mode and their analysis.
   *
   * @param models the model set
   * @param listener the action listener
   * @param includeAnalysis true to include an analysis panel showing useful quantities, false to omit
   * @return always {@code null}; no panel is provided for high-precision modes
   */

  @Override
  public AbstractModelPanel getModelPanel(final ModelSet models, final ActionListener listener,
                                          final boolean includeAnalysis) {
    // No panel exists for this mode type; callers must handle null.
    return null;
  }

  /**
   * Integrate the TE mode.
   *
   * @param numLayers the number of layers in the model
   * @return the integral
   */

  private BigComplex integrateTE(final int numLayers) {

    final BigComplex exp = new BigComplex();
    final BigComplex sum = new BigComplex();
    final BigComplex integral = new BigComplex();
    final BigComplex arg = new BigComplex();
    final BigComplex xx = new BigComplex();
    final BigComplex xz = new BigComplex();
    final BigComplex zx = new BigComplex();
    final BigComplex zz = new BigComplex();
    final BigComplex partial = new BigComplex();
    final BigComplex term = new BigComplex();

    // The first region's term uses its width from bound 0 to bound 1, with the closed form |xi|^2
    // e^(2sigma*delta)/(2sigma).
    BigDecimal delta = BigDecimal.valueOf(this.model.getRegionLowerBound(1) - this.model.getRegionLowerBound(0));
    sum.set(this.sigmaReal[0].multiply(TWO), BigDecimal.ZERO);
    exp.mul(sum, delta).exp();
    xx.conjugate(this.xiTE[0]).mul(this.xiTE[0]);
    integral.mul(xx, exp).div(sum);
    this.ocfTE[0] = integral.real.doubleValue();

    // The last region holds only zeta, and its term is |zeta|^2/(2sigma) with no width.
    sum.set(this.sigmaReal[numLayers - 1].multiply(TWO), BigDecimal.ZERO);
    zz.conjugate(this.zetaTE[numLayers - 1]).mul(this.zetaTE[numLayers - 1]);
    partial.div(zz, sum);
    integral.add(partial);
    this.ocfTE[numLayers - 1] = partial.real.doubleValue();

    for (int i = 1; i < numLayers - 1; ++i) {
      delta = BigDecimal.valueOf(this.model.getRegionLowerBound(i + 1) - this.model.getRegionLowerBound(i));
      xx.conjugate(this.xiTE[i]).mul(this.xiTE[i]);
      // xz and zx are the two cross products of xi and zeta. Both are needed because their
      // exponents have opposite signs.
      xz.conjugate(this.zetaTE[i]).mul(this.xiTE[i]);
      zx.conjugate(this.xiTE[i]).mul(this.zetaTE[i]);
      zz.conjugate(this.zetaTE[i]).mul(this.zetaTE[i]);
      sum.set(this.sigmaReal[i].multiply(TWO), BigDecimal.ZERO);
      // When 2*sigmaReal is zero, the closed form would divide by zero. The limit of
      // (e^(s*delta)-1)/s is delta, so the xx and zz terms reduce to (xx+zz)*delta.
      if (sum.real.doubleValue() == 0.0) partial.add(xx, zz).mul(delta);
      else {
        arg.div(xx, sum);
        // e^(s*delta)-1 over s integrates e^(s*x) from 0 to delta. The negated form does the same
        // for the zeta term.
        exp.mul(sum, delta).exp().sub(BigDecimal.ONE);
        partial.mul(arg, exp);
        arg.div(zz, sum);
        exp.negate(sum).mul(delta).exp().sub(BigDecimal.ONE);
        partial.sub(arg.mul(exp));
      }
      // Cross terms grow with 2i*sigmaImag, not with the real part. Their zero test is separate
      // and takes the same limiting form, (xz+zx)*delta.
      sum.set(BigDecimal.ZERO, this.sigmaImag[i].multiply(TWO));
      if (sum.imag.doubleValue() == 0.0) {
        term.add(xz, zx).mul(delta);
        partial.add(term);
      } else {
        arg.div(xz, sum);
        exp.mul(sum, delta).exp().sub(BigDecimal.ONE);
        partial.add(arg.mul(exp));
        arg.div(zx, sum);
        exp.negate(sum).mul(delta).exp().sub(BigDecimal.ONE);
        partial.sub(arg.mul(exp));
      }
      this.ocfTE[i] = partial.real.doubleValue();
      integral.add(partial);
    }

    return integral;
  }

  /**
   * Integrate the TM mode.
   *
   * @param numLayers the number of layers in the model
   * @return the integral
   */

  private BigComplex integrateTM(final int numLayers) {

    final BigComplex exp = new BigComplex();
    final BigComplex sum = new BigComplex();
    final BigComplex prod = new BigComplex();
    final BigComplex integral = new BigComplex();
    final BigComplex arg = new BigComplex();
    final BigComplex xx = new BigComplex();
    final BigComplex xz = new BigComplex();
    final BigComplex zx = new BigComplex();
    final BigComplex zz = new BigComplex();
    final BigComplex leading = new BigComplex();
    final BigComplex partial = new BigComplex();
    final BigComplex term = new BigComplex();

    BigDecimal delta = BigDecimal.valueOf(this.model.getRegionLowerBound(1) - this.model.getRegionLowerBound(0));
    sum.set(this.sigmaReal[0].multiply(TWO), BigDecimal.ZERO);
    exp.mul(sum, delta).exp();
    xx.conjugate(this.xiTM[0]).mul(this.xiTM[0]);
    prod.set(this.sigmaReal[0].multiply(this.sigmaReal[0], BigComplex.CTX)
                 .add(this.sigmaImag[0].multiply(this.sigmaImag[0], BigComplex.CTX), BigComplex.CTX), BigDecimal.ZERO);
    // TM weight for |xi|^2 and |zeta|^2 terms: beta0^2 + |sigma|^2.
    leading.set(beta0.multiply(beta0), BigDecimal.ZERO).add(prod);
    // div and mul change exp in place, so exp holds xx*e^(2sigma*delta)/(2sigma) before it is
    // scaled by leading.
    exp.div(sum).mul(xx);
    integral.mul(leading, exp);
    this.ocfTM[0] = integral.real.doubleValue();

    zz.conjugate(this.zetaTM[numLayers - 1]).mul(this.zetaTM[numLayers - 1]);
    prod.set(this.sigmaReal[numLayers - 1].multiply(this.sigmaReal[numLayers - 1], BigComplex.CTX)
                 .add(this.sigmaImag[numLayers - 1].multiply(this.sigmaImag[numLayers - 1], BigComplex.CTX), BigComplex.CTX), BigDecimal.ZERO);
    sum.set(this.sigmaReal[numLayers - 1].multiply(TWO), BigDecimal.ZERO);
    leading.set(beta0.multiply(beta0), BigDecimal.ZERO).add(prod);
    // zz.div changes zz in place; zz is not read again until it is recomputed in the loop.
    partial.mul(leading, zz.div(sum));
    integral.add(partial);
    this.ocfTM[numLayers - 1] = partial.real.doubleValue();

    for (int i = 1; i < numLayers - 1; ++i) {
      delta = BigDecimal.valueOf(this.model.getRegionLowerBound(i + 1) - this.model.getRegionLowerBound(i));
      xx.conjugate(this.xiTM[i]).mul(this.xiTM[i]);
      xz.conjugate(this.zetaTM[i]).mul(this.xiTM[i]);
      zx.conjugate(this.xiTM[i]).mul(this.zetaTM[i]);
      zz.conjugate(this.zetaTM[i]).mul(this.zetaTM[i]);
      prod.set(this.sigmaReal[i].multiply(this.sigmaReal[i], BigComplex.CTX)
                   .add(this.sigmaImag[i].multiply(this.sigmaImag[i], BigComplex.CTX), BigComplex.CTX), BigDecimal.ZERO);
      leading.set(beta0.multiply(beta0), BigDecimal.ZERO).add(prod);
      sum.set(this.sigmaReal[i].multiply(TWO), BigDecimal.ZERO);
      // This test compares floats, so a 2*sigmaReal too small for a float already counts as zero
      // and takes the linear branch. The TE integral compares doubles instead.
      if (sum.real.floatValue() == 0.0f) partial.mul(leading, xx.add(zz).mul(delta));
      else {
        arg.div(xx, sum);
        exp.mul(sum, delta).exp().sub(BigDecimal.ONE);
        partial.mul(leading, arg.mul(exp));
        arg.div(zz, sum);
        exp.negate(sum).mul(delta).exp().sub(BigDecimal.ONE);
        term.mul(leading, arg.mul(exp));
        partial.sub(term);
      }
      // Cross terms use beta0^2 - |sigma|^2 instead. leading is reset here because the add or mul
      // calls above leave it changed.
      leading.set(beta0.multiply(beta0), BigDecimal.ZERO).sub(prod);
      sum.set(BigDecimal.ZERO, this.sigmaImag[i].multiply(TWO));
      // Same float-based zero test as above, here for the imaginary cross terms.
      if (sum.imag.floatValue() == 0.0f) partial.add(leading.mul(xz.add(zx).mul(delta)));
      else {
        arg.div(xz, sum);
        exp.mul(sum, delta).exp().sub(BigDecimal.ONE);
        term.mul(leading, arg.mul(exp));
        partial.add(term);
        arg.div(zx, sum);
        exp.negate(sum).mul(delta).exp().sub(BigDecimal.ONE);
        term.mul(leading, arg.mul(exp));
        partial.sub(term);
      }
      integral.add(partial);
      this.ocfTM[i] = partial.real.doubleValue();
    }

    return integral;
  }

  /**
   * Populates a {@code MultiFunction} with the value of the guided modes.
   *
   * @param name the name of the function to which points are added (e.g. "mode_1")
   * @param function the function to which to add the mode functions
   * @param points the real x-axis points where the modes should be sampled; this array
   *   must be 2-dimensional, the first element being the x-axis values directly specified
   *   by the caller and the second element being used to return the sample y-axis values
   * @param useTE true for TE, false for TM
   * @throws IllegalArgumentException if the {@code function} is {@code null} or the
   *   {@code points} array is improperly allocated
   */

  public void populateFunction(final String name, final MultiFunction function, final double[][] points,
                               final boolean useTE) throws IllegalArgumentException {

    if (function == null) throw new IllegalArgumentException("function may not be null");
    // points[1] receives the sample values and must match points[0] in length.
    if ((points == null) || (points.length != 2) || (points[0].length != points[1].length)) {
      throw new IllegalArgumentException("invalid points array");
    }

    final BigComplex mySigma = new BigComplex();
    final BigComplex exp1 = new BigComplex();
    final BigComplex exp2 = new BigComplex();
    final BigComplex b = new BigComplex();
    final BigComplex bPrime = new BigComplex();
    final BigComplex myXi = new BigComplex();
    final BigComplex myZeta = new BigComplex();

    for (int i = 0; i < points[0].length; ++i) {
      final double xCoord = points[0][i];
      double yCoord;

      // Find the "home" region of the coordinate
      int inRegion = 0;
      // A point is assigned to the highest region whose lower bound it reaches. Points below
      // region 1, even below region 0's bound, fall in region 0, where delta can be negative.
      for (int j = 1; j < this.model.getNumRegions(); ++j) {
        if (this.model.getRegionLowerBound(j) <= xCoord) inRegion = j;
      }
      final BigDecimal delta = BigDecimal.valueOf(xCoord - this.model.getRegionLowerBound(inRegion));

      // new BigDecimal(double) keeps the exact binary value of the index.
      final BigDecimal index = new BigDecimal(this.model.getRegion(inRegion).getIndex());
      final BigDecimal square = this.effectiveIndex.multiply(this.effectiveIndex).subtract(index.multiply(index));
      // sigma = k0*sqrt(neff^2 - n^2) is worked out here from the region index. The stored sigma
      // arrays are not used.
      mySigma.set(square, BigDecimal.ZERO).sqrt().mul(this.kVacuum);

      if (useTE) {
        myXi.set(this.xiTE[inRegion]);
        myZeta.set(this.zetaTE[inRegion]);
        exp1.mul(mySigma, delta);
        // The copy is taken before exp1 is changed in place, so exp2 can become e^(-sigma*delta).
        exp2.set(exp1);
        exp1.exp();
        exp2.negate().exp();
        myXi.mul(exp1);
        myZeta.mul(exp2);
        // TE sample value: |xi*e^(sigma*delta) + zeta*e^(-sigma*delta)|^2.
        yCoord = myXi.add(myZeta).normSquared().doubleValue();
      } else {
        myXi.set(this.xiTM[inRegion]);
        myZeta.set(this.zetaTM[inRegion]);
        exp1.mul(mySigma, delta).exp();
        exp2.negate(mySigma).mul(delta).exp();
        myXi.mul(exp1);
        myZeta.mul(exp2);
        b.add(myXi, myZeta);
        bPrime.sub(myXi, myZeta).mul(mySigma);
        // TM sample value: beta0^2*|b|^2 + |b'|^2, where b' = sigma*(xi-term - zeta-term).
        yCoord = b.normSquared().multiply(beta0.multiply(beta0)).add(bPrime.normSquared()).doubleValue();
      }

      points[1][i] = yCoord;
      function.addPoint(name, xCoord, yCoord);
    }
  }

  /**
   * Gets the effective index.
   *
   * @return the effective index
   */

  public BigDecimal getEffectiveIndex() {
    return this.effectiveIndex;
  }

  /**
   * Gets the number of regions in the model.
   *
   * @return the number of regions
   */

  public int getNumRegions() {

    // The region count comes from the sigma arrays, not from the model.
    return this.sigmaReal.length;
  }

  /**
   * Gets the "sigma" value for a specified layer
   *
   * @param index the index of the layer
   * @return the sigma value
   */

  public BigComplex getSigma(final int index) {

    return new BigComplex(this.sigmaReal[index], this.sigmaImag[index]);
  }

  /**
   * Gets the complex backward amplitude for TE mode (xi) for a specified layer.
   *
   * @param index the index of the layer
   * @return the xi value, normalized to 1 W/m
   */

  public BigComplex getXiTE(final int index) {
    return this.xiTE[index];
  }

  /**
   * Gets the complex forward amplitude for TE mode (zeta) for a specified layer.
   *
   * @param index the index of the layer
   * @return the zeta value, normalized to 1 W/m
   */

  public BigComplex getZetaTE(final int index) {
    return this.zetaTE[index];
  }

  /**
   * Gets the complex backward amplitude for TM mode (xi) for a specified layer.
   *
   * @param index the index of the layer
   * @return the xi value, normalized to 1 W/m
   */

  public BigComplex getXiTM(final int index) {
    return this.xiTM[index];
  }

  /**
   * Gets the complex forward amplitude for TM mode (zeta) for a specified layer.
   *
   * @param index the index of the layer
   * @return the zeta value, normalized to 1 W/m
   */

  public BigComplex getZetaTM(final int index) {
    return this.zetaTM[index];
  }

  /**
   * Generates a string representation of the waveguide mode in XML format for inclusion in
   * an XML mode file.
   *
   * @return an XML-format string containing all necessary details to reconstruct the mode
   */

  @Override
  public String toXml() {

    // First, compose the total output (using a StringBuilder so it doesn't keep being recopied)
    final StringBuilder xml = new StringBuilder(200);
    indent(xml, 2);
    openTag(xml, TOP_XML_TAG);
    // k0 and eff-index are written with BigDecimal.toString so the full precision appears in the
    // XML.
    appendAttribute(xml, "k0", this.kVacuum.toString(), 0);
    appendAttribute(xml, "eff-index", this.effectiveIndex.toString(), 0);
    closeTag(xml, false);

    final int count = this.sigmaReal.length;

    for (int i = 0; i < count; ++i) {
      indent(xml, 4);
      openTag(xml, "layer");
      // Layer index is written explicitly so each layer can be matched to its region when read
      // back.
      appendAttribute(xml, "index", Integer.toString(i), 0);
      appendAttribute(xml, "sigma-real", this.sigmaReal[i].toString(), 6);
      appendAttribute(xml, "sigma-imag", this.sigmaImag[i].toString(), 0);

      // The last region has no matrix, so no matrix attributes are written for it.
      if (i < count - 1) {
        appendAttribute(xml, "m11-real", this.matrices[i].m11r.toString(), 6);
        appendAttribute(xml, "m11-imag", this.matrices[i].m11i.toString(), 0);
        appendAttribute(xml, "m12-real", this.matrices[i].m12r.toString(), 0);
        appendAttribute(xml, "m12-imag", this.matrices[i].m12i.toString(), 0);
        appendAttribute(xml, "m21-real", this.matrices[i].m21r.toString(), 6);
        appendAttribute(xml, "m21-imag", this.matrices[i].m21i.toString(), 0);
        appendAttribute(xml, "m22-real", this.matrices[i].m22r.toString(), 0);
        appendAttribute(xml, "m22-imag", this.matrices[i].m22i.toString(), 0);
      }

      appendAttribute(xml, "xi-real", this.xi[i].real.toString(), 6);
      appendAttribute(xml, "xi-imag", this.xi[i].imag.toString(), 0);
      appendAttribute(xml, "zeta-real", this.zeta[i].real.toString(), 6);
      appendAttribute(xml, "zeta-imag", this.zeta[i].imag.toString(), 0);

      appendAttribute(xml, "xi-te-real", this.xiTE[i].real.toString(), 6);
      appendAttribute(xml, "xi-te-imag", this.xiTE[i].imag.toString(), 0);
      appendAttribute(xml, "zeta-te-real", this.zetaTE[i].real.toString(), 6);
      appendAttribute(xml, "zeta-te-imag", this.zetaTE[i].imag.toString(), 0);

      appendAttribute(xml, "xi-tm-real", this.xiTM[i].real.toString(), 6);
      appendAttribute(xml, "xi-tm-imag", this.xiTM[i].imag.toString(), 0);
      appendAttribute(xml, "zeta-tm-real", this.zetaTM[i].real.toString(), 6);
      appendAttribute(xml, "zeta-tm-imag", this.zetaTM[i].imag.toString(), 0);

      appendAttribute(xml, "ocf-te", Double.toString(this.ocfTE[i]), 6);
      appendAttribute(xml, "ocf-tm", Double.toString(this.ocfTM[i]), 0);

      closeTag(xml, true);
    }

    indent(xml, 2);
    endTag(xml, TOP_XML_TAG);

    return xml.toString();
  }
}
