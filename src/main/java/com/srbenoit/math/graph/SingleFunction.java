package com.srbenoit.math.graph;

/**
 * A {@code MultiFunction} that its callers fill with a single series.
 */
public class SingleFunction extends MultiFunction {

    /**
     * Constructs a new {@code SingleFunction} with no series.
     *
     * @param xLabel the title of the x axis
     * @param yLabel the title of the y axis
     */
    public SingleFunction(final String xLabel, final String yLabel) {

        // This adds nothing to MultiFunction. Nothing here limits the number of series, so keeping
        // to one is up to the callers.
        super(xLabel, yLabel);
    }
}
