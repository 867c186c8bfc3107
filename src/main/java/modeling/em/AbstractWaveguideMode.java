package modeling.em;

/**
 * Superclass for waveguide modes.  This class provides a place to store information about the
 * orthogonal confinement factors for a waveguide mode.
 * <br><br>
 * Orthogonal Confinement Factors ("ocf") for TE and TM modes are stored in arrays that span the
 * regions in a waveguide model. Each array has a length equal to the number of regions in the
 * underlying waveguide model.
 */
public abstract class AbstractWaveguideMode extends AbstractModel {

    /** The model from which this mode was generated. */
    public final transient GrowthStructureModel model;

    /** The total OCF fraction for TE polarization in each layer. */
    public final transient double[] ocfTE;

    /** The total OCF fraction for TM polarization in each layer. */
    public final transient double[] ocfTM;

    /**
     * Constructs a new {@code AbstractWaveguideMode}.
     *
     * @param theModel the model
     * @param effIndex the effective index of this mode
     * @throws IllegalArgumentException if {@code theModel} is null
     */
    public AbstractWaveguideMode(final GrowthStructureModel theModel, final double effIndex) {

        // The effective index also forms the mode's name, for example "n = 3.21".
        super("n = " + effIndex);

        if (theModel == null) {
            throw new IllegalArgumentException("model may not be null");
        }

        this.model = theModel;

        final int numRegions = theModel.getNumRegions();
        // The OCF arrays are indexed by region and sized from the model's region count at
        // construction time; regions added later are not covered.
        this.ocfTE = new double[numRegions];
        this.ocfTM = new double[numRegions];
    }

    /**
     * Gets a modal quality measure, in this case the average of the TE and TM orthogonal
     * confinement factors in the active region of the structure.
     *
     * @return the quality measure (0.0 if no active region could be determined)
     */
    public double getQuality() {

        final int count = this.model.getNumRegions();

        int theLayer = -1;
        double largestReal = 0.0;

        // Find the user-selected active region among the interior layers
        for (int i = 1; i < count - 1; ++i) {
            // Only an interior index counts as active; a value of 0, the last index or out of
            // range falls through to the highest-index rule.
            if (model.getWhichIsActive() == i) {
                theLayer = i;
                break;
            }
        }

        // If there's no user-defined active region, then use the interior layer with the largest
        // index of refraction
        if (theLayer == -1) {
            for (int i = 1; i < count - 1; ++i) {
                final double index = model.getRegion(i).getIndex();
                // The comparison is strict, so the first of several equal indices wins, and an
                // interior index that is not positive is never chosen.
                if (index > largestReal) {
                    largestReal = index;
                    theLayer = i;
                }
            }
        }

        // Return the average OCF in the layer that we determined was the "active region"
        return theLayer == -1 ? 0.0 : (ocfTE[theLayer] + ocfTM[theLayer]) / 2.0;
    }
}
