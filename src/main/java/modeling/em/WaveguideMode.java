package modeling.em;

import com.srbenoit.math.graph.MultiFunction;

import java.awt.event.ActionListener;

import math.linear.Complex2MatrixFast;

import type.Complex;

/**
 * A guided mode of a layered waveguide. The mode is described per region by
 * Xi and Zeta coefficients, normalized separately for the TE and TM
 * polarizations, and can produce the TE or TM intensity profile along the
 * growth direction.
 */

public class WaveguideMode extends AbstractWaveguideMode {

    /**
     * The top-level tag for XML output describing a WaveguideMode.
     */
    public static final String TOP_XML_TAG = "mode";

    /**
     * The vacuum k-vector magnitude.
     */
    private final transient double kVacuum;

    /**
     * The effective index for this WaveguideMode.
     */
    private final transient double effectiveIndex;

    /**
     * Sigma-sub-real values for each region of the waveguide.
     */
    private final transient double[] sigmaReal;

    /**
     * Sigma-sub-imaginary values for each region of the waveguide.
     */
    private final transient double[] sigmaImag;

    /**
     * Matrix M[n] for each region except the last. The index of this array
     * corresponds to the region index. The array element at index {@code i}
     * is the matrix that takes {@code i^th} region Xi and Zeta values to the
     * Xi and Zeta values of the next region.
     */
    private final transient Complex2MatrixFast[] matrices;

    /**
     * The unnormalized Xi coefficient for each region.
     */
    private final transient Complex[] xi;

    /**
     * The unnormalized Zeta coefficient for each region.
     */
    private final transient Complex[] zeta;

    /**
     * The TE-normalized Xi coefficient for each region.
     */
    private final transient Complex[] xiTE;

    /**
     * The TE-normalized Zeta coefficient for each region.
     */
    private final transient Complex[] zetaTE;

    /**
     * The TM-normalized Xi coefficient for each region.
     */
    private final transient Complex[] xiTM;

    /**
     * The TM-normalized Zeta coefficient for each region.
     */
    private final transient Complex[] zetaTM;

    /**
     * The phase constant (effective index times vacuum wave number).
     */
    private final transient double beta0;

