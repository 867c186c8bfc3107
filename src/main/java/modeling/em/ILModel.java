package modeling.em;

import com.srbenoit.geom.Point3;
import com.srbenoit.geom.Transform3;

import java.awt.event.ActionListener;

/**
 * This class represents an interference lithography patterning system, a model
 * that includes a lens with diffraction grating, a substrate, and information
 * on the exposure conditions.
 */

public final class ILModel extends AbstractModel {

  /**
   * XML tag name for this model type.
   */

  public final static String TOP_XML_TAG = "il-model";

  /**
   * The lens used to expose the substrate.
   */

  private final transient LensModel lens;

  /**
   * The incident wavelength (in microns).
   */

  private final transient double wavelengthU;

  /**
   * The incident angle (in degrees).
   */

  private final transient double psiDeg;

  /**
   * The distance from the bottom of the lens to the level of the vertical
   * center of the sample.
   */

  private final transient double zCenterMM;

  /**
   * The angle (in degrees) from the plane of the sample to the orientation
   * of the guiding shapes (which is the plane in which the half angle Psi is
   * measured for the incoming rays).
   */

  private final transient double thetaDeg;

  /**
   * The back focal length (distance from the rear focal point to the plane at
   * the back of the lens) in mm.
   */

  private final transient double backFocalLengthMM;

  /**
   * The U coordinate offset of focii from the center.
   */

  private final transient double fociOffsetMM;

  /**
   * The limit angle of the lens; rays from the lens outside this angle will be
   * lost.
   */

  private final transient double limitAngleDeg;

  /**
   * The area to be analyzed.
   */

  private final transient OrientedRectangle testRegion;

  /**
   * The computed and cached grating period (in microns) at the center of the
   * test region.
   */

  private final transient double centerPeriodU;

  /**
   * The computed and cached lateral grating chirp over the length of the test
   * region, in microns. Positive indicates period decreasing toward the bottom,
   * negative indicates period increasing toward the bottom.
   */

  private final transient double lateralChirpU;

  /**
   * The computed and cached longitudinal grating chirp over the length of the
   * test region, in microns. Positive indicates period decreasing toward the
   * right, negative indicates period increasing toward the right.
   */

  private final transient double longitudinalChirpU;

  /**
   * The transform from sample space to pattern space.
   */

  private transient Transform3 xform;

  /** A point to use for work (in sample space). */
  private transient Point3 sampleSpace;

  /** A point to use for work (in pattern space). */
  private transient Point3 patternSpace;

  /**
   * Constructs a new {@code ILModel}.
   *
   * @param modelName the lens model name
   * @param theLens the lens to use for the exposure
   * @param theWlenU the wavelength of incident light
   * @param thePsiDeg the angle between incident rays and grating surface
   * @param theZCenterMM the Z coordinate of the sample center
   * @param theThetaDeg the angle from sample plane to the plane containing the
   *          incident direction
   * @param theTestRegion the test region to be analyzed
   */

