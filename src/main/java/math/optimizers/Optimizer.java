package math.optimizers;

import java.util.Arrays;

import com.srbenoit.log.LoggedObject;

/**
 * Minimises an {@code IOptimizable} with the Nelder-Mead downhill simplex. Values that are out of
 * range, infinite or NaN count as +infinity, so the simplex moves away from them.
 */
public class Optimizer extends LoggedObject {

    /** The relative spread of the simplex values at which a search has converged. */
    private static final double TOLERANCE = 1.0E-12;

    /** The absolute spread at which a search has converged, for minimum values near zero. */
    private static final double TINY = 1.0E-20;

    /** The most function evaluations in one search. */
    private static final int MAX_EVALUATIONS = 10000;

    /** The function to minimise. */
    private final IOptimizable function;

    /** The offset of each parameter that builds the initial simplex around a start point. */
    private final double[] steps;

    /** True to log the best point of each round at the FINE level. */
    private final boolean verbose;

    /**
     * Constructs a new {@code Optimizer}.
     *
     * @param theFunction the function to minimise
     * @param initialSteps the initial step of each parameter
     * @param isVerbose true to log the best point of each round at the FINE level
     */
    public Optimizer(final IOptimizable theFunction, final double[] initialSteps,
        final boolean isVerbose) {

        super();

        this.function = theFunction;
        // Cloned, so later changes to the caller's array do not change the simplex steps.
        this.steps = initialSteps.clone();
        this.verbose = isVerbose;
    }

    /**
     * Finds the parameters that minimise the function. The search runs {@code rounds} times, each
     * one from a fresh simplex around the best point so far, so that a simplex that collapsed
     * early is rebuilt.
     *
     * @param start the start parameters
     * @param rounds the number of searches
     * @return the best parameters found
     * @throws FailedToConvergeException if a search does not converge, or no parameter the
     *         search tries is in range
     */
    public double[] optimize(final double[] start, final int rounds)
        throws FailedToConvergeException {

        // Cloned, so with zero or fewer rounds a copy of the start is returned, never the caller's
        // array.
        double[] best = start.clone();

        for (int round = 1; round <= rounds; ++round) {
            best = this.search(best);
            // Told once per round, with the best vertex of that round.
            this.function.updatedParameters(best);
            if (this.verbose) {
                LOG.fine("Optimizer round ", Integer.toString(round), ": ",
                    Arrays.toString(best));
            }
        }

        return best;
    }

