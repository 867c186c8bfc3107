/*
 * Finds guided modes of a layered waveguide by scanning trial real effective indices for minima of
 * a residual built from 2x2 complex transfer matrices, one per interface. The constructor sizes
 * the buffers and bounds the scan by the material indices above 1.0. solveForModes samples that
 * range, keeps the local minima, refines each by halving a bracket twenty times, and then re-tests
 * each with normalized matrices before accepting it. Every residual call runs computeSigmas and
 * then generateMatrices, which overwrite the shared sigma arrays, matrices and work buffer, so
 * calls on one instance must not overlap.
 */
package modeling.em;

import com.srbenoit.log.LoggedObject;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import math.linear.BigComplex2MatrixFast;

import type.BigComplex;
import type.BigMath;

/**
 * This is the guts of the code that solves for Hammer-Potasek weakly-guiding
 * optical waveguide modes.
 */
public class HPModeSolver extends LoggedObject {

   /**
    * Number of sample points along the real effective index axis used to
    * locate the troughs of the residual before refining them.
    */
   public static final int REAL_POINTS = 500;

   /**
    * Two.
    */
   public static final BigDecimal TWO = BigDecimal.valueOf (2L);

   /**
    * One-hundredth, used as a residual cutoff.
    */
   public static final BigDecimal HUNDREDTH = BigDecimal.valueOf (0.01);

   /**
    * Function currently being performed.
    */
   public static final String FXN_NAME = "Identification of modes";

   /**
    * Distribution of materials in the waveguide.
    */
   private final transient GrowthStructureModel model;

   /**
    * Vacuum wave vector.
    */
   private final transient BigDecimal kVac;

   /**
    * Number of regions in the waveguide.
    */
   private final transient int numRegions;

   /**
    * Real parts of the hyperbolic functions decay parameter.
    */
   private final transient BigDecimal[] sigmaReal;

   /**
    * Imaginary parts of the hyperbolic functions decay parameter.
    */
   private final transient BigDecimal[] sigmaImag;

   /**
    * Hammer-Potasek TE transfer matrices for each interface, in the standard
    * order from the top surface to the substrate.
    */
   private final transient BigComplex2MatrixFast[] matrices;

   /**
    * Maximum acceptable effective index.
    */
   private final transient BigDecimal largestRealN;

   /**
    * Minimum acceptable effective index.
    */
   private final transient BigDecimal smallestRealN;

   /**
    * Work buffer to avoid object allocation inside accumulation loop.
    */
   private final transient BigComplex2MatrixFast work;

   /**
    * Constructs a guided wavelength calculator.
    */
   public HPModeSolver (final GrowthStructureModel theModel,
                        final double wavelength) {

      model = theModel;

      // Read once, so every per-region array below is sized from this count and indexed 0 to
      // numRegions-1.
      numRegions = theModel.getNumRegions ();

      // Computed in double before conversion, so kVac carries only double accuracy; a wavelength
      // of 1.0 gives about 6.283185307179586.
      kVac = BigDecimal.valueOf (2.0 * Math.PI / wavelength);

      sigmaReal = new BigDecimal[numRegions];
      sigmaImag = new BigDecimal[numRegions];

      // Holds one slot per region, but generateMatrices writes only the numRegions-1 interface
      // slots, so the last slot keeps the matrix made here.
      matrices = new BigComplex2MatrixFast[numRegions];

      // Scratch product reused by every computeResidual call.
      work = new BigComplex2MatrixFast ();

      // Find the range of material indices above 1.0, which bounds the
      // effective indices searched for modes.

      double maxR = 1.0;
      // maxR starts at 1.0, so largestRealN is never below 1.0. minR stays at Double.MAX_VALUE if
      // no region index exceeds 1.0.
      double minR = Double.MAX_VALUE;

      for (int i = 0; i < numRegions; ++i) {

         // Each slot is filled from work.dup() so that it holds a matrix object before
         // generateMatrices writes into its fields in place.
         matrices[i] = work.dup ();

         final double index = theModel.getRegion (i).getIndex ();
         // Indices of 1.0 or below are left out of the bounds; regions of 1.0, 3.2 and 3.5 give a
         // range of 3.2 to 3.5.
         if (index > 1.0) {
            maxR = Math.max (maxR, index);
            minR = Math.min (minR, index);
         }
      }

      largestRealN = BigDecimal.valueOf (maxR);
      smallestRealN = BigDecimal.valueOf (minR);
   }

