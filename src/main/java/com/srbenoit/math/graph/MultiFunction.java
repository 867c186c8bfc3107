package com.srbenoit.math.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Named series of (x, y) points that grow as points are added.
 */
public class MultiFunction extends AbstractFunction {

    /** The series, in the order they were added. */
    private final List<Series> series;

    /**
     * Constructs a new {@code MultiFunction} with no series.
     *
     * @param xLabel the title of the x axis
     * @param yLabel the title of the y axis
     */
    public MultiFunction(final String xLabel, final String yLabel) {

        super(xLabel, yLabel);

        this.series = new ArrayList<>(4);
    }

    /**
     * Removes every series.
     */
    public void clear() {

        this.series.clear();
    }

    /**
     * Adds an empty series.
     *
     * @param name the name of the series
     * @param markers true to draw markers at the points of the series
     */
    public void addFunction(final String name, final boolean markers) {

        // Names are not checked, so two series may share a name.
        this.series.add(new Series(name, markers));
    }

    /**
     * Appends a point to a series.
     *
     * @param name the name of the series, which {@code addFunction} created
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public void addPoint(final String name, final double x, final double y) {

        // Only the first series with the name gets the point. A name with no series adds nothing
        // and raises no error.
        for (final Series ser : this.series) {
            if (ser.name.equals(name)) {
                ser.add(x, y);
                break;
            }
        }
    }

    /**
     * Gets the number of series.
     *
     * @return the number of series
     */
    @Override
    final int getNumSeries() {

        return this.series.size();
    }

    /**
     * Gets the number of points of a series.
     *
     * @param index the index of the series
     * @return the number of points
     */
    @Override
    final int getNumPoints(final int index) {

        // Use this count rather than the array lengths, because the arrays carry unused slots past
        // it.
        return this.series.get(index).count;
    }

    /**
     * Gets the x coordinates of a series.
     *
     * @param index the index of the series
     * @return the x coordinates
     */
    @Override
    final double[] getX(final int index) {

        // This is the series' live array, not a copy, and it may be longer than getNumPoints.
        // Adding more points can swap in a new array, so a reference held by the caller then goes
        // stale.
        return this.series.get(index).xs;
    }

    /**
     * Gets the y coordinates of a series.
     *
     * @param index the index of the series
     * @return the y coordinates
     */
    @Override
    final double[] getY(final int index) {

        return this.series.get(index).ys;
    }

    /**
     * Tests whether a series is drawn with markers.
     *
     * @param index the index of the series
     * @return true to draw markers
     */
    @Override
    final boolean hasMarkers(final int index) {

        // As in the other getters, the index must be from 0 to getNumSeries() - 1, or List.get
        // throws.
        return this.series.get(index).markers;
    }

    /**
     * One named series.
     */
    private static final class Series {

        /** The name. */
        final String name;

        /** True to draw markers at the points. */
        final boolean markers;

        /** The x coordinates; the first {@code count} are used. */
        double[] xs;

        /** The y coordinates; the first {@code count} are used. */
        double[] ys;

        /** The number of points. */
        int count;

        /**
         * Constructs a new, empty {@code Series}.
         *
         * @param theName the name
         * @param theMarkers true to draw markers at the points
         */
        Series(final String theName, final boolean theMarkers) {

            this.name = theName;
            this.markers = theMarkers;
            // A non-zero starting size is needed because growth doubles the size. Zero would stay
            // zero.
            this.xs = new double[16];
            this.ys = new double[16];
        }

        /**
         * Appends a point.
         *
         * @param x the x coordinate
         * @param y the y coordinate
         */
        void add(final double x, final double y) {

            // Only xs is checked, which works because xs and ys are always resized together and so
            // keep equal lengths. The sizes go 16, 32, 64 and so on.
            if (this.count == this.xs.length) {
                this.xs = Arrays.copyOf(this.xs, this.count * 2);
                this.ys = Arrays.copyOf(this.ys, this.count * 2);
            }

            this.xs[this.count] = x;
            this.ys[this.count] = y;
            ++this.count;
        }
    }
}
