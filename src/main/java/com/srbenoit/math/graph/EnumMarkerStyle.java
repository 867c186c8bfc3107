package com.srbenoit.math.graph;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Styles of the markers drawn at the points of a graph.
 */
public enum EnumMarkerStyle {

    /** A filled square. */
    square;

    /**
     * Makes the marker shape centred on a point.
     *
     * @param x the x coordinate of the centre, in pixels
     * @param y the y coordinate of the centre, in pixels
     * @param size the width and height of the marker, in pixels
     * @return the marker shape
     */
    Shape marker(final double x, final double y, final double size) {

        // The square is centred on (x, y). Size 6 at (10, 10) spans 7 to 13 in each direction.
        return new Rectangle2D.Double(x - size / 2.0, y - size / 2.0, size, size);
    }
}
