package modeling.em;

import com.srbenoit.log.LoggedObject;

import math.linear.Complex2MatrixFast;

import type.Complex;

/**
 * Matrices used for calculations along an optical path.
 */
public class OpticalPathMatrices extends LoggedObject {

    /** An array of indexes of refraction for each layer in the active region. */
    public final transient Complex[] indexes;

    /** Propagation matrices for the left, right, and internal regions. */
    private final transient Complex2MatrixFast[] propMatrices;

    /** Incremental matrices for the internal regions. */
    private final transient Complex2MatrixFast[] matrices;

    /** Transmission/reflection matrix for left facet. */
    private final transient Complex2MatrixFast lFacetMatrix;

    /** Transmission/reflection matrix for right facet. */
    private final transient Complex2MatrixFast rFacetMatrix;

    /** Scratch matrix for computing the transfer matrix for the laser's active region. */
    private final transient Complex2MatrixFast internalMatrix;

    /** Scratch matrix for computing the transfer matrix across the entire laser. */
    private final transient Complex2MatrixFast externalMatrix;

    /** Scratch complex number for use in matrix creation. */
    private final transient Complex ratio;

    /**
     * Constructs an <code>OpticalPathMatrices</code>. It always arrives with uninitialized values.
     *
     * @param model the stripe model from which to create matrices
     */
    public OpticalPathMatrices(final StripeModel model) {

        // Every matrix is duplicated from one fresh template so all start from the same
        // uninitialized state; none is valid until compute runs.
        final Complex2MatrixFast template = new Complex2MatrixFast();

        // There is one more region than model lines, so a stripe with N lines yields N+1 indexes
        // and propagation matrices but only N interface matrices.
        final int numRegions = model.getNumLines() + 1;

        this.indexes = new Complex[numRegions];
        for (int i = 0; i < numRegions; ++i) {
            this.indexes[i] = new Complex();
        }

        this.propMatrices = new Complex2MatrixFast[numRegions];
        this.matrices = new Complex2MatrixFast[numRegions - 1];

        // Interface matrices stop one short because regions i and i+1 share interface i; the last
        // propagation matrix is filled separately below.
        for (int i = 0; i < numRegions - 1; ++i) {
            this.propMatrices[i] = template.dup();
            this.matrices[i] = template.dup();
        }

        this.propMatrices[numRegions - 1] = template.dup();

        this.lFacetMatrix = template.dup();
        this.rFacetMatrix = template.dup();
        this.internalMatrix = template.dup();
        this.externalMatrix = template.dup();

        this.ratio = new Complex();
    }

    /**
     * Computes matrices such that a forward-propagating wave can be multiplied by the "external transfer matrix" to compute the Gain
     * of the path through the laser.
     *
     * @param derived the derived quantities for the stripe
     * @param gain the <code>OpticalPathGainBehavior</code> to create
     */
    public void compute(final StripeDerivedData derived, final OpticalPathGainBehavior gain) {

        // Throws rather than computing when no path is found, because the facets and interfaces
        // read below come from that path.
        if (derived.isPathFound()) {
            final OpticalPath path = derived.getOpticalPath();

            // Indexes must be set before the propagation matrices, which read them for phase and
            // attenuation.
            setIndexes(derived, gain.gain);
            computePropagationMatrices(path);
            if (path.isTE) {
                computeTEMatrices(path, gain);
            } else {
                computeTMMatrices(path, gain);
            }
        } else {
            throw new IllegalArgumentException("Cannot compute matrices until "
                    + "an optical path is found");
        }
    }

    /**
     * Compute the derived indices given a gain.
     *
     * @param derived the <code>StripeDerivedData</code> object for the stripe
     * @param gain the incrementalGain factor for which to calculate indices
     */
    private void setIndexes(final StripeDerivedData derived, final double gain) {

        // Each region's effective index depends on the gain, so all are refreshed on every compute
        // call.
        for (int i = 0; i < this.indexes.length; ++i) {
            this.indexes[i].set(derived.getEffIndex(i, gain));
        }
    }