  public ILModel(final String modelName, final LensModel theLens,
                 final double theWlenU, final double thePsiDeg,
                 final double theZCenterMM, final double theThetaDeg,
                 final OrientedRectangle theTestRegion) {

    // The constructor derives every cached value (focal geometry, limit angle, transform, periods,
    // chirps) from its arguments, so the model is fixed once built and a change needs a new
    // instance.
    super(modelName);

    checkNotNull(theLens, "lens");
    checkNotNull(theTestRegion, "test region");

    // The wavelength must be strictly positive; later steps divide by it in pathLengthDiff and
    // scale the finite-difference step by it in gratingPeriodU.
    checkInRange(theWlenU, "incident wavelength", Double.MIN_VALUE,
      Double.MAX_VALUE);
    // Psi is limited to 0 through 90 degrees, inclusive. A value of exactly 0 takes the
    // flat-sample branch below.
    checkInRange(thePsiDeg, "incident angle (psi)", 0.0, 90.0);
    checkInRange(theZCenterMM, "sample center Z coordinate",
      -Double.MAX_VALUE, Double.MAX_VALUE);
    checkInRange(theThetaDeg, "tilt angle (theta)", -90.0, 90.0);

    this.lens = theLens;
    this.wavelengthU = theWlenU;
    this.psiDeg = thePsiDeg;
    this.zCenterMM = theZCenterMM;
    this.thetaDeg = theThetaDeg;
    this.testRegion = theTestRegion;

    // Compute back focal length and lens focii offset from center.

    final double foc;
    final double focOffset;

    // The exact comparison with 0.0 picks the closed form. Any nonzero psi, however small, goes
    // through the tilted-sample formulas instead.
    if (psiDeg == 0.0) {
      // Flat sample; front and back foci are along same vertical
      final double foc2 = theLens.getFrontRadiusMM()
                          / (theLens.getRefrIndex() - 1.0)
                          + theLens.getThicknessMM()
                            * (1.0 - 1.0 / theLens.getRefrIndex());
      foc = foc2 - theLens.getThicknessMM() ;
      focOffset = 0.0;
    } else {
      // Sample is tilted by psi; front and back focus are offset
      // horizontally from one another.
      final double radians = Math.toRadians(psiDeg);
      final double sinPsi = Math.sin(radians);
      final double tanPsi = Math.tan(radians);
      // Beta is the refraction angle inside the lens. Its sine is sinPsi / n, which is at most 1
      // for n >= 1, so it is always defined.
      final double beta = Math.asin(sinPsi / theLens.getRefrIndex());
      // Gamma uses sinPsi * n. Math.asin returns NaN when that product exceeds 1; for n = 1.5 this
      // happens above about 41.8 degrees, and the NaN then carries into foc, focOffset and every
      // derived period.
      final double gamma = Math.asin(sinPsi * theLens.getRefrIndex());
      final double tanBeta = Math.tan(beta);
      final double tanGamma = Math.tan(gamma);
      final double numer = theLens.getThicknessMM() * tanBeta
                           + (theLens.getFrontRadiusMM()
                              - theLens.getThicknessMM())
                             * tanPsi;
      // When tanGamma equals tanPsi the denominator is zero and foc becomes infinite or NaN.
      final double denom = tanGamma - tanPsi;
      foc = numer / denom;
      focOffset = theLens.getThicknessMM() * tanBeta + foc * tanPsi;
    }

    this.backFocalLengthMM = foc;
    this.fociOffsetMM = focOffset;

    // Computing limit angle is hard unless rays are parallel (in which
    // case the answer is 90) or the lens is spherical (in which case the
    // back of the lens is centered at the rear focii and it is easy).

    if (lens.getType().isSpherical()) {
      // In the flat case focOffset is 0, so foc / 0 is infinite and atan gives 90 degrees for a
      // positive foc, the same as the non-spherical default.
      this.limitAngleDeg = Math.toDegrees(Math.atan(foc / focOffset));
    } else {
      this.limitAngleDeg = 90.0; // don't bother now.
    }

    // Set up the transform - we rotate by theta degrees around the u
    // axis, then rotate by phi degrees around the z axis, then rotate by
    // alpha degrees around the axis (-sin(phi) sin(theta),
    // cos(phi) sin(theta), cos(theta)). Phi and alpha are zero here.

    this.sampleSpace = new Point3();
    // The work points must exist before gratingPeriodU is called below, because transform writes
    // into them.
    this.patternSpace = new Point3();

    final double cosTheta = Math.cos(Math.toRadians(theThetaDeg));
    final double sinTheta = Math.sin(Math.toRadians(theThetaDeg));
    // Phi and alpha are both zero, so the phi and alpha rotations reduce to identity matrices.
    // They are kept so that either angle could be made nonzero without changing the composition
    // order.
    final double cosPhi = Math.cos(Math.toRadians(0.0));
    final double sinPhi = Math.sin(Math.toRadians(0.0));
    final double cosAlpha = Math.cos(Math.toRadians(0.0));
    final double sinAlpha = Math.sin(Math.toRadians(0.0));

    // This is a rotation by theta about the U (x) axis; it touches only rows and columns 1 and 2.
    final Transform3 tiltRotation = new Transform3();
    tiltRotation.set(1, 1, cosTheta);
    tiltRotation.set(2, 2, cosTheta);
    tiltRotation.set(1, 2, sinTheta);
    tiltRotation.set(2, 1, -sinTheta);
    final Transform3 phiRotation = new Transform3();
    phiRotation.set(0, 0, cosPhi);
    phiRotation.set(1, 1, cosPhi);
    phiRotation.set(0, 1, -sinPhi);
    phiRotation.set(1, 0, sinPhi);
    final Transform3 alphaRotation = new Transform3();
    final double axisX = -sinPhi * sinTheta;
    final double axisY = cosPhi * sinTheta;
    final double axisZ = cosTheta;
    alphaRotation.set(0, 0, axisX * axisX * (1.0 - cosAlpha) + cosAlpha);
    alphaRotation.set(0, 1, axisX * axisY * (1.0 - cosAlpha) - axisZ * sinAlpha);
    alphaRotation.set(0, 2, axisX * axisZ * (1.0 - cosAlpha) + axisY * sinAlpha);
    alphaRotation.set(1, 0, axisX * axisY * (1.0 - cosAlpha) + axisZ * sinAlpha);
    alphaRotation.set(1, 1, axisY * axisY * (1.0 - cosAlpha) + cosAlpha);
    alphaRotation.set(1, 2, axisY * axisZ * (1.0 - cosAlpha) - axisX * sinAlpha);
    alphaRotation.set(2, 0, axisX * axisZ * (1.0 - cosAlpha) - axisY * sinAlpha);
    alphaRotation.set(2, 1, axisY * axisZ * (1.0 - cosAlpha) + axisX * sinAlpha);
    alphaRotation.set(2, 2, axisZ * axisZ * (1.0 - cosAlpha) + cosAlpha);

    // The product is alpha * phi * tilt, so a point is tilted first, then rotated by phi, then by
    // alpha.
    this.xform = new Transform3();
    this.xform.set(alphaRotation);
    this.xform.mul(phiRotation);
    this.xform.mul(tiltRotation);
    // The Z offset is set after the multiplications so that the rotation products cannot alter it.
    // Sample points sit at z = 0, so the sample centre lands at theZCenterMM.
    this.xform.set(2, 3, theZCenterMM);

    // Cache period at center, at top and bottom edges, and at left and right
    // edges

    double uPos = testRegion.getCenterXMM();
    double vPos = testRegion.getCenterYMM();
    // This must come after xform is built, because gratingPeriodU transforms the point through it.
    this.centerPeriodU = gratingPeriodU(uPos, vPos); // at center

    final double sin = Math.sin(Math.toRadians(testRegion.getAngleDeg()));
    final double cos = Math.cos(Math.toRadians(testRegion.getAngleDeg()));

    // The top and bottom edges lie half the region length from the centre along (-sin, cos). For
    // example, with angle 0 and length 10 they are at V = centreV + 5 and centreV - 5.
    uPos = testRegion.getCenterXMM() - testRegion.getLengthMM() / 2.0 * sin;
    vPos = testRegion.getCenterYMM() + testRegion.getLengthMM() / 2.0 * cos;
    final double per1 = gratingPeriodU(uPos, vPos); // top edge

    uPos = testRegion.getCenterXMM() + testRegion.getLengthMM() / 2.0 * sin;
    vPos = testRegion.getCenterYMM() - testRegion.getLengthMM() / 2.0 * cos;
    final double per2 = gratingPeriodU(uPos, vPos); // bottom edge

    // Lateral chirp is top minus bottom, so it is positive when the period is larger at the top,
    // which is the documented "period decreasing toward the bottom".
    this.lateralChirpU = per1 - per2;

    // The left and right edges lie half the region width from the centre along (cos, sin), which
    // is perpendicular to the length direction.
    uPos = testRegion.getCenterXMM() + testRegion.getWidthMM() / 2.0 * cos;
    vPos = testRegion.getCenterYMM() + testRegion.getWidthMM() / 2.0 * sin;
    double per3 = gratingPeriodU(uPos, vPos); // left edge

    uPos = testRegion.getCenterXMM() - testRegion.getWidthMM() / 2.0 * cos;
    vPos = testRegion.getCenterYMM() - testRegion.getWidthMM() / 2.0 * sin;
    double per4 = gratingPeriodU(uPos, vPos); // right edge

    // The edge that differs more from the centre period is kept, signed so that positive means
    // the period decreases toward the right whichever edge it is. On a tie the left-edge value
    // (per3) is used.
    if (Math.abs(per4 - this.centerPeriodU) > Math.abs(per3 - this.centerPeriodU)) {
      this.longitudinalChirpU = this.centerPeriodU - per4;
    } else {
      this.longitudinalChirpU = per3 - this.centerPeriodU;
    }
  }