    /**
     * Constructs a {@code WaveguideMode} from a precomputed matrix.
     *
     * @param theModel   model for waveguide
     * @param sigmaReals real parts of sigmas, which are propagation imped.
     * @param sigmaImags imaginary parts of sigmas, which are pert. imped.
     * @param mats       matrices computed along the way, for future use by
     *                   overlap integration
     * @param effIndex   effective index of the mode
     * @param kVac       free-space wave number
     */
    public WaveguideMode(final GrowthStructureModel theModel,
            final double[] sigmaReals, final double[] sigmaImags,
            final Complex2MatrixFast[] mats, final double effIndex,
            final double kVac) throws IllegalArgumentException {

        super(theModel, effIndex);

        this.effectiveIndex = effIndex;
        this.kVacuum = kVac;
        final int numRegions = this.model.getNumRegions();

        // Copy the parameter arrays...
        this.sigmaReal = sigmaReals.clone();
        this.sigmaImag = sigmaImags.clone();
        this.matrices = mats.clone();

        // Do the recursive calculation of xi and zeta
        // Get things set up
        this.xi = new Complex[numRegions];
        this.zeta = new Complex[numRegions];
        this.xiTE = new Complex[numRegions];
        this.zetaTE = new Complex[numRegions];
        this.xiTM = new Complex[numRegions];
        this.zetaTM = new Complex[numRegions];

        // Set up the first region's Xi and Zeta values...
        // Xi_0 = 1, Zeta_0 = 0
        this.xi[0] = new Complex(1.0, 0.0);
        this.zeta[0] = new Complex();
        double real1;
        double imag1;
        double real2;
        double imag2;

        // Do the recursive calculation all the way to the last region...

        for (int i = 0; i < numRegions - 1; i++) {

            // Compute Xi[i+1] = M[i,1,1]*Xi[i] + M[i,1,2]*Zeta[i]

            real1 = this.matrices[i].m11r * this.xi[i].real
                    - this.matrices[i].m11i * this.xi[i].imag;
            imag1 = this.matrices[i].m11r * this.xi[i].imag
                    + this.matrices[i].m11i * this.xi[i].real;
            real2 = this.matrices[i].m12r * this.zeta[i].real
                    - this.matrices[i].m12i * this.zeta[i].imag;
            imag2 = this.matrices[i].m12r * this.zeta[i].imag
                    + this.matrices[i].m12i * this.zeta[i].real;
            this.xi[i + 1] = new Complex(real1 + real2, imag1 + imag2);

            // Compute Zeta[i+1] = M[i,2,1]*Xi[i] + M[i,2,2]*Zeta[i]

            real1 = this.matrices[i].m21r * this.xi[i].real
                    - this.matrices[i].m21i * this.xi[i].imag;
            imag1 = this.matrices[i].m21r * this.xi[i].imag
                    + this.matrices[i].m21i * this.xi[i].real;
            real2 = this.matrices[i].m22r * this.zeta[i].real
                    - this.matrices[i].m22i * this.zeta[i].imag;
            imag2 = this.matrices[i].m22r * this.zeta[i].imag
                    + this.matrices[i].m22i * this.zeta[i].real;
            this.zeta[i + 1] = new Complex(real1 + real2, imag1 + imag2);
        }

        // The "last" region is region index = model.getNumRegions()-1.
        // Its Xi value is set to zero...

        this.xi[numRegions - 1] = new Complex();

        // Copy the Xi and Zeta values into the TE and TM arrays; these
        // copies are normalized below.
        for (int i = 0; i < numRegions; i++) {
            // Separate Complex objects per array, because the normalization below divides the TE
            // and TM copies in place. Sharing objects would scale the raw xi and zeta, and one
            // polarization would be scaled twice.
            this.xiTE[i] = new Complex(this.xi[i]);
            this.zetaTE[i] = new Complex(this.zeta[i]);
            this.xiTM[i] = new Complex(this.xi[i]);
            this.zetaTM[i] = new Complex(this.zeta[i]);
        }

        // Set before normalization because integrateTM reads beta0; moving this line below the TM
        // step would integrate with beta0 still at zero.
        this.beta0 = effIndex * kVac;

        // Normalize the TE mode.
        Complex integral = integrateTE(numRegions);

        // A negative integral.real gives NaN here and is rejected below. Only the real part sets
        // the scale.
        double scale = Math.sqrt(integral.real);

        if (Double.isNaN(scale)) {
            throw new IllegalArgumentException("Unable to integrate TE mode");
        }

        for (int i = 0; i < numRegions; i++) {
            this.xiTE[i].div(scale);
            this.zetaTE[i].div(scale);
            // Each ocf entry is that region's share of integral.real, and integral.real is the sum
            // of those shares. So after this division the entries over all regions add up to 1,
            // e.g. shares 2, 5, 3 become 0.2, 0.5, 0.3.
            this.ocfTE[i] /= integral.real;
        }

        // Normalize the TM mode.
        integral = integrateTM(numRegions);

        scale = Math.sqrt(integral.real);

        if (Double.isNaN(scale)) {
            throw new IllegalArgumentException("Unable to integrate TM mode");
        }

        for (int i = 0; i < numRegions; i++) {
            this.xiTM[i].div(scale);
            this.zetaTM[i].div(scale);
            this.ocfTM[i] /= integral.real;
        }
    }