   /**
    * Computes the effective indices.
    * 
    * @return list of waveguide modes, sorted from largest effective index to
    *         smallest
    */
   public List<HPWaveguideMode> solveForModes () {

      final List<HPWaveguideMode> modes = new ArrayList<HPWaveguideMode> (4);

      // When the range has zero width only one sample is taken, and the trough search needs at
      // least three, so the returned list is empty.
      final int numRealSteps = largestRealN.equals (smallestRealN) ? 1
                                                                  : REAL_POINTS;

      // Define the initial step length, and then update the real index range.

      BigDecimal step = largestRealN.subtract (smallestRealN, BigComplex.CTX)
                                    .divide
                                       (BigDecimal
                                                  .valueOf (numRealSteps + 2),
                                        BigComplex.CTX);

      // Generate the trial effective indices and servo to the nearest roots.

      BigDecimal minReal = smallestRealN.add (step, BigComplex.CTX);
      // The range is cut into numRealSteps + 2 steps and sampling starts one step above
      // smallestRealN. For 3.2 to 3.5, step = 0.3/502 ≈ 0.000598, and the samples run from about
      // 3.2006 to about 3.4988, inside the open range. origStep is kept because step is halved
      // later.
      final BigDecimal origStep = step;

      final BigDecimal[] testReal = new BigDecimal[numRealSteps];
      final BigDecimal[] absResid = new BigDecimal[numRealSteps];

      for (int i = 0; i < numRealSteps; ++i) {

         final BigDecimal bigI = BigDecimal.valueOf (i);

         // Equivalent to smallestRealN + (i + 1) * step.
         testReal[i] = minReal.add (step.multiply (bigI, BigComplex.CTX),
                                    BigComplex.CTX);
      }

      for (int i = 0; i < numRealSteps; ++i) {
         // The coarse scan uses the unnormalized matrices, so this pass does no division.
         absResid[i] = computeResidual (testReal[i], false);
      }

      final List<Point> modeCoordinates = new ArrayList<Point> (5);

      // The end samples are skipped because they lack a neighbour on one side.
      for (int i = 1; i < numRealSteps - 1; ++i) {

         // Non-strict comparisons mean a flat run of equal residuals yields several adjacent
         // candidates, and each is refined and tested on its own.
         if ( (absResid[i].compareTo (absResid[i - 1]) <= 0) &&
             (absResid[i].compareTo (absResid[i + 1]) <= 0)) {
            // Only x, the sample index, is read later.
            modeCoordinates.add (new Point (i, 0));
         }
      }

      final BigDecimal[] effReal = new BigDecimal[modeCoordinates.size ()];

      for (int i = 0; i < effReal.length; ++i) {
         final Point pt = modeCoordinates.get (i);
         effReal[i] = testReal[pt.x];
      }

      // Slots hold the left probe, the centre and the right probe.
      final BigDecimal[] real3 = new BigDecimal[3];

      for (int which = 0; which < effReal.length; ++which) {

         // Each candidate restarts from the coarse step, so its first probes lie half a coarse
         // step away.
         step = origStep;

         // After twenty halvings the probe spacing is origStep / 2^20. The total drift stays below
         // one coarse step because 1/2 + 1/4 + ... + 1/2^20 < 1.
         for (int refine = 0; refine < 20; ++refine) {

            step = step.divide (TWO, BigComplex.CTX);

            real3[1] = effReal[which];

            real3[0] = real3[1].subtract (step, BigComplex.CTX);
            real3[2] = real3[1].add (step, BigComplex.CTX);

            // Reuses the first three slots of absResid. The coarse residuals are no longer needed
            // once the candidates are in effReal, and a candidate only exists when the array has
            // at least three slots.
            for (int i = 0; i < 3; ++i) {
               absResid[i] = computeResidual (real3[i], false);
            }

            // Starting at the centre with a strict less-than means a tie keeps the centre. The
            // estimate moves only when a neighbour is strictly better, and equal left and right
            // values favour the left.
            int iMin = 1;

            for (int i = 0; i < 3; ++i) {
               if (absResid[i].compareTo (absResid[iMin]) < 0) {
                  iMin = i;
               }
            }

            // The winner becomes the centre of the next, narrower bracket.
            effReal[which] = real3[iMin];
         }
      }

      // OK, assume we have the minimum effective indices all pinpointed for each
      // mode. Now, put them in a list, and sort the list of modes from largest
      // effective index to smallest.

      for (int i = 0; i < effReal.length; ++i) {

         // Re-evaluated with the 1/(2 sigma2) normalization. This call also leaves sigmaReal,
         // sigmaImag and matrices set for effReal[i], which is the state the mode constructor
         // below receives, so it must stay directly before that construction.
         final BigDecimal resid = computeResidual (effReal[i], true);

         // The 0.01 cutoff applies to this normalized value, not to the coarse residual, which is
         // scaled differently.
         if (resid.compareTo (HUNDREDTH) > 0) {

            LOG.fine (new Object[] {
                        "Skipping mode with residual ", resid});

         } else if ( (sigmaReal[0].floatValue () != 0.0f) &&
                    (sigmaReal[numRegions - 1].floatValue () != 0.0f)) {

            // Unrealizable modes are rejected by the mode constructor.

            try {
               // Reached only when the first and last regions both have a nonzero real sigma,
               // which needs the effective index above both of their indices. With 1.0 on top and
               // a 3.2 substrate, 3.3 passes, while 3.1 makes the substrate sigma imaginary and
               // the candidate is logged as radiative. A value that rounds to 0 as a float also
               // counts as zero.
               modes.add (new HPWaveguideMode (model, sigmaReal, sigmaImag,
                                               matrices, effReal[i], kVac));
            } catch (final IllegalArgumentException e) {
               // The candidate is dropped and the loop goes on to the next one.
               LOG.fine (new Object[] {
                           "Skipping unrealizable mode with residual ", resid});
            }
         } else {

            LOG.fine (new Object[] {
                        "Skipping radiative mode with index ", effReal[i]});

         }
      }

      // Sorted by the reverse of HPWaveguideMode's natural ordering.
      Collections.sort (modes, Collections.reverseOrder ());

      return modes;
   }

