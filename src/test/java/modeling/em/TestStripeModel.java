package modeling.em;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import type.Complex;

/**
 * Tests of the "StripeModel" class on a uniform grating.
 */
public class TestStripeModel {

    /** The grating period, in microns. */
    private static final double PERIOD = 0.15;

    /** The number of grating lines. */
    private static final int LINES = 400;

    /**
     * Builds a growth structure with a core layer of the given thickness.
     *
     * @param name the model name
     * @param coreU the core thickness, in microns
     * @param active the index of the active region, or -1 for none
     * @return the growth structure
     */
    private static GrowthStructure structure(final String name, final double coreU,
        final int active) {

        // The two structures built here differ only in core thickness and active region, so the
        // grating's index contrast comes from the core alone.
        return new GrowthStructure(new GrowthStructureModel(name, 3.17, 1.0,
            Arrays.asList(new GrowthStructureRegion("Cladding", 3.2, 1.5),
                new GrowthStructureRegion("Core", 3.45, coreU),
                new GrowthStructureRegion("Cap", 3.2, 0.5)), active));
    }

    /**
     * Tests that a uniform grating of two growth structures at a duty cycle of 0.5 has its Bragg
     * wavelength at 2 * n_eff * period, that its cold-cavity reflectance peaks there, and that a
     * found optical path can be traced again from its entrance angle.
     */
    @Test
    public void testBraggWavelength() {

        final GrowthStructure peak = structure("peak", 0.25, 2);
        final GrowthStructure valley = structure("valley", 0.2, -1);
        final double[] zInts = new double[LINES];
        final double[] angles = new double[LINES];
        final GrowthStructure[] structs = new GrowthStructure[LINES + 1];
        for (int i = 0; i < LINES; ++i) {
            // Each interface lies half a period after the one before, which gives the duty cycle
            // of 0.5: 0.075, 0.15, and so on up to 30.0 for i = 399.
            zInts[i] = PERIOD * (i + 1) / 2.0;
            angles[i] = Math.PI / 2.0;
            // N interfaces bound N + 1 stripes. The peak structure takes the even indexes.
            structs[i] = i % 2 == 0 ? peak : valley;
        }
        // Index 400 is even, so the last stripe keeps the alternation. The model length 0.15 * 401
        // / 2 = 30.075 makes this stripe half a period wide like the rest.
        structs[LINES] = peak;
        // All interfaces and both facets share the angle π/2.
        final StripeModel model = new StripeModel("uniform", PERIOD * (LINES + 1) / 2.0, 10.0,
            Math.PI / 2.0, Math.PI / 2.0, zInts, angles, structs);

        final double bragg = model.estimateBraggWavelength();
        // At duty 0.5 each material fills half of every period, hence the plain average of the two
        // indexes.
        final double nEff = (peak.getEffIndex(bragg) + valley.getEffIndex(bragg)) / 2.0;
        // The estimate refines the indexes once, so it lies within 2 nm of 2 * n_eff * period.
        Assert.assertEquals(2.0 * nEff * PERIOD, bragg, 0.002);

        final Stripe stripe = new Stripe(model, true);
        final OpticalPathMatrices matrices = new OpticalPathMatrices(model);
        final Complex refl = new Complex();
        double best = 0.0;
        double bestWlen = 0.0;
        // 41 wavelengths 0.5 nm apart span the estimate ±10 nm. The step equals the tolerance of
        // the peak check below.
        for (int i = -20; i <= 20; ++i) {
            final double wlen = bragg + i * 0.0005;
            final StripeDerivedData derived = stripe.getDerived(wlen, true);
            derived.computeOpticalPath(true);
            Assert.assertTrue(derived.isPathFound());
            // Matrices come after the path is found and before the waves are propagated. These
            // calls and the gain read all use the same 0.0.
            derived.computeMatrices(matrices, 0.0);
            derived.propagateWaves(matrices, 0.0);
            final OpticalPathGainBehavior gain = derived.getOpticalPath().getGain(0.0);
            refl.set(gain.reflectedReal, gain.reflectedImag);
            // The strict comparison keeps the first of equal maxima.
            if (refl.normSquared() > best) {
                best = refl.normSquared();
                bestWlen = wlen;
            }
        }
        Assert.assertEquals(2.0 * nEff * PERIOD, bestWlen, 0.0005);
        // The squared norm is the reflected power share, so more than half must be reflected at
        // the peak.
        Assert.assertTrue(best > 0.5);

        // Propagating again, after the matrices were computed for other wavelengths, must give the
        // same reflectance.
        final StripeDerivedData again = stripe.getDerived(bestWlen, true);
        // The matrices still hold the last scanned wavelength, bragg + 0.01. Neither the path nor
        // the matrices are computed again for this wavelength before propagating.
        again.propagateWaves(matrices, 0.0);
        final OpticalPathGainBehavior gain = again.getOpticalPath().getGain(0.0);
        refl.set(gain.reflectedReal, gain.reflectedImag);
        Assert.assertEquals(best, refl.normSquared(), 1.0e-4);

        // Tracing the found path's entrance angle again ends at the same exit point.
        final OpticalPath path = again.getOpticalPath();
        // Read before the retrace, since the same facet is read again after it.
        final double exitZ = path.rightFacet.getPosX();
        final double exitY = path.rightFacet.getPosY();
        path.computeUsingAngle(path.leftFacet.angleIn, true);
        // A tolerance of 1e-9 microns asks for the same exit up to rounding.
        Assert.assertEquals(exitZ, path.rightFacet.getPosX(), 1.0e-9);
        Assert.assertEquals(exitY, path.rightFacet.getPosY(), 1.0e-9);
    }
}
