package modeling.em;

import com.srbenoit.geom.Point2;

/**
 * Facet data for an OpticalPath. Remembers the region in which the input ray
 * was launched (the index of the well above it) and the input/reflected angles.
 * 
 */
public class OpticalPathFacet extends Point2 {

    /** A serial UID. */
    private static final long serialVersionUID = 6967717979318652742L;

    /** The region in which the optical ray starts out (a QW number). */
    public transient int inRegion;

    /** The angle at which the ray LEAVES the source (0 is horizontal). */
    public transient float angleIn;

    /** The angle at which the ray ENTERS the optical cavity (0 is horizontal). */
    public transient float angleOut;

    /**
     * Constructs a new OpticalPathFacet.
     * 
     * @param region
     *            the region to which the facet belongs
     */
    public OpticalPathFacet(final int region) {
        super();

        // Holds the region the ray is in at this facet: the launch region on the left, the exit
        // region on the right.
        this.inRegion = region;
    }
}
