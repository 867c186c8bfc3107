package modeling.em;

import com.srbenoit.geom.Point2;

/**
 * Interface data for an OpticalPath. Remembers the output angle.
 * 
 */
public class OpticalPathInterface extends Point2 {

    /** A serial UID. */
    private static final long serialVersionUID = -6643733176870389450L;

    /**
     * The angle at which the ray leaves the interface after refraction.
     */
    public transient float angleOut;
}
