package math.grapher;

/**
 * A curve that a {@code Grapher} draws as a line through its points.
 */
public interface IGraphable {

    /**
     * Gets the X coordinates of the points.
     *
     * @return the X coordinates, in drawing order
     */
    double[] getXValues();

    /**
     * Gets the Y coordinates of the points.
     *
     * @return the Y coordinates, one per X coordinate
     */
    double[] getYValues();
}