    /**
     * Constructs a {@code WaveguideMode}.
     *
     * @param theModel   model for waveguide
     * @param effIndex   effective index of the mode
     * @param kVac       free-space wave number
     * @param sigmaReals real parts of sigmas, which are propagation imped.
     * @param sigmaImags imaginary parts of sigmas, which are pert. imped.
     * @param theMatrices matrices
     * @param theXi      xi values
     * @param theZeta    zeta values
     * @param theXiTE    TE xi values
     * @param theZetaTE  TE zeta values
     * @param theXiTM    TM xi values
     * @param theZetaTM  TM zeta values
     * @param theOcfTE   TE overlap-confinement factor
     * @param theOcfTM   TM overlap-confinement factor
     */
    public WaveguideMode(final GrowthStructureModel theModel,
            final double effIndex, final double kVac, final double[] sigmaReals,
            final double[] sigmaImags,
            final Complex2MatrixFast[] theMatrices,
            final Complex[] theXi, final Complex[] theZeta,
            final Complex[] theXiTE, final Complex[] theZetaTE,
            final Complex[] theXiTM, final Complex[] theZetaTM,
            final double[] theOcfTE, final double[] theOcfTM) {
        
        super(theModel, effIndex);

        this.beta0 = effIndex * kVac;
        this.effectiveIndex = effIndex;
        this.kVacuum = kVac;

        this.sigmaReal = sigmaReals.clone();
        this.sigmaImag = sigmaImags.clone();
        this.matrices = theMatrices.clone();

        // Array clones are shallow, so the Complex elements are the caller's objects.
        this.xi = theXi.clone();
        this.zeta = theZeta.clone();
        this.xiTE = theXiTE.clone();
        this.zetaTE = theZetaTE.clone();
        this.xiTM = theXiTM.clone();
        this.zetaTM = theZetaTM.clone();

        // The ocf arrays come from the superclass. Both they and the given arrays must hold at
        // least getNumRegions() entries, or arraycopy throws.
        System.arraycopy(theOcfTE, 0, this.ocfTE, 0, this.model.getNumRegions());
        System.arraycopy(theOcfTM, 0, this.ocfTM, 0, this.model.getNumRegions());
    }

    /**
     * Gets a panel to edit this WaveguideMode. This behavior is not
     * supported - this method will always return {@code null}.
     *
     * @param models          set of models
     * @param listener        an {@code ActionListener} to notify
     * @param forceAnalysis   whether to force analysis
     * @return always returns {@code null}
     */
    @Override
    public AbstractModelPanel getModelPanel(final ModelSet models,
            final ActionListener listener, final boolean forceAnalysis) {

        return null;
    }

