package math.grapher;

/**
 * A curve given as a list of points.
 */
public class PointListGraph implements IGraphable {

    /** The X coordinates. */
    private final double[] xValues;

    /** The Y coordinates. */
    private final double[] yValues;

    /**
     * Constructs a new {@code PointListGraph}.
     *
     * @param theX the X coordinates
     * @param theY the Y coordinates, one per X coordinate
     */
    public PointListGraph(final double[] theX, final double[] theY) {

        super();

        // The arrays are kept as given, not copied, so later changes to them show in the next
        // graph.
        this.xValues = theX;
        this.yValues = theY;
    }

    /**
     * Gets the X coordinates of the points.
     *
     * @return the X coordinates
     */
    @Override
    public double[] getXValues() {

        return this.xValues;
    }

    /**
     * Gets the Y coordinates of the points.
     *
     * @return the Y coordinates
     */
    @Override
    public double[] getYValues() {

        return this.yValues;
    }
}
