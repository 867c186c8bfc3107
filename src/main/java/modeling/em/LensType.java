package modeling.em;

/**
 * An enumeration of lens types.
 */
public enum LensType {

    /** No lens. */
    none("None", false, false),

    /** Square, planar, and spherical. */
    spherical_plano_convex_square("Spherical, plano-convex, square", false, true),

    /** Round, planar, and spherical. */
    spherical_plano_convex_round("Spherical, plano-convex, round", true, true),

    /** Square, planar, and cylindrical. */
    cylindrical_plano_convex_square("Cylindrical, plano-convex, square", false, false),

    /** Round, planar, and cylindrical. */
    cylindrical_plano_convex_round("Cylindrical, plano-convex, round", true, false);

    /** The label for the lens type. */
    private final String label;

    /** Whether the lens is circular. */
    private final boolean circular;

    /** Whether the lens is spherical (as opposed to cylindrical). */
    private final boolean spherical;

    /**
     * Creates a new {@code LensType}.
     *
     * @param theLabel  the label
     * @param isCircular whether the lens is round (as opposed to square)
     * @param isSpherical whether the lens is spherical (as opposed to cylindrical)
     */
    LensType(final String theLabel, final boolean isCircular, final boolean isSpherical) {

        this.label = theLabel;
        this.circular = isCircular;
        this.spherical = isSpherical;
    }


    /**
     * Gets the label.
     */
    public String getLabel() {

        return this.label;
    }

    /**
     * Gets the lens shape (circular or square).
     */
    public boolean isCircular() {

        return this.circular;
    }

    /**
     * Gets the kind of lens (spherical or cylindrical).
     */
    public boolean isSpherical() {

        return this.spherical;
    }

    /**
     * Returns the label of the lens type.
     */
    @Override
    public String toString() {

        return this.label;
    }
}