    /**
     * Integrates the TE overlap integral from x = region index 0 to
     * region index = model.getNumRegions()-1.
     *
     * @param numLayers number of layers
     * @return the result of the integration
     */
    private Complex integrateTE(final int numLayers) {

        // The per-region integrals are computed inline, reusing the
        // temporary Complex values below.

        Complex b = new Complex();
        Complex s = new Complex();
        Complex integral = new Complex();
        Complex coeff = new Complex();
        // Conjugate products of the Xi and Zeta terms...
        Complex xx = new Complex();
        Complex xz = new Complex();
        Complex zx = new Complex();
        Complex zz = new Complex();
        Complex partial = new Complex();
        Complex term = new Complex();

        // Handle the endpoint term ( i.e. region 0) specially
        double deltaX = this.model.getRegionLowerBound(1)
                - this.model.getRegionLowerBound(0);

        s.set(2.0 * this.sigmaReal[0], 0.0);
        b.mul(s, deltaX).exp();
        xx.conjugate(this.xiTE[0]).mul(this.xiTE[0]);
        // The region 0 share is |xi|^2 * exp(2*sigma*deltaX) / (2*sigma). For example, sigma = 1
        // and deltaX = 0.5 give exp(1)/2, about 1.36, times |xi|^2.
        integral.mul(xx, b).div(s);

        this.ocfTE[0] = integral.real;

        //  Handle the last region specially
        s.set(2.0 * this.sigmaReal[numLayers - 1], 0.0);
        zz.conjugate(this.zetaTE[numLayers - 1]).mul(this.zetaTE[numLayers - 1]);
        // The last region gives |zeta|^2 / (2*sigma), the integral of exp(-2*sigma*x) out to
        // infinity. It is finite only for a positive sigma.
        partial.div(zz, s);
        integral.add(partial);

        this.ocfTE[numLayers - 1] = partial.real;

        // Handle the middle terms. We will do two "halves", separate real
        // and imaginary sigma parts...
        for (int i = 1; i < numLayers - 1; i++) {

            deltaX = this.model.getRegionLowerBound(i + 1)
                    - this.model.getRegionLowerBound(i);

            xx.conjugate(this.xiTE[i]).mul(this.xiTE[i]);
            xz.conjugate(this.zetaTE[i]).mul(this.xiTE[i]);
            zx.conjugate(this.xiTE[i]).mul(this.zetaTE[i]);
            zz.conjugate(this.zetaTE[i]).mul(this.zetaTE[i]);

            // Get the real-sigma part(s)

            s.set(2.0 * this.sigmaReal[i], 0.0);

            // Avoids dividing by s = 0. In the limit, (exp(s*deltaX) - 1)/s tends to deltaX, so
            // the term becomes (|xi|^2 + |zeta|^2)*deltaX.
            if (s.real == 0.0) { // special case for sig real=0
                partial.add(xx, zz).mul(deltaX);
            }
            else {
                coeff.div(xx, s);
                b.mul(s, deltaX).exp().sub(1.0);
                partial.mul(coeff, b);

                coeff.div(zz, s);
                // b.negate(s) overwrites b with -s, so this builds exp(-s*deltaX) - 1 from
                // scratch. The Zeta term enters with the opposite sign.
                b.negate(s).mul(deltaX).exp().sub(1.0);
                partial.sub(coeff.mul(b));

            }

            // Get the imaginary-sigma part(s)
            s.set(0.0, 2.0 * this.sigmaImag[i]);
            // The cross terms oscillate with exp(+-2i*sigmaImag*deltaX). A zero sigmaImag takes
            // the deltaX limit, as in the real case.
            if (s.imag == 0.0) {
                term.add(xz, zx).mul(deltaX);
                partial.add(term);
            }
            else {
                coeff.div(xz, s);
                b.mul(s, deltaX).exp().sub(1.0);
                partial.add(coeff.mul(b));

                coeff.div(zx, s);
                b.negate(s).mul(deltaX).exp().sub(1.0);
                partial.sub(coeff.mul(b));
            }
            // Only the real part of each region's share is kept as its confinement factor.
            this.ocfTE[i] = partial.real;
            integral.add(partial);
        }
        return integral;
    }

