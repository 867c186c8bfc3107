package modeling.em;

/**
 * Other transient fields used in optical path calculations.
 */
public class OpticalPathTransient {

    /** The angle (theta_0). */
    public transient double angle;

    /** The tangent of the angle. */
    public transient double tanAngle;

    /** The ratio N<sub>l-1</sub>/N<sub>l</sub> between adjacent layers. */
    public transient double n1OverN2;

    /**
     * Constructs an <code>OpticalPathTransient</code>.
     *
     * @param n1 the first portion of the ratio N<sub>l-1</sub>/N<sub>l</sub>
     * @param n2 the second portion of the ratio N<sub>l-1</sub>/N<sub>l</sub>
     * @param theAngle the theta_0 angle
     */
    public OpticalPathTransient(final double n1, final double n2, final double theAngle) {

        this.angle = theAngle;
        this.tanAngle = Math.tan(theAngle);
        setIndexes(n1, n2);
    }

    /**
     * Sets the n<sub>1</sub> and n<sub>2</sub> indices for an event and calculates the N<sub>1</sub> ÷ N<sub>2</sub> ratio. It should not be
     * necessary to call this ever as it is called from the constructor.
     *
     * @param n1 the first portion of the ratio N<sub>l-1</sub>/N<sub>l</sub>
     * @param n2 the second portion of the ratio N<sub>l-1</sub>/N<sub>l</sub>
     */
    public final void setIndexes(final double n1, final double n2) {

        // A zero n2 gives a ratio of 0 instead of infinity or NaN.
        this.n1OverN2 = n2 == 0.0 ? 0.0 : n1 / n2;
    }
}
