package modeling.microscopy;

import java.awt.Color;
import java.awt.Point;

/**
 * A pixel position with a colour, a site of a {@code BruteForceVoronoi} picture.
 */
public class ColorPoint extends Point {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** The colour. */
    private final Color color;

    /**
     * Constructs a new {@code ColorPoint}.
     *
     * @param theX the X coordinate, in pixels
     * @param theY the Y coordinate, in pixels
     * @param theColor the colour
     */
    public ColorPoint(final int theX, final int theY, final Color theColor) {

        super(theX, theY);

        // The colour is fixed here, but x and y are inherited Point fields and can still change.
        this.color = theColor;
    }

    /**
     * Gets the colour.
     *
     * @return the colour
     */
    public Color getColor() {

        return this.color;
    }
}