    /**
     * Integrates the TM overlap integral from x = region index 0 to
     * region index = model.getNumRegions()-1.
     *
     * @param numLayers number of layers
     * @return the result of the integration
     */
    private Complex integrateTM(final int numLayers) {

        // The per-region integrals are computed inline, reusing the
        // temporary Complex values below.

        Complex b = new Complex();
        Complex s = new Complex();
        Complex products = new Complex();
        Complex integral = new Complex();
        Complex coeff = new Complex();
        // Conjugate products of the Xi and Zeta terms...
        Complex xx = new Complex();
        Complex xz = new Complex();
        Complex zx = new Complex();
        Complex zz = new Complex();
        Complex leading = new Complex();
        Complex partial = new Complex();
        Complex term = new Complex();

        // Handle the endpoint term ( i.e. region 0) specially
        double deltaX = this.model.getRegionLowerBound(1)
                - this.model.getRegionLowerBound(0);

        s.set(2.0 * this.sigmaReal[0], 0.0);
        b.mul(s, deltaX).exp();
        xx.conjugate(this.xiTM[0]).mul(this.xiTM[0]);

        // |sigma|^2 of the region, used with beta0^2 to weight the TM integrand.
        products.set(this.sigmaReal[0] * this.sigmaReal[0]
                + this.sigmaImag[0] * this.sigmaImag[0], 0.0);
        // The TM weight for a real-sigma term is beta0^2 + |sigma|^2, matching beta0^2*|b|^2 +
        // |b'|^2 in populateFunction.
        leading.set(products).add(this.beta0 * this.beta0);

        b.div(s).mul(xx);

        integral.mul(leading, b);

        this.ocfTM[0] = integral.real;

        //  Handle the last region specially
        s.set(2.0 * this.sigmaReal[numLayers - 1], 0.0);
        zz.conjugate(this.zetaTM[numLayers - 1]).mul(this.zetaTM[numLayers - 1]);

        products.set(this.sigmaReal[numLayers - 1] * this.sigmaReal[numLayers - 1]
                + this.sigmaImag[numLayers - 1] * this.sigmaImag[numLayers - 1], 0.0);
        leading.set(products).add(this.beta0 * this.beta0);

        // zz.div(s) changes zz in place. This is harmless because zz is recomputed before its next
        // use.
        partial.mul(leading, zz.div(s));

        integral.add(partial);

        this.ocfTM[numLayers - 1] = partial.real;

        // Handle the middle terms. We will do two "halves", separate real
        // and imaginary sigma parts...
        for (int i = 1; i < numLayers - 1; i++) {

            deltaX = this.model.getRegionLowerBound(i + 1)
                    - this.model.getRegionLowerBound(i);

            xx.conjugate(this.xiTM[i]).mul(this.xiTM[i]);
            xz.conjugate(this.zetaTM[i]).mul(this.xiTM[i]);
            zx.conjugate(this.xiTM[i]).mul(this.zetaTM[i]);
            zz.conjugate(this.zetaTM[i]).mul(this.zetaTM[i]);

            products.set(this.sigmaReal[i] * this.sigmaReal[i]
                    + this.sigmaImag[i] * this.sigmaImag[i], 0.0);
            leading.set(this.beta0 * this.beta0, 0.0).add(products);

            // Get the real-sigma part(s)

            s.set(2.0 * this.sigmaReal[i], 0.0);

            if (s.real == 0.0) { // special case for sig real=0
                // xx.add(zz) overwrites xx. This is harmless because xx is recomputed at the top
                // of each pass.
                partial.mul(leading, xx.add(zz).mul(deltaX));
            }
            else {
                coeff.div(xx, s);
                b.mul(s, deltaX).exp().sub(1.0);
                partial.mul(leading, coeff.mul(b));

                coeff.div(zz, s);
                b.negate(s).mul(deltaX).exp().sub(1.0);
                term.mul(leading, coeff.mul(b));
                partial.sub(term);
            }

            // Get the imaginary-sigma part(s)
            leading.set(this.beta0 * this.beta0, 0.0).sub(products);
            s.set(0.0, 2.0 * this.sigmaImag[i]);
            if (s.imag == 0.0) {
                // leading.mul changes leading in place. It is rebuilt on the next pass before use.
                partial.add(leading.mul(xz.add(zx).mul(deltaX)));
            }
            else {
                coeff.div(xz, s);
                b.mul(s, deltaX).exp().sub(1.0);
                term.mul(leading, coeff.mul(b));
                partial.add(term);

                coeff.div(zx, s);
                b.negate(s).mul(deltaX).exp().sub(1.0);
                term.mul(leading, coeff.mul(b));
                partial.sub(term);
            }
            integral.add(partial);
            this.ocfTM[i] = partial.real;
        }
        return integral;
    }