   /**
    * Computes the squared magnitude of the m11 entry in the product of the
    * Hammer-Potasek TE transfer matrices.
    * 
    * @param effIndexReal current real part of the effective index
    * 
    * @return squared magnitude of the upper-left matrix element
    */
   private BigDecimal computeResidual (final BigDecimal effIndexReal,
                                       final boolean useDenom) {

      // The order matters because generateMatrices reads the sigmas written here.
      computeSigmas (effIndexReal);
      generateMatrices (useDenom);

      // Rotate from the top side (the air) to the bottom side (the substrate).

      work.set (matrices[0]);

      // After copying interface 0, this folds in interfaces 1 through numRegions-2, so the last
      // slot of matrices is never used. With two regions the product is matrices[0] alone.
      for (int i = 1; i < (numRegions - 1); ++i) {
         work.leftMultiply (matrices[i]);
      }

      // Returns |m11|^2 = re^2 + im^2 using exact BigDecimal products without a MathContext; m11 =
      // 0.03 + 0.04i gives 0.0025.
      return work.m11r.multiply (work.m11r)
                      .add (work.m11i.multiply (work.m11i));
   }

   /**
    * Compute the parameters that appear in the exponentials.
    * 
    * @param effIndexReal real part of effective index
    */
   private void computeSigmas (final BigDecimal effIndexReal) {

      // Squared once and reused for every region.
      final BigDecimal effSqReal = effIndexReal.multiply (effIndexReal,
                                                          BigComplex.CTX);

      for (int i = 0; i < numRegions; ++i) {

         final double indexReal = model.getRegion (i).getIndex ();

         // The material index is squared in double before conversion.
         final BigDecimal indSqReal = BigDecimal.valueOf (indexReal * indexReal);

         // Seek out the radicand.

         final BigDecimal squareReal = effSqReal.subtract (indSqReal,
                                                           BigComplex.CTX);

         // A zero radicand takes this branch. An effective index of 3.3 against 1.0 gives 10.89 -
         // 1.0 = 9.89, so sigmaReal ≈ 3.145 kVac. Against 3.5 it gives -1.36, which the other
         // branch turns into sigmaImag ≈ 1.166 kVac.
         if (squareReal.compareTo (BigDecimal.ZERO) >= 0) {

            // Evanescent wave, real square root.

            final BigDecimal rootNorm = BigMath.sqrt (squareReal);

            sigmaReal[i] = rootNorm.multiply (kVac, BigComplex.CTX);
            sigmaImag[i] = BigDecimal.ZERO;

         } else {

            // Oscillating wave, imaginary square root.

            final BigDecimal rootNorm = BigMath.sqrt (squareReal.negate ());

            // Only one part of each sigma is set from a root and the other is ZERO, so each sigma
            // is purely real or purely imaginary.
            sigmaReal[i] = BigDecimal.ZERO;
            sigmaImag[i] = rootNorm.multiply (kVac, BigComplex.CTX);
         }
      }
   }

