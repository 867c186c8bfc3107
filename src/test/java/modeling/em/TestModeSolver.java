package modeling.em;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of {@code ModeSolver} and {@code HPModeSolver} on a symmetric three-layer slab, and of
 * the effective indexes that {@code GrowthStructure} keeps.
 */
public class TestModeSolver {

    /** The cladding index of the substrate and atmosphere. */
    private static final double CLAD = 3.2;

    /** The core index. */
    private static final double CORE = 3.5;

    /** The core thickness, in microns. */
    private static final double THICK = 0.5;

    /** The vacuum wavelength, in microns. */
    private static final double WLEN = 1.55;

    /** The symmetric slab: cladding, a 0.5 micron core and cladding. */
    private final transient GrowthStructureModel slab = new GrowthStructureModel("slab", CLAD,
            CLAD, List.of(new GrowthStructureRegion("Core", CORE, THICK)), 1);

    /**
     * Finds the single guided mode and compares its effective index with the root of the
     * symmetric slab's even TE equation kx tan(kx d / 2) = gamma, found by bisection.
     */
    @Test
    public void testSlabMode() {

        final List<WaveguideMode> modes = new ModeSolver(this.slab, WLEN).solveForModes();
        Assert.assertEquals(1, modes.size());

        // This is the vacuum wave number 2 pi / lambda, about 4.054 per micron.
        final double kVac = 2.0 * Math.PI / WLEN;
        // A guided mode's effective index lies strictly between the cladding and core indexes,
        // which brackets the root.
        double low = CLAD;
        double high = CORE;
        // After about 52 halvings of the 0.3 interval, low and high stop changing, so 100 is more
        // than enough.
        for (int i = 0; i < 100; ++i) {
            final double mid = (low + high) / 2.0;
            final double kx = kVac * Math.sqrt(CORE * CORE - mid * mid);
            final double gamma = kVac * Math.sqrt(mid * mid - CLAD * CLAD);
            // At mid = CLAD, kx d / 2 = 1.437, which is below pi / 2. So tan stays on one branch
            // and only one even mode exists.
            if (kx * Math.tan(kx * THICK / 2.0) > gamma) {
                low = mid;
            } else {
                high = mid;
            }
        }

        Assert.assertEquals(low, modes.get(0).getEffectiveIndex(), 1.0e-9);
    }

    /**
     * Finds the same mode with {@code HPModeSolver} and compares it with {@code ModeSolver}'s.
     */
    @Test
    public void testHighPrecisionAgrees() {

        final double expected = new ModeSolver(this.slab, WLEN).solveForModes().get(0)
                .getEffectiveIndex();
        final List<HPWaveguideMode> modes = new HPModeSolver(this.slab, WLEN).solveForModes();
        Assert.assertEquals(1, modes.size());
        // The high-precision index, rounded to double, must match within two units in the last
        // place.
        Assert.assertEquals(expected, modes.get(0).getEffectiveIndex().doubleValue(),
                2.0 * Math.ulp(expected));
    }

    /**
     * Tests that a structure of substrate and atmosphere alone derives data with no modes, and
     * that its complex effective index is the substrate index, when first derived and cached.
     */
    @Test
    public void testTwoRegionStructure() {

        final GrowthStructure bare = new GrowthStructure(new GrowthStructureModel("bare", CLAD,
                1.0, List.of(), -1));

        final GrowthStructureDerivedData data = bare.derive(WLEN, false);
        Assert.assertNotNull(data);
        Assert.assertTrue(data.getModes().isEmpty());
        // The first call derives the data and the repeat reads it back. Both must give the
        // substrate index, even at a wavelength never derived.
        Assert.assertEquals(CLAD, bare.getEffIndex(WLEN * 2.0, 0.1).real, 0.0);
        Assert.assertEquals(CLAD, bare.getEffIndex(WLEN * 2.0, 0.1).real, 0.0);
        Assert.assertEquals(0.0, bare.getEffIndex(WLEN, 0.1).imag, 0.0);
    }

    /**
     * Tests that a structure built from stored derived data reports the effective index that
     * derive chose: that of the highest-quality mode of a three-mode guide whose first mode is
     * the least confined in its thin active layer, and the substrate index of a two-region one.
     */
    @Test
    public void testStoredDerivedDataIndex() {

        final GrowthStructureModel guide = new GrowthStructureModel("guide", CLAD, 1.0,
                List.of(new GrowthStructureRegion("Core", 3.45, 1.5),
                        new GrowthStructureRegion("QW", CORE, 0.05)), 2);
        // An active index of -1 goes with a structure that has no layers.
        final GrowthStructureModel bare = new GrowthStructureModel("bare", CLAD, 1.0, List.of(),
                -1);

        for (final GrowthStructureModel model : List.of(guide, bare)) {
            final GrowthStructure solved = new GrowthStructure(model);
            // Built from stored data, the structure must choose the same mode without solving, so
            // the match is exact.
            final GrowthStructure stored = new GrowthStructure(model,
                    List.of(solved.derive(WLEN, false)));
            Assert.assertEquals(model.getName(), solved.getEffIndex(WLEN),
                    stored.getEffIndex(WLEN), 0.0);
        }
    }
}