    /**
     * Computes the TE or TM intensity profile of this mode at the x values
     * given in the points array, stores the results in that array, and adds
     * each point to a series of the given function.
     *
     * @param seriesTitle the title of the series to add.
     * @param xFunction   Function which will have the new series added to it
     * @param wtPoints    array that receives the x-y values along the
     *                    mode; this array will be modified by this method and
     *                    should contain nothing else!
     * @param useTE       {@code true} to compute the TE mode; {@code false}
     *                    to compute the TM mode
     */
    public void populateFunction(final String seriesTitle,
            final MultiFunction xFunction, final double[][] wtPoints,
            final boolean useTE) throws IllegalArgumentException {

        if (xFunction == null) {
            throw new IllegalArgumentException("function may not be null");
        }
        // wtPoints[0] holds the x values and wtPoints[1] receives the y values, so both rows must
        // be the same length.
        if ((wtPoints == null) || (wtPoints.length != 2)
                || (wtPoints[0].length != wtPoints[1].length)) {
            throw new IllegalArgumentException("invalid points array");
        }

        Complex mySigma = new Complex();
        Complex exp1 = new Complex();
        Complex exp2 = new Complex();
        Complex b = new Complex();
        Complex bPrime = new Complex();
        Complex myXi = new Complex();
        Complex myZeta = new Complex();

        double xCoord;
        double yCoord;
        int inRegion;
        double deltaX;
        double indexFactor;
        double index;
        for (int i = 0; i < wtPoints[0].length; i++) {
            xCoord = wtPoints[0][i];

            inRegion = 0;

            // Picks the last region whose lower bound is at or below x, assuming bounds ascend
            // with index. Any x below region 1's bound, including x below region 0's bound, falls
            // in region 0.
            for (int j = 1; j < this.model.getNumRegions(); j++) {
                if (this.model.getRegionLowerBound(j) <= xCoord) {
                    inRegion = j;
                }
            }

            deltaX = xCoord - this.model.getRegionLowerBound(inRegion);
            index = this.model.getRegion(inRegion).getIndex();
            indexFactor = (this.effectiveIndex * this.effectiveIndex) - index * index;
            // sigma = kVacuum * sqrt(neff^2 - n^2). For example, neff = 3.3, n = 3.2 and kVacuum =
            // 1 give about sqrt(0.65), roughly 0.806. It is imaginary where n > neff.
            mySigma.set(indexFactor, 0.0).sqrt().mul(this.kVacuum);

            if (useTE) {

                myXi.set(this.xiTE[inRegion]);
                myZeta.set(this.zetaTE[inRegion]);

                exp1.mul(mySigma, deltaX);
                // exp2 must be copied before exp1 is exponentiated in place, so that it negates
                // sigma*deltaX rather than its exponential.
                exp2.set(exp1);
                exp1.exp(); // Exp[sigma*delX]
                exp2.negate().exp(); // Exp[-sigma*delX]

                myXi.mul(exp1);
                myZeta.mul(exp2);
                // The TE intensity is |xi*exp(sigma*dx) + zeta*exp(-sigma*dx)|^2.
                yCoord = myXi.add(myZeta).normSquared();
            }
            else { // For the TM mode...

                myXi.set(this.xiTM[inRegion]);
                myZeta.set(this.zetaTM[inRegion]);

                exp1.mul(mySigma, deltaX).exp();
                exp2.negate(mySigma).mul(deltaX).exp();

                myXi.mul(exp1);
                myZeta.mul(exp2);
                b.add(myXi, myZeta);
                // bPrime is sigma*(xi*e^(+) - zeta*e^(-)), the x-derivative of b. The TM intensity
                // combines beta0^2*|b|^2 and |b'|^2.
                bPrime.sub(myXi, myZeta).mul(mySigma);

                yCoord = b.normSquared() * this.beta0 * this.beta0
                        + bPrime.normSquared();
            }
            // Writes the result both into wtPoints[1] and into the named series.
            wtPoints[1][i] = yCoord;
            xFunction.addPoint(seriesTitle, xCoord, yCoord);
        }
    }

    /**
     * Getter for effective index.
     *
     * @return this waveguide mode's effective index
     */
    public double getEffectiveIndex() {

        return this.effectiveIndex;
    }

    /**
     * Getter for number of regions.
     *
     * @return the number of regions in this WaveguideMode
     */
    public int getNumRegions() {

        // The region count is the length of sigmaReal, not taken from the model.
        return this.sigmaReal.length;
    }

    /**
     * Getter for sigma.
     *
     * @param index the region index for the desired sigma
     * @return the sigma of the region indexed by index
     */
    public Complex getSigma(final int index) {

        // Builds a new Complex on each call, so edits to the result leave this mode unchanged.
        return new Complex(this.sigmaReal[index], this.sigmaImag[index]);
    }

    /**
     * Getter for TE xi values.
     *
     * @param index region index
     * @return xi(x) for TE mode, at region index
     */
    public Complex getXiTE(final int index) {

        // Returns the stored object itself; changing it alters this mode.
        return this.xiTE[index];
    }

    /**
     * Getter for TE zeta values.
     *
     * @param index region index
     * @return zeta(x) for TE mode, at region index
     */
    public Complex getZetaTE(final int index) {

        return this.zetaTE[index];
    }

