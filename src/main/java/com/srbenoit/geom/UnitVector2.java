package com.srbenoit.geom;

/**
 * A vector in two dimensions whose length is always 1.
 */
public final class UnitVector2 extends Vector2 {

    /**
     * Constructs a new {@code UnitVector2} along the X axis.
     */
    public UnitVector2() {

        super();

        // This goes through the overriding setVec, so the stored vector is normalized like any
        // other.
        setVec(1.0, 0.0);
    }

    /**
     * Sets the direction; the components are scaled to length 1 (a zero vector gives NaN).
     *
     * @param theX the X component of a vector in the direction
     * @param theY the Y component of a vector in the direction
     */
    @Override
    public void setVec(final double theX, final double theY) {

        // The components are divided by the length, so (3, 4) becomes (0.6, 0.8). A zero vector
        // divides 0 by 0 and gives NaN components.
        final double len = Math.hypot(theX, theY);

        super.setVec(theX / len, theY / len);
    }

    /**
     * Sets this vector to the unit vector pointing from one point toward another.
     *
     * @param from the start point
     * @param to   the point toward which to point
     */
    public void pointAt(final Point2 from, final Point2 to) {

        // vectorBetween calls setVec, which this class overrides, so the difference between the
        // points is normalized.
        vectorBetween(from, to);
    }
}
