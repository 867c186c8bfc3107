package com.srbenoit.math.graph;

import java.util.Arrays;

/**
 * Named series sampled at the points of one shared domain. The domain and every value start as
 * NaN; a NaN value is a gap in its series.
 */
public class DiscreteFunction extends AbstractFunction {

    /** The domain, shared by every series. */
    private double[] domain;

    /** The names of the series. */
    private String[] names;

    /** The values of each series at the domain points. */
    private double[][] values;

    /**
     * Constructs a new {@code DiscreteFunction}.
     *
     * @param xLabel the title of the x axis
     * @param yLabel the title of the y axis
     * @param n the number of domain points
     * @param seriesNames the names of the series (may be empty)
     */
    public DiscreteFunction(final String xLabel, final String yLabel, final int n,
        final String[] seriesNames) {

        super(xLabel, yLabel);

        // reset is final, so calling it from the constructor cannot reach a subclass override.
        reset(n, seriesNames);
    }

    /**
     * Replaces the domain and every series with new ones, all NaN.
     *
     * @param n the number of domain points
     * @param seriesNames the names of the series (may be empty)
     */
    public final void reset(final int n, final String[] seriesNames) {

        // New arrays are made here, so arrays returned earlier by getDomain or getValues no longer
        // belong to this function.
        this.domain = new double[n];
        Arrays.fill(this.domain, Double.NaN);
        // The names are cloned, so later changes to the caller's array do not rename series. A
        // null array throws NullPointerException here.
        this.names = seriesNames.clone();
        // An empty names array gives no series, and n of 0 gives empty series. A negative n throws
        // NegativeArraySizeException.
        this.values = new double[seriesNames.length][n];

        for (final double[] row : this.values) {
            Arrays.fill(row, Double.NaN);
        }
    }

    /**
     * Gets the domain array itself, which callers write into.
     *
     * @return the domain
     */
    public double[] getDomain() {

        // Writes into this array show on the next render, because the renderer reads it by
        // reference.
        return this.domain;
    }

    /**
     * Gets the value array of a series itself, which callers write into.
     *
     * @param series the index of the series
     * @return the values
     */
    public double[] getValues(final int series) {

        return this.values[series];
    }

    /**
     * Gets the value array of a series itself, which callers write into.
     *
     * @param seriesName the name of the series
     * @return the values, or null if there is no series of that name
     */
    public double[] getValues(final String seriesName) {

        // Names match with equals. The first series wins if a name repeats, and a null name
        // matches a null entry.
        final int index = Arrays.asList(this.names).indexOf(seriesName);

        return index == -1 ? null : this.values[index];
    }

    /**
     * Sets one value of a series.
     *
     * @param series the index of the series
     * @param index the index of the domain point
     * @param y the value (NaN for a gap)
     */
    public void setPointByIndex(final int series, final int index, final double y) {

        this.values[series][index] = y;
    }

    /**
     * Gets the number of series.
     *
     * @return the number of series
     */
    @Override
    final int getNumSeries() {

        return this.values.length;
    }

    /**
     * Gets the number of points of a series.
     *
     * @param series the index of the series
     * @return the number of domain points
     */
    @Override
    final int getNumPoints(final int series) {

        // Every series has the domain's length, because all series share one domain.
        return this.domain.length;
    }

    /**
     * Gets the x coordinates of a series.
     *
     * @param series the index of the series
     * @return the domain
     */
    @Override
    final double[] getX(final int series) {

        // The same domain array is returned for every series index.
        return this.domain;
    }

    /**
     * Gets the y coordinates of a series.
     *
     * @param series the index of the series
     * @return the values
     */
    @Override
    final double[] getY(final int series) {

        return this.values[series];
    }

    /**
     * Tests whether a series is drawn with markers.
     *
     * @param series the index of the series
     * @return always true
     */
    @Override
    final boolean hasMarkers(final int series) {

        // Markers actually appear only when the graph's marker size is above 0.
        return true;
    }
}
