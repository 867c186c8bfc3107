package math.optimizers;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of the "Optimizer" class.
 */
public class TestOptimizer {

    /**
     * A Rosenbrock valley with its minimum at (0.5, 0.25).
     */
    private static final class Rosenbrock implements IOptimizable {

        /**
         * Gets the number of parameters.
         *
         * @return 2
         */
        @Override
        public int dimension() {

            // This must match the length of p that evaluate reads, which is p[0] and p[1].
            return 2;
        }

        /**
         * Evaluates the function.
         *
         * @param p the parameters
         * @return the value
         */
        @Override
        public OutputValue evaluate(final double[] p) {

            final OutputValue output = new OutputValue();
            // Both terms are zero only at x = 0.5 and y = x * x = 0.25, where the value is 0.
            // Elsewhere the value is positive.
            output.setValue((0.5 - p[0]) * (0.5 - p[0])
                + 100.0 * (p[1] - p[0] * p[0]) * (p[1] - p[0] * p[0]));

            return output;
        }

        /**
         * Does nothing.
         *
         * @param p the parameters
         */
        @Override
        public void updatedParameters(final double[] p) {

            // Nothing to precompute
        }
    }

    /**
     * Tests that the optimizer, called as the diffusion analysis calls it, finds the minimum.
     *
     * @throws FailedToConvergeException if the optimizer fails
     */
    @Test
    public void testRosenbrock() throws FailedToConvergeException {

        final double[] result = new Optimizer(new Rosenbrock(), new double[] {0.1, 0.1}, false)
            .optimize(new double[] {1.0, 1.0}, 3);

        // The 1.0E-5 tolerance must hold although the Rosenbrock valley is long, narrow and flat
        // along its floor.
        Assert.assertEquals(0.5, result[0], 1.0E-5);
        Assert.assertEquals(0.25, result[1], 1.0E-5);
    }
}