    /**
     * Getter for TM xi values.
     *
     * @param index region index
     * @return xi(x) for TM mode, at region index
     */
    public Complex getXiTM(final int index) {

        return this.xiTM[index];
    }

    /**
     * Getter for TM zeta values.
     *
     * @param index region index
     * @return zeta(x) for TM mode, at region index
     */
    public Complex getZetaTM(final int index) {

        return this.zetaTM[index];
    }

    /**
     * Write this WaveguideMode as XML.
     *
     * @return the XML string for this {@code WaveguideMode}
     */
    @Override
    public String toXml() {

        final StringBuilder xml = new StringBuilder(200);

        indent(xml, 2);
        openTag(xml, TOP_XML_TAG);

        appendAttribute(xml, "k0",
                Double.toString(this.kVacuum),
                0);
        appendAttribute(xml, "eff-index",
                Double.toString(this.effectiveIndex),
                0);

        closeTag(xml, false);

        final int count = this.sigmaReal.length;
        for (int i = 0; i < count; ++i) {
            indent(xml, 4);
            openTag(xml, "layer");

            appendAttribute(xml, "index", Integer.toString(i), 0);
            appendAttribute(xml, "sigma-real",
                    Double.toString(this.sigmaReal[i]), 6);
            appendAttribute(xml, "sigma-imag",
                    Double.toString(this.sigmaImag[i]), 0);

            // Only the first count - 1 layers have a matrix, so the last layer has no m
            // attributes.
            if (i < count - 1) {

                appendAttribute(xml, "m11-real",
                        Double.toString(this.matrices[i].m11r), 6);
                appendAttribute(xml, "m11-imag",
                        Double.toString(this.matrices[i].m11i), 0);
                appendAttribute(xml, "m12-real",
                        Double.toString(this.matrices[i].m12r), 0);
                appendAttribute(xml, "m12-imag",
                        Double.toString(this.matrices[i].m12i), 0);
                appendAttribute(xml, "m21-real",
                        Double.toString(this.matrices[i].m21r), 6);
                appendAttribute(xml, "m21-imag",
                        Double.toString(this.matrices[i].m21i), 0);
                appendAttribute(xml, "m22-real",
                        Double.toString(this.matrices[i].m22r), 0);
                appendAttribute(xml, "m22-imag",
                        Double.toString(this.matrices[i].m22i), 0);
            }

            appendAttribute(xml, "xi-real",
                    Double.toString(this.xi[i].real), 6);
            appendAttribute(xml, "xi-imag",
                    Double.toString(this.xi[i].imag), 0);
            appendAttribute(xml, "zeta-real",
                    Double.toString(this.zeta[i].real), 6);
            appendAttribute(xml, "zeta-imag",
                    Double.toString(this.zeta[i].imag), 0);

            appendAttribute(xml, "xi-te-real",
                    Double.toString(this.xiTE[i].real), 6);
            appendAttribute(xml, "xi-te-imag",
                    Double.toString(this.xiTE[i].imag), 0);
            appendAttribute(xml, "zeta-te-real",
                    Double.toString(this.zetaTE[i].real), 6);
            appendAttribute(xml, "zeta-te-imag",
                    Double.toString(this.zetaTE[i].imag), 0);

            appendAttribute(xml, "xi-tm-real",
                    Double.toString(this.xiTM[i].real), 6);
            appendAttribute(xml, "xi-tm-imag",
                    Double.toString(this.xiTM[i].imag), 0);
            appendAttribute(xml, "zeta-tm-real",
                    Double.toString(this.zetaTM[i].real), 6);
            appendAttribute(xml, "zeta-tm-imag",
                    Double.toString(this.zetaTM[i].imag), 0);

            // The ocf values written here are the normalized shares, which sum to 1 per
            // polarization.
            appendAttribute(xml, "ocf-te", Double.toString(this.ocfTE[i]), 6);
            appendAttribute(xml, "ocf-tm", Double.toString(this.ocfTM[i]), 0);

            closeTag(xml, true);
        }

        indent(xml, 2);
        endTag(xml, TOP_XML_TAG);

        return xml.toString();
    }
}