    /**
     * Generate propagation matrices
     *
     * @param path the <code>OpticalPath<code> object
     */
    private void computePropagationMatrices(final OpticalPath path) {

        double z2;
        double y2;
        double z1 = path.leftFacet.getPosX();
        double y1 = path.leftFacet.getPosY();

        // Walks only the regions the path crosses, from the left facet's region up to the right
        // facet's, measuring each leg from the previous point.
        for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {
            z2 = path.interfaces[i].getPosX();
            y2 = path.interfaces[i].getPosY();

            computePropMatrix(path, (z2 - z1), (y2 - y1), i);
            z1 = z2;
            y1 = y2;
        }

        z2 = path.rightFacet.getPosX();
        y2 = path.rightFacet.getPosY();
        // The last leg runs from the final interface to the right facet itself and fills the right
        // facet's region.
        computePropMatrix(path, (z2 - z1), (y2 - y1), path.rightFacet.inRegion);
    }

    /**
     * Compute propagation matrix for a region.
     *
     * @param path the <code>OpticalPath</code> object for which to compute matrices
     * @param dz change in Z direction from source to dest
     * @param dy change in Y direction from source to dest
     * @param which the index of the region whose propagation matrix to compute
     */
    private void computePropMatrix(final OpticalPath path, final double dz, final double dy, final int which) {

        // Straight-line length of the leg; the phase and gain grow in proportion to it.
        final double dist = Math.sqrt(dz * dz + dy * dy);

        /* Phase factor */
        final Complex index = this.indexes[which];
        // The real index part sets the phase and the imaginary part sets growth or decay, both
        // scaled by k0 and the leg length.
        final double ad = index.real * path.k0 * dist;
        final double bd = index.imag * path.k0 * dist;

        final double cosAd = Math.cos(ad);
        final double sinAd = Math.sin(ad);

        /* Propagation in forward direction */
        double coeff = Math.exp(bd);
        // The forward entry carries exp(bd)·e^(-i·ad); the reverse entry below uses the reciprocal
        // magnitude and opposite phase, so their product has magnitude 1.
        this.propMatrices[which].m11r = coeff * cosAd;
        this.propMatrices[which].m11i = -coeff * sinAd;

        /* Propagation in reverse direction */
        coeff = Math.exp(-bd);
        this.propMatrices[which].m22r = coeff * cosAd;
        this.propMatrices[which].m22i = coeff * sinAd;
    }

    /**
     * Generate transmission matrices for TE polarized waves
     */
    private void computeTEMatrices(final OpticalPath path, final OpticalPathGainBehavior gain) {

        // Interface matrix i couples region i to region i+1, so only interfaces inside the crossed
        // range are rebuilt.
        for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {
            doTeMatrix(path, i, this.matrices[i]);
        }

        doLeftTeMatrix(path, this.lFacetMatrix);
        doRightTeMatrix(path, this.rFacetMatrix);

        /* multiply matrices to get transfer matrix */
        this.internalMatrix.set(this.propMatrices[path.leftFacet.inRegion]);

        // Alternates interface and propagation matrices from left to right; order matters because
        // matrix products do not commute.
        for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {
            this.internalMatrix.rightMultiply(this.matrices[i]);
            this.internalMatrix.rightMultiply(this.propMatrices[i + 1]);
        }

        // Facet matrices wrap the internal product on both sides to give the full left-to-right
        // transfer matrix.
        this.externalMatrix.set(this.lFacetMatrix);
        this.externalMatrix.rightMultiply(this.internalMatrix);
        this.externalMatrix.rightMultiply(this.rFacetMatrix);

        // The magnitude of m11 is stored; propagate later divides by m11, so a zero value would
        // make its results non-finite.
        final double square = this.externalMatrix.m11r * this.externalMatrix.m11r
                + this.externalMatrix.m11i * this.externalMatrix.m11i;
        gain.m11Norm = (float) Math.sqrt(square);
    }

