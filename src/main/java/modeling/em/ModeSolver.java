package modeling.em;

import com.srbenoit.log.LoggedObject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import math.linear.Complex2MatrixFast;

/**
 * This class calculates modal indices and mode profiles for a 1-D arrangement of regions (i.e. for a growth structure).
 */

public class ModeSolver extends LoggedObject {

    /** The number of points to use within the effective index range. */
    public static final int REAL_POINTS = 500;

    /** The name of the method used by this class, for reporting error messages. */
    public static final String FXN_NAME = "Identification of modes"; //$NON-NLS-1$

    /** The model for which we calculate modes. */
    private final transient GrowthStructureModel model;

    /** The 2 pi / vacuum wavelength. */
    private final transient double kVac;

    /** The number of regions. */
    private final transient int numRegions;

    /** The real parts of the attenuation coefficient for each region. */
    private final transient double[] sigmaReal;

    /** The imaginary parts of the attenuation coefficient for each region. */
    private final transient double[] sigmaImag;

    /** The list of matrices. */
    private final transient Complex2MatrixFast[] matrices;

    /** The largest value of n which is real within the model. */
    private final transient double largestRealN;

    /** The smallest value of n which is real within the model. */
    private final transient double smallestRealN;

    /** A work matrix. */
    private final transient Complex2MatrixFast work;

    /**
     * Constructs a new {@code ModeSolver}.
     *
     * @param theModel the model for which to solve for modes
     * @param wavelength the vacuum wavelength
     */

    public ModeSolver(final GrowthStructureModel theModel, final double wavelength) {

        // The model is kept for region indices and bounds, which are read again on every residual
        // evaluation.
        this.model = theModel;
        this.numRegions = theModel.getNumRegions();

        // Free-space wavenumber; for a wavelength of 1.0 this is about 6.283, in the reciprocal of
        // the wavelength's length unit.
        this.kVac = 2.0 * Math.PI / wavelength;

        this.sigmaReal = new double[this.numRegions];
        this.sigmaImag = new double[this.numRegions];
        this.matrices = new Complex2MatrixFast[this.numRegions];
        this.work = new Complex2MatrixFast();

        // maxR starts at 1.0 so the largest real index is never below vacuum; minR stays at
        // Double.MAX_VALUE if no region index exceeds 1.0.
        double maxR = 1.0e0;
        double minR = Double.MAX_VALUE;
        for (int i = 0; i < this.numRegions; ++i) {
            // Each region gets its own matrix instance; the work matrix is only the template, so
            // later writes to one never alias another.
            this.matrices[i] = this.work.dup();

            final double index = theModel.getRegion(i).getIndex();

            // Only indices above 1.0 set the search range; regions at or below 1.0 are left out of
            // both limits.
            if (index > 1.0e0) {
                maxR = Math.max(maxR, index);
                minR = Math.min(minR, index);
            }
        }
        this.largestRealN = maxR;
        this.smallestRealN = minR;
    }

    /**
     * Find all modes of this model for the given wavelength. Each mode is represented by a {@code WaveguideMode}
     * object. The list returned may be empty if no guided modes exist within the model. The modes will be sorted in
     * reverse natural order.
     *
     * @return the list of modes
     */