  /**
   * Extracts the panel from which this model was edited. This method should
   * only be called on the Swing Event Dispatch Thread.
   *
   * @param models the set of all models
   * @param theListener the listener for user actions in the panel
   * @param includeAnalysis true to include an analysis button
   * @return the panel
   */

  @Override
  public AbstractModelPanel getModelPanel(final ModelSet models,
                                          final ActionListener theListener,
                                          final boolean includeAnalysis) {

    final ILModelPanel panel = new ILModelPanel(models, theListener,
      includeAnalysis, "Apply");
    panel.setModel(this);

    return panel;
  }

  /**
   * Accesses the lens.
   *
   * @return the lens
   */

  public LensModel getLens() {

    return this.lens;
  }

  /**
   * Accesses the incident wavelength.
   *
   * @return the wavelength
   */

  public double getWavelengthU() {

    return this.wavelengthU;
  }

  /**
   * Accesses the incident angle.
   *
   * @return the angle, in degrees
   */

  public double getPsiDeg() {

    return this.psiDeg;
  }

  /**
   * Accesses the Z coordinate of the sample center.
   *
   * @return the Z coordinate, in mm
   */

  public double getZCenterMM() {

    return this.zCenterMM;
  }

  /**
   * Accesses the tilt angle.
   *
   * @return the angle, in degrees
   */