    /**
     * Generate transmission matrices for TM polarized waves.
     */
    private void computeTMMatrices(final OpticalPath path, final OpticalPathGainBehavior gain) {

        // Same ordering as the TE case; only the interface and facet matrices differ.
        for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {
            doTmMatrix(path, i, this.matrices[i]);
        }

        doLeftTmMatrix(path, this.lFacetMatrix);
        doRightTmMatrix(path, this.rFacetMatrix);

        /* multiply matrices to get transfer matrix */
        this.internalMatrix.set(this.propMatrices[path.leftFacet.inRegion]);

        for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; ++i) {
            this.internalMatrix.rightMultiply(this.matrices[i]);
            this.internalMatrix.rightMultiply(this.propMatrices[i + 1]);
        }

        this.externalMatrix.set(this.lFacetMatrix);
        this.externalMatrix.rightMultiply(this.internalMatrix);
        this.externalMatrix.rightMultiply(this.rFacetMatrix);

        final double square = this.externalMatrix.m11r * this.externalMatrix.m11r
                + this.externalMatrix.m11i * this.externalMatrix.m11i;
        gain.m11Norm = (float) Math.sqrt(square);
    }

    /**
     * Generate left facet matrix for TE polarization waves.
     */
    private void doLeftTeMatrix(final OpticalPath path, final Complex2MatrixFast mat) {

        // For TE the cosine ratio p is added to the index ratio; for TM the cosine ratio
        // multiplies the index ratio instead.
        final double p = Math.cos(path.leftRefrAngle) / Math.cos(path.leftIncAngle);
        this.ratio.div(this.indexes[path.leftFacet.inRegion], path.leftIndex);
        // Entries are (p±ratio)/2; with p = 1 and ratio = 1 the sum term is 1 and the difference
        // term 0, giving the identity.
        final double addReal = (p + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (p - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        /* In left facet matrix: direction 1 is outward */
        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Generate left facet matrix for TM polarization waves.
     */
    private void doLeftTmMatrix(final OpticalPath path, final Complex2MatrixFast mat) {

        /*
         * In left facet matrix: direction 1 is outward
         */

        this.ratio.div(this.indexes[path.leftFacet.inRegion], path.leftIndex)
                .mul(Math.cos(path.leftRefrAngle) / Math.cos(path.leftIncAngle));

        // For TM the cosine factor is already folded into ratio, so 1 replaces p in the sum and
        // difference terms.
        final double addReal = (1.0 + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (1.0 - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        // In left facet matrix: direction 1 is outward
        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Generate right facet matrix for TE polarization waves.
     */
    private void doRightTeMatrix(final OpticalPath path, final Complex2MatrixFast mat) {

        final double p = Math.cos(path.rightRefrAngle) / Math.cos(path.rightIncAngle);
        // The right facet puts the outside index over the region's index, the reverse of the left
        // facet's ratio.
        this.ratio.div(new Complex(path.rightIndex, 0.0), path.derived.getIndex(path.rightFacet.inRegion));
        final double addReal = (p + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (p - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        /* In right facet matrix: direction 2 is outward */
        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Generate right facet matrix for TM polarization waves.
     */
    private void doRightTmMatrix(final OpticalPath path, final Complex2MatrixFast mat) {

        /*
         * In right facet matrix: direction 2 is outward
         */

        this.ratio.div(new Complex(path.rightIndex, 0.0), path.derived.getIndex(path.rightFacet.inRegion))
                .mul(Math.cos(path.rightRefrAngle) / Math.cos(path.rightIncAngle));

        final double addReal = (1.0 + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (1.0 - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        /* In right facet matrix: direction 2 is outward */
        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Generate transmission matrix for TE modes, between interface R<sub>n-1</sub> and R<sub>n</sub>.
     *
     * @param path the <code>OpticalPath</code> being calculated
     * @param which the index of the interface R<sub>n-1</sub>
     */
    private void doTeMatrix(final OpticalPath path, final int which, final Complex2MatrixFast mat) {

        final double p = Math.cos(path.refractedAngles[which]) / Math.cos(path.incidenceAngles[which]);
        // The index ratio takes the gain-adjusted index of the next region over the index of
        // region which.
        this.ratio.div(this.indexes[which + 1], path.derived.getIndex(which));
        final double addReal = (p + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (p - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        /* In internal matrices: direction 1 incoming, direction 2 outgoing */
        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Generate TM transmission matrices. Between interfaces R<sub>n-1</sub> and R<sub>n</sub>.
     */
    private void doTmMatrix(final OpticalPath path, final int which, final Complex2MatrixFast mat) {

        /*
         * In internal matrices: direction 1 incoming, direction 2 outgoing
         */

        this.ratio.div(this.indexes[which + 1], path.derived.getIndex(which)).mul(Math.cos(path.refractedAngles[which])
                / Math.cos(path.incidenceAngles[which]));

        final double addReal = (1.0 + this.ratio.real) / 2.0;
        final double addImag = this.ratio.imag / 2.0;
        final double subReal = (1.0 - this.ratio.real) / 2.0;
        final double subImag = -this.ratio.imag / 2.0;

        mat.set(addReal, addImag, subReal, subImag, subReal, subImag, addReal, addImag);
    }

    /**
     * Propagate a wave through the path.
     */
    public void propagateWave(final OpticalPath path, final Complex incident, final OpticalPathGainBehavior gain) {

        // Both passes start from the same incident wave; the second overwrites the wave states
        // created by the first.
        propagate(path, incident, true, gain);
        propagate(path, incident, false, gain);
    }

    /**
     * Propagate a wave through the path.
     */
    private void propagate(final OpticalPath path, final Complex incident, final boolean isTE,
            final OpticalPathGainBehavior gain) {

        double auxR;
        double auxI;

        double incR = incident.real;
        double incI = incident.imag;

        // Fresh wave-state objects are created on each pass, so earlier results held by callers
        // are not altered.
        gain.leftFacetWave = new OpticalPathWaveState();
        gain.rightFacetWave = new OpticalPathWaveState();
        gain.interfaceWaves = new OpticalPathWaveState[this.matrices.length];
        for (int i = 0; i < this.matrices.length; ++i) {
            gain.interfaceWaves[i] = new OpticalPathWaveState();
        }

        /* Calculate first wave magnitudes */
        Complex2MatrixFast mat = this.externalMatrix;
        // Divides the incident wave by m11 to obtain the wave leaving the right facet; this fails
        // if m11 is zero.
        final double denom = mat.m11r * mat.m11r + mat.m11i * mat.m11i;
        double traR = (mat.m11r * incR + mat.m11i * incI) / denom;
        double traI = (mat.m11r * incI - mat.m11i * incR) / denom;

        // No wave enters from the right, so the leftward component starts at zero.
        auxR = 0.0;
        auxI = 0.0;

        // Both branches store the same value, so the polarization flag has no effect here.
        if (isTE) {
            gain.rightFacetWave.rWaveReal = (float) traR;
            gain.rightFacetWave.rWaveImag = (float) traI;
        } else {
            gain.rightFacetWave.rWaveReal = (float) traR;
            gain.rightFacetWave.rWaveImag = (float) traI;
        }

        /* Propagate those waves to first interface */
        mat = this.rFacetMatrix;
        incR = mat.m11r * traR - mat.m11i * traI;
        incI = mat.m11r * traI + mat.m11i * traR;
        double refR = mat.m21r * traR - mat.m21i * traI;
        double refI = mat.m21r * traI + mat.m21i * traR;

        traR = incR;
        traI = incI;
        auxR = refR;
        auxI = refI;

        // Steps from the right facet's region back to the left, so interface waves are filled in
        // decreasing index order.
        for (int i = path.rightFacet.inRegion; i > path.leftFacet.inRegion; --i) {
            /* Calculate values to right of interface i */
            mat = this.propMatrices[i];

            incR = mat.m11r * traR - mat.m11i * traI;
            incI = mat.m11r * traI + mat.m11i * traR;
            refR = mat.m22r * auxR - mat.m22i * auxI;
            refI = mat.m22r * auxI + mat.m22i * auxR;

            // interfaceWaves[i-1] records the waves just right of interface i-1, after propagating
            // through region i.
            gain.interfaceWaves[i - 1].rWaveReal = (float) incR;
            gain.interfaceWaves[i - 1].rWaveImag = (float) incI;
            gain.interfaceWaves[i - 1].lWaveReal = (float) refR;
            gain.interfaceWaves[i - 1].lWaveImag = (float) refI;

            /* Propagate through interface i */
            traR = incR;
            traI = incI;
            auxR = refR;
            auxI = refI;
            mat = this.matrices[i - 1];
            // Applies the full 2×2 complex product, mixing forward and backward components across
            // the interface.
            incR = mat.m11r * traR - mat.m11i * traI + (mat.m12r * auxR - mat.m12i * auxI);
            incI = mat.m11r * traI + mat.m11i * traR + (mat.m12r * auxI + mat.m12i * auxR);
            refR = mat.m21r * traR - mat.m21i * traI + (mat.m22r * auxR - mat.m22i * auxI);
            refI = mat.m21r * traI + mat.m21i * traR + (mat.m22r * auxI + mat.m22i * auxR);

            /* NOTE: We now have values waves that hit interface i in terms of the value to the right of interface i-1 */
            traR = incR;
            traI = incI;
            auxR = refR;
            auxI = refI;
        }

        /* Propagate through left to reach left facet */
        mat = this.propMatrices[path.leftFacet.inRegion];

        incR = mat.m11r * traR - mat.m11i * traI;
        incI = mat.m11r * traI + mat.m11i * traR;
        refR = mat.m22r * auxR - mat.m22i * auxI;
        refI = mat.m22r * auxI + mat.m22i * auxR;

        gain.leftFacetWave.rWaveReal = (float) incR;
        gain.leftFacetWave.rWaveImag = (float) incI;
        gain.leftFacetWave.lWaveReal = (float) refR;
        gain.leftFacetWave.lWaveImag = (float) refI;

        // The left facet matrix gives the outside waves; incR/incI should reproduce the original
        // incident wave.
        traR = incR;
        traI = incI;
        auxR = refR;
        auxI = refI;
        mat = this.lFacetMatrix;
        incR = mat.m11r * traR - mat.m11i * traI + (mat.m12r * auxR - mat.m12i * auxI);
        incI = mat.m11r * traI + mat.m11i * traR + (mat.m12r * auxI + mat.m12i * auxR);
        refR = mat.m21r * traR - mat.m21i * traI + (mat.m22r * auxR - mat.m22i * auxI);
        refI = mat.m21r * traI + mat.m21i * traR + (mat.m22r * auxI + mat.m22i * auxR);

        /*
         * NOTE: at this point incR and incI represent the value of the incoming wave including the reflection from the left facet.
         */

        /* We should reproduce the incident wave as the incoming wave */

        final double norm = incident.norm();

        gain.incidentReal = (float) incR;
        gain.incidentImag = (float) incI;
        gain.reflectedReal = (float) refR;
        gain.reflectedImag = (float) refI;

        // A relative deviation above 1% in either part is only logged and the computed values are
        // still kept; a zero incident norm makes the test divide by zero.
        if (Math.abs(incR - incident.real) / norm > 0.01 || Math.abs(incI - incident.imag) / norm > 0.01) {
            LOG.warning("Incident wave was ", incident, " but after propagation, we had ",
                    new Complex(gain.incidentReal, gain.incidentImag));
        }
    }
}