    public List<WaveguideMode> solveForModes() {

        final List<WaveguideMode> modes = new ArrayList<>(4);

        // When every index above 1.0 is equal the range is zero, so one sample is enough;
        // otherwise REAL_POINTS samples are used.
        final int numRealSteps = this.largestRealN == this.smallestRealN ? 1 : REAL_POINTS;
        // Dividing by steps + 2 keeps samples off both ends of the range; for indices 3.2 to 3.5
        // with 500 points, step = 0.3 / 502, about 0.000598.
        double step = (this.largestRealN - this.smallestRealN) / (numRealSteps + 2);
        double minReal = this.smallestRealN + step;

        // Kept so each mode's refinement restarts from the coarse spacing rather than the step
        // left by the previous mode.
        final double origStep = step;

        final double[] testReal = new double[numRealSteps];
        final double[] absResid = new double[numRealSteps];

        for (int i = 0; i < numRealSteps; ++i) {
            testReal[i] = minReal + i * step;
        }

        for (int i = 0; i < numRealSteps; ++i) {
            absResid[i] = computeResidual(testReal[i], false);
        }

        final List<Point> modeCoordinates = new ArrayList<>(5);
        // The first and last samples are skipped because each needs a neighbour on both sides;
        // with a single sample no candidate is ever found.
        for (int i = 1; i < numRealSteps - 1; ++i) {
            // Using <= lets a flat run of equal residuals report each point in it as a separate
            // candidate.
            if (absResid[i] <= absResid[i - 1] && absResid[i] <= absResid[i + 1]) {
                modeCoordinates.add(new Point(i, 0));
            }
        }

        final double[] effReal = new double[modeCoordinates.size()];
        for (int i = 0; i < effReal.length; ++i) {
            final Point pt = modeCoordinates.get(i);

            effReal[i] = testReal[pt.x];
        }

        // absResid is reused as scratch for the three probes, which is safe because the coarse
        // scan is finished by now.
        final double[] real3 = new double[3];
        for (int which = 0; which < effReal.length; ++which) {
            step = origStep;

            // Twenty halvings shrink the probe offset to origStep / 2^20; with step 0.000598 that
            // is about 5.7e-10.
            for (int refine = 0; refine < 20; ++refine) {
                step /= 2.0;

                real3[1] = effReal[which];
                real3[0] = real3[1] - step;
                real3[2] = real3[1] + step;

                for (int i = 0; i < 3; ++i) {
                    absResid[i] = computeResidual(real3[i], false);
                }

                // Starting at the centre means a tie keeps the current estimate; a neighbour must
                // be strictly lower to move it.
                int iMin = 1;
                for (int i = 0; i < 3; ++i) {
                    if (absResid[i] < absResid[iMin]) {
                        iMin = i;
                    }
                }

                effReal[which] = real3[iMin];
            }
        }

        for (int i = 0; i < effReal.length; ++i) {

            // Recompute the residual using the matrices normalized by the denominator.

            final double resid = computeResidual(effReal[i], true);

            // Refined points whose normalized residual stays above 0.01 are treated as false
            // minima and dropped.
            if (resid > 0.01e0) {
                this.LOG.fine(new Object[]{"Skipping mode with residual "
                        , Double.toString(resid)});
                continue;
            }

            // sigmaReal still holds the values from computeResidual just above, so this test
            // applies to the current effIndexReal.
            if (sigmaReal[0] == 0.0e0 || sigmaReal[this.numRegions - 1]
                    == 0.0e0) {

                // If the attenuation in either outermost region is zero, the field does not decay there, so the mode
                // is radiative.

                this.LOG.fine(new Object[]{"Skipping radiative mode with index "
                        , Double.toString(effReal[i])});
            } else {
                try {
                    // The mode receives the live sigma and matrix arrays, which the next
                    // computeResidual call overwrites.
                    modes.add(new WaveguideMode(this.model, sigmaReal, sigmaImag, matrices, effReal[i], this.kVac));
                } catch (final IllegalArgumentException e) {
                    this.LOG.fine(new Object[]{"Skipping unrealizable mode with "
                            + "residual ", Double.toString(resid)});
                }
            }
        }

        // The list is sorted by WaveguideMode's natural ordering, reversed.
        Collections.sort(modes, Collections.reverseOrder());

        return modes;
    }

    /**
     * Compute the residual of the reduction process for a given effective index.
     *
     * @param effIndexReal the real effective index to evaluate
     * @param useDenom     {@code true} to normalize the matrices by the denominator
     * @return the computed residual
     */

    private double computeResidual(final double effIndexReal, final boolean useDenom) {

        // Sigmas must be computed before the matrices, because generateMatrices reads them.
        computeSigmas(effIndexReal);
        generateMatrices(useDenom);

        // Only matrices 0 to numRegions-2 are filled by generateMatrices; the last region's matrix
        // is never used in the product.
        this.work.set(this.matrices[0]);

        // Each later interface matrix is applied on the left, giving M[n-2]...M[1]M[0].
        for (int i = 1; i < this.numRegions - 1; ++i) {
            this.work.leftMultiply(this.matrices[i]);
        }

        // Returns |m11|^2 of the product; a root of this element gives a bound mode, and squaring
        // avoids a square root.
        return this.work.m11r * this.work.m11r + this.work.m11i * this.work.m11i;
    }

    /**
     * Given an effective index, compute the attenuation coefficient of each region and store them into the instance
     * arrays.
     *
     * @param effIndexReal the real effective index to evaluate
     */

    private void computeSigmas(final double effIndexReal) {

        final double effSqReal = effIndexReal * effIndexReal;

        for (int i = 0; i < this.numRegions; ++i) {
            final double indexReal = this.model.getRegion(i).getIndex();
            final double indSqReal = indexReal * indexReal;
            // A positive value gives a real decay constant in this region; a negative one gives an
            // oscillating field with an imaginary constant.
            final double squareReal = effSqReal - indSqReal;

            // At exactly zero sigma is 0 in both parts, which the radiative test in solveForModes
            // later picks up.
            if (squareReal >= 0.0e0) {
                final double rootNorm = Math.sqrt(squareReal);
                sigmaReal[i] = rootNorm * this.kVac;
                sigmaImag[i] = 0.0e0;
            } else {
                final double rootNorm = Math.sqrt(-squareReal);
                sigmaReal[i] = 0.0e0;
                sigmaImag[i] = rootNorm * this.kVac;
            }
        }
    }

    /**
     * Generate the set of transition matrices from the current attenuation coefficients.
     *
     * @param useDenom {@code true} to normalize the matrices by the denominator
     */