  public double getThetaDeg() {

    return this.thetaDeg;
  }

  /**
   * Accesses the test region.
   *
   * @return the region
   */

  public OrientedRectangle getTestRegion() {

    return this.testRegion;
  }

  /**
   * Accesses the grating period at the center of the test region.
   *
   * @return the period
   */

  public double getCenterPeriodU() {

    return this.centerPeriodU;
  }

  /**
   * Accesses the lateral chirp over the test region, in microns. Positive
   * indicates period decreasing toward the bottom, negative indicates period
   * increasing toward the bottom.
   *
   * @return the lateral chirp
   */

  public double getLateralChirpU() {

    return this.lateralChirpU;
  }

  /**
   * Accesses the longitudinal chirp over the test region, in microns. Positive
   * indicates period decreasing toward the right, negative indicates period
   * increasing toward the right.
   *
   * @return the longitudinal chirp
   */

  public double getLongitudinalChirpU() {

    return this.longitudinalChirpU;
  }

  /**
   * Accesses the back focal length.
   *
   * @return the back focal length, in mm
   */

  public double getBackFocalLengthMM() {

    return this.backFocalLengthMM;
  }

  /**
   * Accesses the U coordinate offset of focii from center.
   *
   * @return the U coordinate offset, in mm
   */

  public double getFociOffsetMM() {

    return this.fociOffsetMM;
  }

  /**
   * Accesses the limit angle. Rays diverging past this angle will be lost.
   *
   * @return the limit angle, in degrees
   */

  public double getLimitAngleDeg() {

    return this.limitAngleDeg;
  }

  /**
   * Computes the path length difference at a point in the model's
   * 2-dimensional sample space (U and V, in mm). The result is the path
   * length difference divided by the wavelength of light in use.
   *
   * @param uCoordMM the U coordinate on the rectangle
   * @param vCoordMM the V coordinate on the rectangle
   * @return the path length difference at that point, in wavelengths
   */

  public double pathLengthDiff(final double uCoordMM, final double vCoordMM) {

    // This overwrites the shared patternSpace point, so calls on one instance must not overlap
    // across threads.
    transform(uCoordMM, vCoordMM); // Transforms to patternSpace point

    return pathLengthDiff();
  }

  /**
   * Computes the path length difference. We assume the point is transformed
   * into pattern space and stored in {@code patternSpace}.
   *
   * @return the path length difference
   */

