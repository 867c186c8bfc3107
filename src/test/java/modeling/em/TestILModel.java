package modeling.em;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of the "ILModel" class.
 */
public class TestILModel {

    /** A 1 mm by 4 mm test region at the origin, not rotated. */
    private static final OrientedRectangle REGION = new OrientedRectangle(1.0, 4.0, 0.0, 0.0, 0.0);

    /**
     * A plano-convex spherical lens (R1 = 50 mm, t = 5 mm, n = 1.5) at psi = 30 degrees, 400 nm
     * light and the sample at z = 10 mm.
     */
    private final transient ILModel spherical = new ILModel("il", new LensModel("lens",
            LensType.spherical_plano_convex_round, 25.0, 50.0, Double.POSITIVE_INFINITY, 5.0, 1.5),
            0.4, 30.0, 10.0, 0.0, REGION);

    /**
     * Tests the spherical lens model against a hand calculation: sin(beta) = 1/3,
     * sin(gamma) = 0.75, F = (t tan(beta) + (R1 - t) tan(psi)) / (tan(gamma) - tan(psi)),
     * H = t tan(beta) + F tan(psi), and the centre period is lambda d / (2 H) with
     * d = sqrt(H^2 + (z - F)^2).
     */
    @Test
    public void testSphericalLens() {

        // tan(beta) = 0.35355 and tan(gamma) = 1.13389. So F = (1.76777 + 25.98076) / (1.13389 -
        // 0.57735) = 49.8587.
        Assert.assertEquals("F", 49.858719983, this.spherical.getBackFocalLengthMM(), 1.0e-8);
        // H = 1.76777 + 49.8587 * 0.57735 = 30.5537.
        Assert.assertEquals("H", 30.553712357, this.spherical.getFociOffsetMM(), 1.0e-8);
        // d = sqrt(30.5537^2 + (10 - 49.8587)^2) = 50.222. So the period is 0.4 * 50.222 / 61.107
        // = 0.32875.
        Assert.assertEquals("period", 0.328745494, this.spherical.getCenterPeriodU(), 1.0e-7);
    }

    /**
     * Tests that with lens type "None" the centre period is lambda / (2 sin(psi)).
     */
    @Test
    public void testNoLens() {

        final LensModel lens = new LensModel("none", LensType.none, 25.0,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 1.0);
        final ILModel model = new ILModel("il", lens, 0.4, 30.0, 0.0, 10.0, REGION);

        // With psi = 30 degrees, 0.4 / (2 * 0.5) = 0.4.
        Assert.assertEquals("period", 0.4, model.getCenterPeriodU(), 1.0e-7);
    }

    /**
     * Tests that turning a test region off the pattern's centre by 180 degrees, which swaps its
     * left and right edges, turns the sign of its longitudinal chirp.
     */
    @Test
    public void testLongitudinalChirpSign() {

        final double[] chirps = new double[2];
        for (int i = 0; i < 2; ++i) {
            // This is a 4 by 1 region at x = 5, turned by 0 and then 180 degrees.
            chirps[i] = new ILModel("il", this.spherical.getLens(), 0.4, 30.0, 10.0, 0.0,
                    new OrientedRectangle(4.0, 1.0, 5.0, 0.0, 180.0 * i)).getLongitudinalChirpU();
        }

        // A clearly nonzero chirp keeps the sign check below meaningful.
        Assert.assertTrue(chirps[0] > 0.001);
        Assert.assertEquals(-chirps[0], chirps[1], 1.0e-9);
    }

    /**
     * Tests that a ray whose direction is twice a unit long meets fringe 100 of a 0.4 micron
     * grating, 0.04 mm from the start, at ray parameter 0.02.
     */
    @Test(timeout = 10000)
    public void testIntersectRayWithLongDirection() {

        final LensModel lens = new LensModel("none", LensType.none, 25.0,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 1.0);
        final ILModel model = new ILModel("il", lens, 0.4, 30.0, 0.0, 10.0, REGION);

        // Fringe 100 of a 0.4 period lies 40 microns, or 0.04 mm, along x. The direction is 2
        // long, so the parameter is 0.04 / 2.
        Assert.assertEquals(0.02, model.intersectRayWithGrating(100.0, 0.0, 0.0, 2.0, 0.0),
                1.0e-9);
    }

    /**
     * Tests that the spherical lens model's chirp report holds 21 period rows, then the lateral
     * chirp, then 21 longitudinal chirp rows and a footnote of lines of their own.
     */
    @Test
    public void testAnalyze() {

        final List<String> lines = Arrays.asList(this.spherical.doAnalyze().split("\r\n"));

        // The dash line underlines the period table header. Row 21 after it is the last period
        // row.
        final int first = lines.indexOf("-----------------------  ------------------  "
                + "------------------  --------------------");
        Assert.assertTrue("period rows",
                lines.get(first + 21).matches("4\\.0 +0\\.0 +2\\.0 +3\\d\\d\\.\\d+ *"));
        Assert.assertTrue("lateral chirp",
                lines.get(first + 22).startsWith("TOTAL LATERAL CHIRP: "));

        final int second = lines.indexOf("-----------------------  ------------------------  "
                + "-----------------------");
        Assert.assertTrue("chirp rows", lines.get(second + 21).startsWith("4.0 "));
        // The footnote's wrapped lines each count as one report line, so its second line is at
        // offset 23.
        Assert.assertEquals("footnote", "  of the device and at the left and right edges, then "
                + "choosing the edge with the", lines.get(second + 23));
    }
}
