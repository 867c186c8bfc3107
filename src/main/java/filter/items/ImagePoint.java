package filter.items;

/**
 * A point in an image, in pixels, with its velocity: the displacement in pixels to the matching
 * point of the next frame (-99999 while unmatched).
 */
public class ImagePoint {

    /** The velocity of a point that is not matched to a point of the next frame. */
    public static final int UNMATCHED = -99999;

    /** The x position. */
    private final int xPos;

    /** The y position. */
    private final int yPos;

    /** The x velocity. */
    private int xVel;

    /** The y velocity. */
    private int yVel;

    /**
     * Constructs a new {@code ImagePoint}.
     *
     * @param theX    the x position
     * @param theY    the y position
     * @param theXVel the x velocity
     * @param theYVel the y velocity
     */
    public ImagePoint(final int theX, final int theY, final int theXVel, final int theYVel) {

        // The position is fixed. The velocity stays mutable so that matching can fill it in after
        // the point is made.
        this.xPos = theX;
        this.yPos = theY;
        this.xVel = theXVel;
        this.yVel = theYVel;
    }

    /**
     * Gets the x position.
     *
     * @return the x position
     */
    public int getXPos() {

        return this.xPos;
    }

    /**
     * Gets the y position.
     *
     * @return the y position
     */
    public int getYPos() {

        return this.yPos;
    }

    /**
     * Gets the x velocity.
     *
     * @return the x velocity
     */
    public int getXVel() {

        return this.xVel;
    }

    /**
     * Gets the y velocity.
     *
     * @return the y velocity
     */
    public int getYVel() {

        return this.yVel;
    }

    /**
     * Sets the velocity.
     *
     * @param theXVel the x velocity
     * @param theYVel the y velocity
     */
    public void setVel(final int theXVel, final int theYVel) {

        this.xVel = theXVel;
        this.yVel = theYVel;
    }
}