  private double pathLengthDiff() {

    final double nLambdaMM;
    double sinPsi;

    switch (this.lens.getType()) {

      case spherical_plano_convex_square:
      case spherical_plano_convex_round: {
        // The two foci sit at x = -h and x = +h, both at height z = backFocalLengthMM. The
        // difference of the distances to them counts fringes.
        final double xPlusH = patternSpace.getPosX() + this.fociOffsetMM;
        final double xMinusH = patternSpace.getPosX() - this.fociOffsetMM;
        final double zMinusF = patternSpace.getPosZ() - this.backFocalLengthMM;
        final double d1Sq = xPlusH * xPlusH
                            + (patternSpace.getPosY()) * (patternSpace.getPosY())
                            + zMinusF * zMinusF;
        final double d2Sq = xMinusH * xMinusH
                            + (patternSpace.getPosY()) * (patternSpace.getPosY())
                            + zMinusF * zMinusF;
        final double d1 = Math.sqrt(d1Sq);
        final double d2 = Math.sqrt(d2Sq);

        // Difference between the distances to the two foci
        nLambdaMM = d1 - d2;
      }
        break;

      case cylindrical_plano_convex_square:
      case cylindrical_plano_convex_round: {
        final double xPlusH = patternSpace.getPosX() + this.fociOffsetMM;
        final double xMinusH = patternSpace.getPosX() - this.fociOffsetMM;
        final double zMinusF = patternSpace.getPosZ() - this.backFocalLengthMM;
        // The cylindrical case drops the Y term because the foci are lines parallel to Y.
        final double d1Sq = xPlusH * xPlusH + zMinusF * zMinusF;
        final double d2Sq = xMinusH * xMinusH + zMinusF * zMinusF;
        final double d1 = Math.sqrt(d1Sq);
        final double d2 = Math.sqrt(d2Sq);

        // Difference between the distances to the two focal lines
        nLambdaMM = d1 - d2;
      }
        break;

      default:
        sinPsi = Math.sin(Math.toRadians(this.psiDeg));
        // The default is the plane-wave case: two beams at ±psi give a path difference of 2 x
        // sin(psi). For example, with psi = 30 degrees and a wavelength of 0.5 µm, this is 2000
        // wavelengths per mm of x, which is a period of 0.5 µm.
        nLambdaMM = 2.0 * patternSpace.getPosX() * sinPsi;
        break;
    }

    // The path difference is in mm and the wavelength is in µm, so the factor of 1000 converts the
    // result into a count of wavelengths.
    return nLambdaMM * 1000.0 / this.wavelengthU;
  }

  /**
   * Computes the grating period, in microns, at a given position in the <em>model
   * space</em> units (in mm) on the grating surface.
   *
   * @param uCoordMM the sample U coordinate, in mm
   * @param vCoordMM the sample V coordinate, in mm
   * @return the grating period, in microns
   */

  public double gratingPeriodU(final double uCoordMM, final double vCoordMM) {

    // The forward-difference step scales with the wavelength. For example, 0.5 µm gives a step of
    // 5e-7 mm.
    final double delta = this.wavelengthU / 1000000.0;

    final double nHere = pathLengthDiff(uCoordMM, vCoordMM);
    final double nHerePlusDu = pathLengthDiff(uCoordMM + delta, vCoordMM);
    final double nHerePlusDv = pathLengthDiff(uCoordMM, vCoordMM + delta);

    // The partial derivatives of n with respect to u and v.

    final double partialU = (nHerePlusDu - nHere) / delta;
    final double partialV = (nHerePlusDv - nHere) / delta;

    // The norm of the gradient is the reciprocal of the grating period in
    // millimeters. Convert to micrometers...

    final double normGrad = Math.sqrt(partialU * partialU + partialV * partialV);
    // The gradient is in wavelengths (fringes) per mm, so 1000 / gradient gives microns. For
    // example, 2000 per mm gives 0.5 µm. A zero gradient yields infinity.
    return 1000.0 / normGrad;
  }

  /**
   * Computes the angle of the tangent to the line created by intersecting the
   * grating with its pattern at the given point, as an angle, in radians. The
   * result will be an angle in the range 0 (inclusive) to PI (exclusive).
   *
   * @param uCoordMM the sample U coordinate, in mm
   * @param vCoordMM the sample V coordinate, in mm
   * @return the angle of the tangent line (range 0 to PI radians)
   */

  public double lineAngle(final double uCoordMM, final double vCoordMM) {

    final double delta = this.wavelengthU / 1000000.0;

    final double nHere = pathLengthDiff(uCoordMM, vCoordMM);
    final double nHerePlusDu = pathLengthDiff(uCoordMM + delta, vCoordMM);
    final double nHerePlusDv = pathLengthDiff(uCoordMM, vCoordMM + delta);

    // The partial derivatives of n with respect to u and v.

    final double partialU = (nHerePlusDu - nHere) / delta;
    final double partialV = (nHerePlusDv - nHere) / delta;

    // Gradient points in a direction perpendicular to the line...
    final double gradAngle = Math.atan2(partialV, partialU);
    double lineAngle = gradAngle + Math.PI / 2.0; // Perpendicular

    while (lineAngle < 0.0) {
      lineAngle += Math.PI;
    }
    while (lineAngle >= Math.PI) {
      lineAngle -= Math.PI;
    }

    return lineAngle;
  }