    private void generateMatrices(final boolean useDenom) {

        for (int i = 0; i < this.numRegions - 1; ++i) {
            final Complex2MatrixFast mat = this.matrices[i];

            // Delta is the thickness of region i, taken from the lower bounds of regions i and
            // i+1.
            final double delta = this.model.getRegionLowerBound(i + 1)
                    - this.model.getRegionLowerBound(i);
            final double sig1Real = sigmaReal[i];
            final double sig1Imag = sigmaImag[i];
            final double sig2Real = sigmaReal[i + 1];
            final double sig2Imag = sigmaImag[i + 1];
            final double sigmaPlusReal = sig2Real + sig1Real;
            final double sigmaPlusImag = sig2Imag + sig1Imag;
            final double sigmaMinusReal = sig2Real - sig1Real;
            final double sigmaMinusImag = sig2Imag - sig1Imag;
            final double expReal = sig1Real * delta;
            final double expImag = sig1Imag * delta;
            final double cosImag = Math.cos(expImag);
            final double sinImag = Math.sin(expImag);
            // exp(+sigma1*delta) and exp(-sigma1*delta) carry the growing and decaying field
            // across region i.
            double coeff = Math.exp(expReal);
            final double expPlusReal = coeff * cosImag;
            final double expPlusImag = coeff * sinImag;
            coeff = Math.exp(-expReal);
            final double expMinusReal = coeff * cosImag;
            final double expMinusImag = -coeff * sinImag;

            if (useDenom) {
                // Division by 2*|sigma2|^2 with factor = conj(sigma2)/denom gives 1/(2*sigma2); if
                // sigma2 is zero this becomes a division by zero.
                double denom = 2.0 * (sig2Real * sig2Real + sig2Imag
                        * sig2Imag);
                final double factorReal = sig2Real / denom;
                final double factorImag = -sig2Imag / denom;
                double real1 = sigmaPlusReal * expPlusReal - sigmaPlusImag
                        * expPlusImag;
                double imag1 = sigmaPlusReal * expPlusImag + sigmaPlusImag
                        * expPlusReal;
                mat.m11r = real1 * factorReal - imag1 * factorImag;
                mat.m11i = real1 * factorImag + imag1 * factorReal;
                real1 = sigmaMinusReal * expMinusReal - sigmaMinusImag
                        * expMinusImag;
                imag1 = sigmaMinusReal * expMinusImag + sigmaMinusImag
                        * expMinusReal;
                mat.m12r = real1 * factorReal - imag1 * factorImag;
                mat.m12i = real1 * factorImag + imag1 * factorReal;
                real1 = sigmaMinusReal * expPlusReal - sigmaMinusImag
                        * expPlusImag;
                imag1 = sigmaMinusReal * expPlusImag + sigmaMinusImag
                        * expPlusReal;
                mat.m21r = real1 * factorReal - imag1 * factorImag;
                mat.m21i = real1 * factorImag + imag1 * factorReal;
                real1 = sigmaPlusReal * expMinusReal - sigmaPlusImag
                        * expMinusImag;
                imag1 = sigmaPlusReal * expMinusImag + sigmaPlusImag
                        * expMinusReal;
                mat.m22r = real1 * factorReal - imag1 * factorImag;
                mat.m22i = real1 * factorImag + imag1 * factorReal;
            } else {
                // This unnormalized form is only used to locate residual minima; its real and
                // imaginary parts are combined differently from the normalized branch.
                mat.m11r = sigmaPlusReal * expPlusReal - sigmaPlusImag
                        * expPlusImag - sigmaPlusReal * expPlusImag
                        - sigmaPlusImag * expPlusReal;
                mat.m11i = sigmaPlusReal * expPlusReal - sigmaPlusImag
                        * expPlusImag + sigmaPlusReal * expPlusImag
                        + sigmaPlusImag * expPlusReal;
                mat.m12r = sigmaMinusReal * expMinusReal - sigmaMinusImag
                        * expMinusImag - sigmaMinusReal * expMinusImag
                        - sigmaMinusImag * expMinusReal;
                mat.m12i = sigmaMinusReal * expMinusReal - sigmaMinusImag
                        * expMinusImag + sigmaMinusReal * expMinusImag
                        + sigmaMinusImag * expMinusReal;
                mat.m21r = sigmaMinusReal * expPlusReal - sigmaMinusImag
                        * expPlusImag - sigmaMinusReal * expPlusImag
                        - sigmaMinusImag * expPlusReal;
                mat.m21i = sigmaMinusReal * expPlusReal - sigmaMinusImag
                        * expPlusImag + sigmaMinusReal * expPlusImag
                        + sigmaMinusImag * expPlusReal;
                mat.m22r = sigmaPlusReal * expMinusReal - sigmaPlusImag
                        * expMinusImag - sigmaPlusReal * expMinusImag
                        - sigmaPlusImag * expMinusReal;
                mat.m22i = sigmaPlusReal * expMinusReal - sigmaPlusImag
                        * expMinusImag + sigmaPlusReal * expMinusImag
                        + sigmaPlusImag * expMinusReal;
            }
        }
    }
}
