package modeling.em;

/**
 * Describes a single growth structure region.
 */
public final class GrowthStructureRegion {

    /** The name of the region, for display in the UI. */
    private final transient String name;

    /** The index of refraction of the region. */
    private final transient double index;

    /** The thickness of the region, measured in microns. */
    private final transient double thicknessU;

    /**
     * Constructs a new {@code GrowthStructureRegion}.
     *
     * @param theName        the region name
     * @param theIndex       the region index at the vacuum wavelength
     * @param theThicknessU  the region thickness in microns
     */
    public GrowthStructureRegion(final String theName, final double theIndex,
	    final double theThicknessU) {

	// Every region gets a name, so the UI can label it without a null check.
	if (theName == null) {
	    throw new IllegalArgumentException("layer name may not be null");
	}

	// The NaN test is needed because NaN <= 0 is false; infinity still passes.
	if (Double.isNaN(theIndex) || (theIndex <= 0.0)) {
	    throw new IllegalArgumentException("index must be a positive number (value was "
		    + theIndex + ")");
	}

	// Zero or negative thickness is rejected, so each region adds a positive width to the stack.
	if (Double.isNaN(theThicknessU) || (theThicknessU <= 0.0)) {
	    throw new IllegalArgumentException("thickness must be a positive number (value was "
		    + theThicknessU + ")");
	}

	this.name = theName;
	this.index = theIndex;
	this.thicknessU = theThicknessU;
    }

    /**
     * Gets the region name.
     *
     * @return the name
     */
    public String getName() {

	return this.name;
    }

    /**
     * Gets the region index.
     *
     * @return the index
     */
    public double getIndex() {

	return this.index;
    }

    /**
     * Gets the region thickness.
     *
     * @return the thickness
     */
    public double getThicknessU() {

	return this.thicknessU;
    }
}