   /**
    * Form the transfer matrices.
    */
   private void generateMatrices (final boolean useDenom) {

      // Interface i joins region i to region i+1.
      for (int i = 0; i < (numRegions - 1); ++i) {

         final BigComplex2MatrixFast mat = matrices[i];

         // The difference of the lower bounds of regions i and i+1, taken in double, is the extent
         // of region i along the model's coordinate.
         final BigDecimal delta =
            BigDecimal.valueOf (model.getRegionLowerBound (i + 1) -
                                model.getRegionLowerBound (i));

         final BigDecimal sig1Real = sigmaReal[i];
         final BigDecimal sig1Imag = sigmaImag[i];

         // sigma1 belongs to region i and sigma2 to region i+1.
         final BigDecimal sig2Real = sigmaReal[i + 1];
         final BigDecimal sig2Imag = sigmaImag[i + 1];

         // Add and subtract sigma1 & sigma2, real and imaginary parts.

         final BigDecimal sigmaPlusReal = sig2Real.add (sig1Real,
                                                        BigComplex.CTX);
         final BigDecimal sigmaPlusImag = sig2Imag.add (sig1Imag,
                                                        BigComplex.CTX);

         // sigmaPlus and sigmaMinus are the complex values sigma2 + sigma1 and sigma2 - sigma1,
         // which weight the four entries.
         final BigDecimal sigmaMinusReal = sig2Real.subtract (sig1Real,
                                                              BigComplex.CTX);
         final BigDecimal sigmaMinusImag = sig2Imag.subtract (sig1Imag,
                                                              BigComplex.CTX);

         // Compute exponentials of imaginary part of sigma delta.

         final BigDecimal expReal = sig1Real.multiply (delta, BigComplex.CTX);
         // The complex exponent is sigma1 * delta. Because sigma1 is purely real or purely
         // imaginary, one of expReal and expImag is zero.
         final BigDecimal expImag = sig1Imag.multiply (delta, BigComplex.CTX);

         // cos and sin are taken in double, so the phase factor has only double accuracy.
         final BigDecimal cosImag =
            BigDecimal.valueOf (Math.cos (expImag.doubleValue ()));
         final BigDecimal sinImag =
            BigDecimal.valueOf (Math.sin (expImag.doubleValue ()));

         // Exponentials of the exponentials.

         BigDecimal coeff = BigMath.exp (expReal);

         // expPlus = exp(sigma1 delta) = e^expReal (cos + i sin).
         final BigDecimal expPlusReal = coeff.multiply (cosImag, BigComplex.CTX);
         final BigDecimal expPlusImag = coeff.multiply (sinImag, BigComplex.CTX);

         coeff = BigMath.exp (expReal.negate ());

         final BigDecimal expMinusReal =
            coeff.multiply (cosImag, BigComplex.CTX);
         // expMinus = exp(-sigma1 delta) = e^-expReal (cos - i sin); the negated sine gives the
         // conjugate phase.
         final BigDecimal expMinusImag =
            coeff.negate ().multiply (sinImag, BigComplex.CTX);

         // true only for the final acceptance test; false during scanning and refinement.
         if (useDenom) {

            // Include the normalizing factor 1 / (2 sigma2).

            BigDecimal real1;
            BigDecimal imag1;

            // denom = 2|sigma2|^2, and conj(sigma2)/denom equals 1/(2 sigma2); sigma2 = 2i gives
            // denom 8 and factor -0.25i. If both parts of sigma2 are zero, denom is zero and
            // BigDecimal.divide throws ArithmeticException.
            final BigDecimal denom =
               TWO.multiply (sig2Real.multiply (sig2Real, BigComplex.CTX)
                                     .add (sig2Imag.multiply (sig2Imag,
                                                              BigComplex.CTX),
                                           BigComplex.CTX),
                             BigComplex.CTX);

            final BigDecimal factorReal = sig2Real.divide (denom,
                                                           BigComplex.CTX);

            final BigDecimal factorImag = sig2Imag.negate ()
                                                  .divide (denom,
                                                           BigComplex.CTX);

            // real1 + i imag1 = sigmaPlus * expPlus by (a+bi)(c+di) = (ac-bd) + i(ad+bc). The next
            // two statements multiply it by the factor in the same way.
            real1 = sigmaPlusReal.multiply (expPlusReal, BigComplex.CTX)
                                 .subtract (sigmaPlusImag
                                               .multiply (expPlusImag,
                                                          BigComplex.CTX),
                                            BigComplex.CTX);
            imag1 = sigmaPlusReal.multiply (expPlusImag, BigComplex.CTX)
                                 .add (sigmaPlusImag
                                          .multiply (expPlusReal,
                                                     BigComplex.CTX),
                                       BigComplex.CTX);

            mat.m11r = real1.multiply (factorReal, BigComplex.CTX)
                            .subtract (imag1.multiply (factorImag,
                                                       BigComplex.CTX),
                                       BigComplex.CTX);
            mat.m11i = real1.multiply (factorImag, BigComplex.CTX)
                            .add (imag1.multiply (factorReal, BigComplex.CTX),
                                  BigComplex.CTX);

            // m12 = sigmaMinus * expMinus / (2 sigma2).
            real1 = sigmaMinusReal.multiply (expMinusReal, BigComplex.CTX)
                                  .subtract (sigmaMinusImag
                                                .multiply (expMinusImag,
                                                           BigComplex.CTX),
                                             BigComplex.CTX);
            imag1 = sigmaMinusReal.multiply (expMinusImag, BigComplex.CTX)
                                  .add (sigmaMinusImag
                                           .multiply (expMinusReal,
                                                      BigComplex.CTX),
                                        BigComplex.CTX);

            mat.m12r = real1.multiply (factorReal, BigComplex.CTX)
                            .subtract (imag1.multiply (factorImag,
                                                       BigComplex.CTX),
                                       BigComplex.CTX);
            mat.m12i = real1.multiply (factorImag, BigComplex.CTX)
                            .add (imag1.multiply (factorReal, BigComplex.CTX),
                                  BigComplex.CTX);

            // m21 = sigmaMinus * expPlus / (2 sigma2).
            real1 = sigmaMinusReal.multiply (expPlusReal, BigComplex.CTX)
                                  .subtract (sigmaMinusImag
                                                .multiply (expPlusImag,
                                                           BigComplex.CTX),
                                             BigComplex.CTX);
            imag1 = sigmaMinusReal.multiply (expPlusImag, BigComplex.CTX)
                                  .add (sigmaMinusImag
                                           .multiply (expPlusReal,
                                                      BigComplex.CTX),
                                        BigComplex.CTX);

            mat.m21r = real1.multiply (factorReal, BigComplex.CTX)
                            .subtract (imag1.multiply (factorImag,
                                                       BigComplex.CTX),
                                       BigComplex.CTX);
            mat.m21i = real1.multiply (factorImag, BigComplex.CTX)
                            .add (imag1.multiply (factorReal, BigComplex.CTX),
                                  BigComplex.CTX);

            // m22 = sigmaPlus * expMinus / (2 sigma2).
            real1 = sigmaPlusReal.multiply (expMinusReal, BigComplex.CTX)
                                 .subtract (sigmaPlusImag
                                               .multiply (expMinusImag,
                                                          BigComplex.CTX),
                                            BigComplex.CTX);
            imag1 = sigmaPlusReal.multiply (expMinusImag, BigComplex.CTX)
                                 .add (sigmaPlusImag
                                          .multiply (expMinusReal,
                                                     BigComplex.CTX),
                                       BigComplex.CTX);

            mat.m22r = real1.multiply (factorReal, BigComplex.CTX)
                            .subtract (imag1.multiply (factorImag,
                                                       BigComplex.CTX),
                                       BigComplex.CTX);
            mat.m22i = real1.multiply (factorImag, BigComplex.CTX)
                            .add (imag1.multiply (factorReal, BigComplex.CTX),
                                  BigComplex.CTX);

         } else {

            // Skip the normalizing denominator.

            BigDecimal real1;
            BigDecimal imag1;

            real1 = sigmaPlusReal.multiply (expPlusReal, BigComplex.CTX)
                                 .subtract (sigmaPlusImag
                                               .multiply (expPlusImag,
                                                          BigComplex.CTX),
                                            BigComplex.CTX);
            imag1 = sigmaPlusReal.multiply (expPlusImag, BigComplex.CTX)
                                 .add (sigmaPlusImag
                                          .multiply (expPlusReal,
                                                     BigComplex.CTX),
                                       BigComplex.CTX);

            // Since (r + i m)(1 + i) = (r - m) + i(r + m), every entry is multiplied by the
            // constant 1 + i in place of 1/(2 sigma2). The product of the numRegions-1 matrices
            // then has |m11|^2 scaled by 2^(numRegions-1), and a zero sigma2 cannot cause a
            // division error here.
            mat.m11r = real1.subtract (imag1, BigComplex.CTX);
            mat.m11i = real1.add (imag1, BigComplex.CTX);

            real1 = sigmaMinusReal.multiply (expMinusReal, BigComplex.CTX)
                                  .subtract (sigmaMinusImag
                                                .multiply (expMinusImag,
                                                           BigComplex.CTX),
                                             BigComplex.CTX);
            imag1 = sigmaMinusReal.multiply (expMinusImag, BigComplex.CTX)
                                  .add (sigmaMinusImag
                                           .multiply (expMinusReal,
                                                      BigComplex.CTX),
                                        BigComplex.CTX);

            // The same (1 + i) scaling, applied to sigmaMinus * expMinus.
            mat.m12r = real1.subtract (imag1, BigComplex.CTX);
            mat.m12i = real1.add (imag1, BigComplex.CTX);

            real1 = sigmaMinusReal.multiply (expPlusReal, BigComplex.CTX)
                                  .subtract (sigmaMinusImag
                                                .multiply (expPlusImag,
                                                           BigComplex.CTX),
                                             BigComplex.CTX);
            imag1 = sigmaMinusReal.multiply (expPlusImag, BigComplex.CTX)
                                  .add (sigmaMinusImag
                                           .multiply (expPlusReal,
                                                      BigComplex.CTX),
                                        BigComplex.CTX);

            // The same scaling, applied to sigmaMinus * expPlus.
            mat.m21r = real1.subtract (imag1, BigComplex.CTX);
            mat.m21i = real1.add (imag1, BigComplex.CTX);

            real1 = sigmaPlusReal.multiply (expMinusReal, BigComplex.CTX)
                                 .subtract (sigmaPlusImag
                                               .multiply (expMinusImag,
                                                          BigComplex.CTX),
                                            BigComplex.CTX);
            imag1 = sigmaPlusReal.multiply (expMinusImag, BigComplex.CTX)
                                 .add (sigmaPlusImag
                                          .multiply (expMinusReal,
                                                     BigComplex.CTX),
                                       BigComplex.CTX);

            // The same scaling, applied to sigmaPlus * expMinus.
            mat.m22r = real1.subtract (imag1, BigComplex.CTX);
            mat.m22i = real1.add (imag1, BigComplex.CTX);
         }
      }
   }
}
