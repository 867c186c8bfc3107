package com.srbenoit.math.graph;

/**
 * The named (x, y) series of a graph, with the titles of its axes, as a
 * {@code GraphAreaComponent} reads them.
 */
abstract class AbstractFunction {

    /** The title of the x axis. */
    private final String xLabel;

    /** The title of the y axis. */
    private final String yLabel;

    /**
     * Constructs a new {@code AbstractFunction}.
     *
     * @param theXLabel the title of the x axis
     * @param theYLabel the title of the y axis
     */
    AbstractFunction(final String theXLabel, final String theYLabel) {

        // Labels are stored as given. Subclasses must return x and y arrays with at least
        // getNumPoints entries, because the renderer indexes up to that count without checking.
        this.xLabel = theXLabel;
        this.yLabel = theYLabel;
    }

    /**
     * Gets the title of the x axis.
     *
     * @return the title
     */
    final String getXLabel() {

        // The renderer passes this title to drawString, which throws on null.
        return this.xLabel;
    }

    /**
     * Gets the title of the y axis.
     *
     * @return the title
     */
    final String getYLabel() {

        // The renderer draws this title rotated along the left edge, and also passes it to
        // drawString.
        return this.yLabel;
    }

    /**
     * Gets the number of series.
     *
     * @return the number of series
     */
    abstract int getNumSeries();

    /**
     * Gets the number of points of a series.
     *
     * @param series the index of the series
     * @return the number of points
     */
    abstract int getNumPoints(int series);

    /**
     * Gets the x coordinates of a series; only the first {@code getNumPoints} count.
     *
     * @param series the index of the series
     * @return the x coordinates
     */
    abstract double[] getX(int series);

    /**
     * Gets the y coordinates of a series; only the first {@code getNumPoints} count.
     *
     * @param series the index of the series
     * @return the y coordinates
     */
    abstract double[] getY(int series);

    /**
     * Tests whether a series is drawn with markers at its points.
     *
     * @param series the index of the series
     * @return true to draw markers
     */
    abstract boolean hasMarkers(int series);
}