    /**
     * Runs one Nelder-Mead search.
     *
     * @param start the start parameters, one vertex of the initial simplex
     * @return the best vertex once the values of the simplex agree
     * @throws FailedToConvergeException if the search does not converge, or every vertex is out
     *         of range
     */
    private double[] search(final double[] start) throws FailedToConvergeException {

        final int dim = this.function.dimension();
        // There are dim + 1 vertices: the start, and one more for each parameter shifted by its
        // step. With start (1, 1) and steps (0.5, 0.2) they are (1, 1), (1.5, 1) and (1, 1.2).
        final double[][] simplex = new double[dim + 1][];
        final double[] values = new double[dim + 1];

        for (int i = 0; i <= dim; ++i) {
            simplex[i] = start.clone();
            if (i > 0) {
                // Both steps and start need at least dimension() entries.
                simplex[i][i - 1] += this.steps[i - 1];
            }
            values[i] = this.value(simplex[i]);
        }
        int evaluations = dim + 1;

        while (true) {
            int best = 0;
            int worst = 0;
            // Comparisons are strict, so ties keep the lowest index; if all values are equal, best
            // and worst are both 0.
            for (int i = 1; i <= dim; ++i) {
                if (values[i] < values[best]) {
                    best = i;
                }
                if (values[i] > values[worst]) {
                    worst = i;
                }
            }

            // Every vertex is out of range or NaN, so there is no direction to move in.
            if (values[best] == Double.POSITIVE_INFINITY) {
                throw new FailedToConvergeException("No parameters in range near "
                    + Arrays.toString(start));
            }
            // The finite check is needed because with an infinite worst both sides are +infinity
            // and the test would pass. With worst 1.0 and best 0.9999999999995, the spread is
            // 1e-12 and the bound is about 2e-12, so the search stops.
            if (values[worst] < Double.POSITIVE_INFINITY
                && 2.0 * (values[worst] - values[best]) <= TOLERANCE
                * (Math.abs(values[worst]) + Math.abs(values[best])) + TINY) {
                return simplex[best];
            }
            // Tested after convergence, so a search that converges at the limit still returns. A
            // shrink adds dim evaluations, so the count can pass the limit.
            if (evaluations >= MAX_EVALUATIONS) {
                throw new FailedToConvergeException("No convergence in " + evaluations
                    + " evaluations");
            }

            // The second worst starts at best and is chosen among the vertices other than the
            // worst. The centroid is the mean of those same dim vertices.
            int second = best;
            final double[] centroid = new double[dim];
            for (int i = 0; i <= dim; ++i) {
                if (i != worst) {
                    if (values[i] > values[second]) {
                        second = i;
                    }
                    for (int j = 0; j < dim; ++j) {
                        centroid[j] += simplex[i][j] / dim;
                    }
                }
            }

            // Reflects the worst vertex through the centroid: centroid - (worst - centroid).
            final double[] reflected = along(centroid, simplex[worst], -1.0);
            final double reflectedValue = this.value(reflected);
            ++evaluations;

            if (reflectedValue < values[best]) {
                // The expansion lies twice as far beyond the centroid. It is kept only if it beats
                // the reflection.
                final double[] expanded = along(centroid, simplex[worst], -2.0);
                final double expandedValue = this.value(expanded);
                ++evaluations;
                if (expandedValue < reflectedValue) {
                    simplex[worst] = expanded;
                    values[worst] = expandedValue;
                } else {
                    simplex[worst] = reflected;
                    values[worst] = reflectedValue;
                }
            } else if (reflectedValue < values[second]) {
                simplex[worst] = reflected;
                values[worst] = reflectedValue;
            } else {
                // If the reflection beats the worst, contract outside, halfway to the reflection.
                // Otherwise contract inside, halfway to the worst.
                final boolean outside = reflectedValue < values[worst];
                final double[] contracted = along(centroid, simplex[worst], outside ? -0.5 : 0.5);
                final double contractedValue = this.value(contracted);
                ++evaluations;
                if (contractedValue < (outside ? reflectedValue : values[worst])) {
                    simplex[worst] = contracted;
                    values[worst] = contractedValue;
                } else {
                    // The contraction failed, so every vertex but the best moves halfway toward
                    // the best. The best keeps its value and is not evaluated again.
                    for (int i = 0; i <= dim; ++i) {
                        if (i != best) {
                            simplex[i] = along(simplex[best], simplex[i], 0.5);
                            values[i] = this.value(simplex[i]);
                        }
                    }
                    evaluations += dim;
                }
            }
        }
    }

    /**
     * Evaluates the function, giving +infinity where it is out of range or NaN.
     *
     * @param parameters the parameters
     * @return the value to minimise
     */
    private double value(final double[] parameters) {

        final OutputValue output = this.function.evaluate(parameters);
        final double result = output.getValue();

        // NaN becomes +infinity, because every comparison with NaN is false and it would never be
        // ordered.
        return output.isOutOfRange() || Double.isNaN(result) ? Double.POSITIVE_INFINITY : result;
    }

    /**
     * Computes the point {@code from + factor * (to - from)}.
     *
     * @param from the point at factor 0
     * @param to the point at factor 1
     * @param factor the factor
     * @return the new point
     */
    private static double[] along(final double[] from, final double[] to, final double factor) {

        // The length follows from; to must be at least as long.
        final double[] result = new double[from.length];
        for (int i = 0; i < from.length; ++i) {
            result[i] = from[i] + factor * (to[i] - from[i]);
        }

        return result;
    }
}
