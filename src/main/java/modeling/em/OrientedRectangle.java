package modeling.em;

/**
 * A rectangle that may be oriented at an angle from the X-Y axis.
 */
public class OrientedRectangle {

    /** The length, WIDTH of the rectangle, measured along the user-perceived width (so does NOT correspond to the data X-axis). */
    private final transient double widthMM;

    /** The height (length) of the rectangle, measured along the user-perceived length (so does NOT correspond to the data Y-axis). */
    private final transient double heightMM;

    /** The center X position of the rectangle. */
    private final transient double centerXMM;

    /** The center Y position of the rectangle. */
    private final transient double centerYMM;

    /** The rotation of the rectangle, defined as the angle measured CCW from the positive X axis, in degrees. */
    private final transient double angleDeg;

    /**
     * Constructs a <code>OrientedRectangle</code> from its size, center, and rotation.
     *
     * @param theWidthMM the width
     * @param theHeightMM the height
     * @param theCenterXMM the center X coordinate
     * @param theCenterYMM the center Y coordinate
     * @param theAngleDeg the rotation angle
     */
    public OrientedRectangle(final double theWidthMM, final double theHeightMM, final double theCenterXMM,
                             final double theCenterYMM, final double theAngleDeg) {

        // NaN is checked explicitly because NaN <= 0.0 is false and would otherwise pass; zero and
        // negative sizes are rejected.
        if (Double.isNaN(theWidthMM) || theWidthMM <= 0.0) {
            throw new IllegalArgumentException("invalid width: " + Double.toString(theWidthMM));
        }
        if (Double.isNaN(theHeightMM) || theHeightMM <= 0.0) {
            throw new IllegalArgumentException("invalid height: " + Double.toString(theHeightMM));
        }

        this.widthMM = theWidthMM;
        this.heightMM = theHeightMM;
        // The center and angle are not validated, so any double, including NaN, is accepted.
        this.centerXMM = theCenterXMM;
        this.centerYMM = theCenterYMM;
        this.angleDeg = theAngleDeg;
    }

    /**
     * Gets the width in mm.
     *
     * @return the width
     */
    public double getWidthMM() {

        return this.widthMM;
    }

    /**
     * Gets the length in mm.
     *
     * @return the length
     */
    public double getLengthMM() {

        // The height field is returned as the length, since height is measured along the
        // user-perceived length.
        return this.heightMM;
    }

    /**
     * Gets the center x-position in mm.
     *
     * @return the center x-position
     */
    public double getCenterXMM() {

        return this.centerXMM;
    }

    /**
     * Gets the center y-position in mm.
     *
     * @return the center y-position
     */
    public double getCenterYMM() {

        return this.centerYMM;
    }

    /**
     * Gets the angle in degrees.
     *
     * @return the angle
     */
    public double getAngleDeg() {

        return this.angleDeg;
    }
}
