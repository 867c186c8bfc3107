package com.srbenoit.geom;

/**
 * A vector in two dimensions.
 */
public class Vector2 {

    /** The X component. */
    private double vecX;

    /** The Y component. */
    private double vecY;

    /**
     * Constructs a new {@code Vector2} equal to the zero vector.
     */
    public Vector2() {

        super();
    }

    /**
     * Sets the components. Subclasses may override this to constrain the vector.
     *
     * @param theX the X component
     * @param theY the Y component
     */
    protected void setVec(final double theX, final double theY) {

        // vectorBetween calls this overridable method, so any constraint a subclass applies there
        // also holds for vectors built from two points.
        this.vecX = theX;
        this.vecY = theY;
    }

    /**
     * Sets this vector to the vector from one point to another.
     *
     * @param from the start point
     * @param to   the end point
     */
    public final void vectorBetween(final Point2 from, final Point2 to) {

        // This uses the overridable setVec rather than writing the fields, so in UnitVector2 the
        // result is the unit vector, not the raw difference.
        setVec(to.getPosX() - from.getPosX(), to.getPosY() - from.getPosY());
    }

    /**
     * Computes the dot product with another vector.
     *
     * @param vec the other vector
     * @return the dot product
     */
    public final double dot(final Vector2 vec) {

        // For two unit vectors, the dot product is the cosine of the angle between them.
        return this.vecX * vec.vecX + this.vecY * vec.vecY;
    }

    /**
     * Gets the X component.
     *
     * @return the X component
     */
    public final double getVecX() {

        return this.vecX;
    }

    /**
     * Gets the Y component.
     *
     * @return the Y component
     */
    public final double getVecY() {

        return this.vecY;
    }
}