  /**
   * Computes the intersection between a ray and the grating. The ray starts at
   * (U0, V0) and runs in the direction (uDir, vDir). The difference between the
   * target path length difference and the actual value along the ray is used as
   * a "fitness function" to find the point along the ray where the
   * differential path length is equal to the target value.
   *
   * @param pathLenDiff the target path length difference
   * @param uStartMM the U coordinate of a point on the ray from which we will
   *          initiate the search
   * @param vStartMM the V coordinate of that point
   * @param uDir the U component of the ray direction
   * @param vDir the V component of the ray direction
   * @return the ray parameter at the intersection, or NaN if none was found
   */

  public double intersectRayWithGrating(final double pathLenDiff,
                                        final double uStartMM,
                                        final double vStartMM, final double uDir,
                                        final double vDir) {

    // The slope is sampled 0.001 mm along the normalised ray direction.
    final double delta = 0.001;

    double bestAlpha = 0.0;
    double bestU = uStartMM;
    double bestV = vStartMM;
    double bestN = pathLengthDiff(bestU, bestV);

    final double factor = delta / Math.sqrt(uDir * uDir + vDir * vDir);

    // This is a Newton iteration on the fringe count, stopping when it is within 1e-5 wavelengths
    // of the target. The loop has no iteration limit, so termination depends on convergence.
    while (Math.abs(pathLenDiff - bestN) > 0.00001) {
      final double uTestDelta = factor * uDir;
      final double vTestDelta = factor * vDir;
      final double nNearBest = pathLengthDiff(bestU + uTestDelta,
        bestV + vTestDelta);
      // The slope is per unit of the ray parameter, in which the sample lies factor away.
      final double slope = (nNearBest - bestN) / factor;

      // A flat fringe count along the ray would make the Newton step divide by zero, so NaN is
      // returned instead.
      if (slope == 0.0) {
        // No slope along the ray, so no intersection can be found
        bestAlpha = Double.NaN;
        break;
      }

      bestAlpha += (pathLenDiff - bestN) / slope;
      // Each new point is measured from the fixed start, not the previous point, so bestAlpha
      // stays the total ray parameter.
      bestU = uStartMM + bestAlpha * uDir;
      bestV = vStartMM + bestAlpha * vDir;
      bestN = pathLengthDiff(bestU, bestV);
    }

    return bestAlpha;
  }

  /**
   * Compute the U coordinate, in mm, at which the desired differential path
   * length occurs, keeping the V coordinate constant.
   *
   * @param pathLenDiff the desired differential path length
   * @param vCoordMM the V coordinate, in mm
   * @return the U coordinate, in mm
   */

  public double computeU(final double pathLenDiff, final double vCoordMM) {

    // The search always starts at U = 0 along +U, so the returned ray parameter equals the U
    // coordinate in mm, or NaN if none was found.
    final double uStartMM = 0.0;
    final double uDir = 1.0;
    final double vDir = 0.0;

    return intersectRayWithGrating(pathLenDiff, uStartMM, vCoordMM, uDir, vDir);
  }

  /**
   * Computes the Z coordinate in the global coordinate system at a given center
   * point.
   *
   * @param uCoordMM the sample U coordinate, in mm
   * @param vCoordMM the sample V coordinate, in mm
   * @return the Z coordinate
   */

  public double zCoord(final double uCoordMM, final double vCoordMM) {

    // This reads the shared patternSpace point after transform fills it. The value includes the
    // zCenterMM offset and the theta tilt.
    transform(uCoordMM, vCoordMM); // Transforms to patternSpace point

    return patternSpace.getPosZ();
  }

  /**
   * Produces element attributes appropriate for outputting in XML form.
   *
   * @return the XML element text
   */

