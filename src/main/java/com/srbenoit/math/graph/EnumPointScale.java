package com.srbenoit.math.graph;

/**
 * Ways to space sample points over an interval.
 */
public enum EnumPointScale {

    /** Evenly spaced points. */
    linear;

    /**
     * Generates points from {@code min} to {@code max}, both included.
     *
     * @param min the first point
     * @param max the last point
     * @param n the number of points
     * @return a new array of {@code n} points
     */
    public double[] generatePoints(final double min, final double max, final int n) {

        // n of 0 returns an empty array.
        final double[] points = new double[n];

        for (int i = 0; i < n; ++i) {
            // With min 0, max 1 and n 5, this gives 0, 0.25, 0.5, 0.75 and 1.
            points[i] = min + (max - min) * i / (n - 1);
        }

        if (n > 1) {
            // The last point is set exactly to max, which the formula can miss by rounding.
            points[n - 1] = max;
        }

        return points;
    }
}
