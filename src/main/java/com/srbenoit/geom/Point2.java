package com.srbenoit.geom;

import java.io.Serializable;

/**
 * A point in two dimensions.
 */
public class Point2 implements Serializable {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** The X coordinate. */
    private double posX;

    /** The Y coordinate. */
    private double posY;

    /**
     * Constructs a new {@code Point2} at the origin.
     */
    public Point2() {

        super();
    }

    /**
     * Constructs a new {@code Point2} at the position of another point.
     *
     * @param src the point whose coordinates to copy
     */
    public Point2(final Point2 src) {

        super();

        // The coordinates are copied as values, so later changes to src do not move this point.
        this.posX = src.posX;
        this.posY = src.posY;
    }

    /**
     * Sets the position.
     *
     * @param theX the X coordinate
     * @param theY the Y coordinate
     */
    public final void setPos(final double theX, final double theY) {

        this.posX = theX;
        this.posY = theY;
    }

    /**
     * Sets the position to that of another point.
     *
     * @param src the point whose coordinates to copy
     */
    public final void setPos(final Point2 src) {

        this.posX = src.posX;
        this.posY = src.posY;
    }

    /**
     * Gets the X coordinate.
     *
     * @return the X coordinate
     */
    public final double getPosX() {

        return this.posX;
    }

    /**
     * Gets the Y coordinate.
     *
     * @return the Y coordinate
     */
    public final double getPosY() {

        return this.posY;
    }

    /**
     * Moves the point by a multiple of a vector; with a unit vector, the distance is a length.
     *
     * @param dir  the direction
     * @param dist the multiple of the direction by which to move
     */
    public final void move(final Vector2 dir, final double dist) {

        // The point moves by dist times each component, and dir is only read. With dir (0.6, 0.8)
        // and dist 5, the point moves by (3, 4).
        this.posX += dir.getVecX() * dist;
        this.posY += dir.getVecY() * dist;
    }

    /**
     * Computes the distance to another point.
     *
     * @param other the other point
     * @return the Euclidean distance
     */
    public final double dist(final Point2 other) {

        // Math.hypot avoids the overflow and underflow that squaring large or tiny differences
        // directly could cause. From (0, 0) to (3, 4) the result is 5.
        return Math.hypot(other.posX - this.posX, other.posY - this.posY);
    }
}