  @Override
  public String toXml() {

    final StringBuilder xml = new StringBuilder(200);

    openTag(xml, TOP_XML_TAG);
    appendAttribute(xml, "name", getName(), 0);
    // Only the lens name is written, so reloading depends on finding a lens with that name in the
    // model set.
    appendAttribute(xml, "lens-name", this.lens.getName(), 2);
    appendAttribute(xml, "wavelength-microns",
      Double.toString(this.wavelengthU), 2);
    appendAttribute(xml, "psi-deg", Double.toString(this.psiDeg), 2);
    appendAttribute(xml, "z-center-mm", Double.toString(this.zCenterMM), 2);
    appendAttribute(xml, "theta-deg", Double.toString(this.thetaDeg), 2);

    appendAttribute(xml, "test-width-mm",
      Double.toString(this.testRegion.getWidthMM()), 2);
    appendAttribute(xml, "test-length-mm",
      Double.toString(this.testRegion.getLengthMM()), 2);
    appendAttribute(xml, "test-center-u-mm",
      Double.toString(this.testRegion.getCenterXMM()), 2);
    appendAttribute(xml, "test-center-v-mm",
      Double.toString(this.testRegion.getCenterYMM()), 2);
    appendAttribute(xml, "test-angle-deg",
      Double.toString(this.testRegion.getAngleDeg()), 2);
    closeTag(xml, true);

    return xml.toString();
  }

  /**
   * Appends a description of the model to a {@code StringBuilder}.
   *
   * @param text the {@code StringBuilder} to append to
   */

  public void append(final StringBuilder text) {

    text.append("  Lens: ");
    text.append(this.lens.getName());
    text.append("\r\n");
    text.append("  Incident light wavelength (\u03bb): ");
    text.append((float) this.wavelengthU);
    text.append(" \u03bc");
    text.append("\r\n");
    text.append("  Incident light angle (\u03c8): ");
    text.append((float) this.psiDeg);
    text.append(" deg.");
    text.append("\r\n");
    text.append("  Sample center Z: ");
    text.append((float) getZCenterMM());
    text.append(" mm");
    text.append("\r\n");
    text.append("  Tilt angle (\u03b8): ");
    text.append((float) getThetaDeg());
    text.append(" deg.");
    text.append("\r\n");
  }

  /**
   * Transforms a point from sample space into pattern space, storing the result
   * in {@code patternSpace}.
   *
   * @param uCoord the U coordinate
   * @param vCoord the V coordinate
   */

  private void transform(final double uCoord, final double vCoord) {

    // Transforms from sample space to pattern space.

    sampleSpace.setPos(uCoord, vCoord, 0.0);
    xform.transformPoint(sampleSpace, patternSpace);
  }

  /**
   * Executes the "Analyze" command to produce chirp and period information over
   * the test region.
   *
   * @return a {@code String} containing the analysis results
   */

