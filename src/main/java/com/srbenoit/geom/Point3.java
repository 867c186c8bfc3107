package com.srbenoit.geom;

/**
 * A point in three dimensions.
 */
public final class Point3 {

    /** The X coordinate. */
    private double posX;

    /** The Y coordinate. */
    private double posY;

    /** The Z coordinate. */
    private double posZ;

    /**
     * Constructs a new {@code Point3} at the origin.
     */
    public Point3() {

        super();
    }

    /**
     * Sets the position.
     *
     * @param theX the X coordinate
     * @param theY the Y coordinate
     * @param theZ the Z coordinate
     */
    public void setPos(final double theX, final double theY, final double theZ) {

        // Values are stored without checks, so NaN or infinite coordinates are kept.
        // Transform3.transformPoint calls this only after all three results are computed, so it
        // may pass the same point as input and output.
        this.posX = theX;
        this.posY = theY;
        this.posZ = theZ;
    }

    /**
     * Gets the X coordinate.
     *
     * @return the X coordinate
     */
    public double getPosX() {

        return this.posX;
    }

    /**
     * Gets the Y coordinate.
     *
     * @return the Y coordinate
     */
    public double getPosY() {

        return this.posY;
    }

    /**
     * Gets the Z coordinate.
     *
     * @return the Z coordinate
     */
    public double getPosZ() {

        return this.posZ;
    }
}