  public String doAnalyze() {

    final double length = testRegion.getLengthMM();
    final double width = testRegion.getWidthMM();

    final double angle = Math.toRadians(testRegion.getAngleDeg());

    final double cos = Math.cos(angle);
    final double sin = Math.sin(angle);

    final double centerX = testRegion.getCenterXMM();
    final double centerY = testRegion.getCenterYMM();

    final StringBuilder builder = new StringBuilder(1000);
    builder.append("Analysis of chirp and pattern period over test region");
    builder.append("\r\n");
    builder.append("-----------------------------------------------------");
    builder.append("\r\n");
    builder.append("    Region length: ");
    builder.append(Double.toString(length));
    builder.append(" mm");
    builder.append("\r\n");
    builder.append("    Region width: ");
    builder.append(Double.toString(width));
    builder.append(" mm");
    builder.append("\r\n");
    builder.append("    Region center: (");
    builder.append(Double.toString(centerX));
    builder.append(", ");
    builder.append(Double.toString(centerY));
    builder.append(") mm");
    builder.append("\r\n");
    builder.append("    Region angle: ");
    builder.append(Double.toString(testRegion.getAngleDeg()));
    builder.append(" degrees");
    builder.append("\r\n");
    builder.append("\r\n");

    // The bottom and top ends here match the bottom and top edges used by the constructor for the
    // lateral chirp.
    final double bottomX = centerX + length / 2.0 * sin;
    final double bottomY = centerY - length / 2.0 * cos;

    final double topX = centerX - length / 2.0 * sin;
    final double topY = centerY + length / 2.0 * cos;

    builder.append("1. Period as a function of position along centerline of region:");
    builder.append("\r\n");
    builder.append("\r\n");
    builder.append("Dist. from bottom (mm):  X Coordiante (mm):  Y Coordinate (mm):  Pattern Period (nm):");
    builder.append("\r\n");
    builder.append("-----------------------  ------------------  ------------------  --------------------");
    builder.append("\r\n");

    double curPos;
    double curX;
    double curY;

    // There are 21 samples from the bottom (i = 0) to the top (i = 20), including both ends. The
    // period is converted from µm to nm.
    for (int i = 0; i <= 20; ++i) {
      curPos = length * i / 20.0;
      curX = bottomX - curPos * sin;
      curY = bottomY + curPos * cos;
      final double period1 = gratingPeriodU(curX, curY) * 1000.0;

      builder.append(stringFor(curPos, 23));
      builder.append("  ");
      builder.append(stringFor(curX, 18));
      builder.append("  ");
      builder.append(stringFor(curY, 18));
      builder.append("  ");
      builder.append(stringFor(period1, 20));
      builder.append("\r\n");
    }
    final double period1 = gratingPeriodU(topX, topY) * 1000.0;
    final double period2 = gratingPeriodU(bottomX, bottomY) * 1000.0;
    // Unlike the cached lateralChirpU, this is an absolute value, and the percentage is relative
    // to the smaller end period.
    final double chirp1 = Math.abs(period2 - period1);

    final double smaller = Math.min(period1, period2);

    builder.append("TOTAL LATERAL CHIRP: ");
    builder.append(Double.toString(chirp1));
    builder.append(" nm (");
    builder.append(Double.toString(chirp1 / smaller * 100.0));
    builder.append(" %)");
    builder.append("\r\n");
    builder.append("\r\n");
    builder.append("2. Longitudinal chirp* as a function of position along centerline of region:");
    builder.append("\r\n");
    builder.append("\r\n");
    builder.append("Dist. from bottom (mm):  Longitudinal chirp (nm):  Longitudinal chirp (%):");
    builder.append("\r\n");
    builder.append("-----------------------  ------------------------  -----------------------");
    builder.append("\r\n");

    for (int i = 0; i <= 20; ++i) {
      curPos = length * i / 20.0;
      curX = bottomX - curPos * sin;
      curY = bottomY + curPos * cos;
      final double per1 = gratingPeriodU(curX, curY) * 1000.0;
      // This steps half the width to one side, then the full width to the other, so the left and
      // right edge points straddle the centreline point.
      curX -= width / 2.0 * cos;
      curY -= width / 2.0 * sin;
      final double per2 = gratingPeriodU(curX, curY) * 1000.0;
      curX += width * cos;
      curY += width * sin;
      final double per3 = gratingPeriodU(curX, curY) * 1000.0;
      final double ch1 = Math.abs(per2 - per1);
      final double ch2 = Math.abs(per3 - per1);
      // The larger edge deviation is reported, as described in the footnote text.
      final double longChirpNM = Math.max(ch1, ch2);

      builder.append(stringFor(curPos, 23));
      builder.append("  ");
      builder.append(stringFor(longChirpNM, 24));
      builder.append("  ");
      builder.append(stringFor(longChirpNM / per1 * 100.0, 23));
      builder.append("\r\n");
    }

    builder.append("* Longitudinal chirp is calculated by computing the period along the centerline");
    builder.append("\r\n");
    builder.append("  of the device and at the left and right edges, then choosing the edge with the");
    builder.append("\r\n");
    builder.append("  largest difference from the center.  No attempt is made to locate the extremal");
    builder.append("\r\n");
    builder.append("  values of period across the device, which would be more accurate.");
    builder.append("\r\n");
    builder.append("\r\n");

    return builder.toString();
  }

  /**
   * Formats a floating-point value into a string.
   *
   * @param value the value to format
   * @param len the desired length in characters
   * @return a string with the value followed by whitespace to the desired length
   */

  private static String stringFor(final double value, final int len) {

    // The value is padded with spaces to len and then cut to exactly len characters, so longer
    // numbers are truncated to keep the columns aligned.
    final StringBuilder temp = new StringBuilder(2 * len);
    temp.append(Double.valueOf(value));
    while (temp.length() < len) {
      temp.append(' ');
    }

    return temp.toString().substring(0, len);
  }
}
