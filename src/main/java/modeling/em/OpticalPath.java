package modeling.em;

import com.srbenoit.log.LoggedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A model of an optical path (possibly with lateral translations as well as
 * (possibly moving) interfaces between indexes of refraction.
 * 
 */

public class OpticalPath extends LoggedObject {

    /** Pi/2 */
    private final static double HALF_PI = Math.PI / 2.0;

    /**
     * The stripe data from which this optical path was derived (from the
     * StripeModel in the StripeSimulation).
     */
    public transient StripeDerivedData derived;

    /** The fraction of the way across the stripe from left to right [0..1]. */
    private final transient double position;

    /** The number of quantum well lines (read from the stripe model). */
    public transient int numLines;

    /** Index of refraction left of the facet (cavity index when matched, 1 otherwise). */
    public transient double leftIndex;

    /** Index of refraction right of the facet (cavity index when matched, 1 otherwise). */
    public transient double rightIndex;

    /** The left facet. */
    public transient OpticalPathFacet leftFacet;

    /** Incidence angle (relative to the normal) for left facet. */
    public transient float leftIncAngle;

    /** Angle of refraction for left facet. */
    public transient float leftRefrAngle;

    /** The transient at the left facet. */
    public transient OpticalPathTransient leftTransient;

    /** The right facet. */
    public transient OpticalPathFacet rightFacet;

    /** Incidence angle (relative to the normal) for right facet. */
    public transient float rightIncAngle;

    /** Angle of refraction for right facet. */
    public transient float rightRefrAngle;

    /** The transient at the right facet. */
    public transient OpticalPathTransient rightTransient;

    /** Each interface. */
    public transient OpticalPathInterface[] interfaces;

    /**
     * Incidence angles (relative to the normal) for each interface.
     */
    public transient float[] incidenceAngles;

    /** Angles of refraction for each interface. */
    public transient float[] refractedAngles;

    /** Each transient (a model of differences between indexes of refraction). */
    public transient OpticalPathTransient[] transients;

    /** The (vacuum) wave number. */
    public final transient double k0;

    /**
     * True for TE-polarized light (electric field parallel to facet), false for
     * TM (magnetic field parallel to facet).
     */
    public final transient boolean isTE;

    /** The cache of gain data. */
    private final transient Map<Double, OpticalPathGainBehavior> gains;

    /**
     * Constructs a new OpticalPath.
     * 
     * @param theDerived
     *            the StripeDerivedData from which to derive the optical path
     *            data
     * @param thePosition
     *            the fraction of the way across stripe, from left facet [0..1]
     * @param te
     *            true to use TE-polarized light, false to use TM
     */
    public OpticalPath(final StripeDerivedData theDerived,
            final double thePosition, final boolean te) {

        super();

        this.derived = theDerived;
        // Fraction 0 is the left edge, 0.5 the centre and 1 the right edge of the stripe; compute
        // turns it into a signed offset from the centre.
        this.position = thePosition;
        this.isTE = te;
        // Keyed by boxed Double, so two gains that differ only in the last bit get separate
        // entries; cleared only by die.
        this.gains = new HashMap<Double, OpticalPathGainBehavior>(50);

        // Compute the vacuum wave number k0.
        this.k0 = 2.0 * Math.PI / theDerived.getWavelength();

        this.numLines = theDerived.getModel().getNumLines();
        this.leftIndex = 1.0;
        this.rightIndex = 1.0;
        this.leftFacet = new OpticalPathFacet(0);
        // The right facet starts in the region past the last line, numLines; findExitY overwrites
        // this on every trace.
        this.rightFacet = new OpticalPathFacet(this.numLines);

        // One interface, incidence angle and refracted angle per quantum well line, all indexed by
        // line number i.
        this.interfaces = new OpticalPathInterface[this.numLines];
        for (int i = 0; i < this.numLines; ++i) {
            this.interfaces[i] = new OpticalPathInterface();
        }

        this.incidenceAngles = new float[this.numLines];
        this.refractedAngles = new float[this.numLines];
    }

    /**
     * Retrieves gain behavior data for the specified gain.
     * 
     * @param gain
     *            the gain to retrieve data for
     * @return the gain data
     */
    public OpticalPathGainBehavior getGain(final double gain) {

        // Lookup and insert are not synchronized; a HashMap shared across threads here would need
        // outside locking.
        final Double key = Double.valueOf(gain);
        OpticalPathGainBehavior gainBehavior = this.gains.get(key);

        if (gainBehavior == null) {
            gainBehavior = new OpticalPathGainBehavior(gain);
            this.gains.put(key, gainBehavior);
        }

        return gainBehavior;
    }

    /**
     * Computes the path for the source position, searching for an entrance
     * angle at which the ray exits at the rightmost point of the stripe.
     * 
     * @param wlen
     *            the wavelength
     * @param tolerance
     *            the tolerance in location of rightmost line factor
     * @param match
     *            true if emitted light should match the indexes on the ends
     *            (MLA)
     * @return true if the computation was performed (and successful), false if
     *         the structure prevents light from reaching the right end, or if a
     *         solution cannot be found
     */
    public boolean compute(final double wlen, final double tolerance,
            final boolean match) {

        final StripeModel model = this.derived.getModel();

        // Both facet transients start with zero indexes; findExitY sets the real indexes before
        // each refraction uses them.
        this.rightTransient = new OpticalPathTransient(0.0, 0.0,
                model.getRightFacetAngle());

        this.transients = new OpticalPathTransient[this.numLines];

        // Compute the position along the stripe from left facet
        this.leftTransient = new OpticalPathTransient(0.0, 0.0,
                model.getLeftFacetAngle());
        // Worked example: position 0.25 with width 8 gives len = -2, two units on the negative
        // side of the stripe centre.
        final double len = (this.position - 0.5) * model.getWidth();

        // The source point lies on the left facet line, so the offset is projected along the facet
        // angle.
        this.leftFacet.setPos(len * Math.cos(this.leftTransient.angle), len
                * Math.sin(this.leftTransient.angle));

        // Transient i separates region i from region i+1, so index i+1 on one pass becomes the
        // left index of the next.
        double left = this.derived.getIndex(0);
        for (int i = 0; i < this.numLines; ++i) {

            final double right = this.derived.getIndex(i + 1);
            this.transients[i] = new OpticalPathTransient(left, right, model
                    .getAngle(i));
            left = right;
        }

        // Try to find at least one entrance angle that exits from the right
        // facet (might not be possible)

        double enterAngle = 0.0;
        // A straight-on launch is tried first; the fan search below runs only when it misses the
        // right facet.
        double exitY = this.findExitY(enterAngle, match);

        int angle;
        double radians;
        if (Double.isNaN(exitY)) {

            // Alternates +2, -2, +4, -4 degrees and so on, up to 80 degrees, stopping at the first
            // angle that exits; enterAngle keeps that angle.
            for (angle = 2; angle <= 80 && Double.isNaN(exitY); angle = angle + 2) {

                radians = Math.toRadians(angle);
                enterAngle = radians;
                exitY = this.findExitY(enterAngle, match);

                if (Double.isNaN(exitY)) {
                    enterAngle = -radians;
                    exitY = this.findExitY(enterAngle, match);
                }
            }
        }

        final boolean result;
        // exitY is measured from the rightmost point of the stripe, so zero means the ray already
        // lands exactly there.
        if (Double.isNaN(exitY)) {

            OpticalPath.LOG.warning("No entrance angle from -80 to +80 "
                    + "exited at the right of the stripe");
            result = false;

        } else if (exitY == 0.0) {

            // Lucky case!!!
            result = true;

        } else {

            // Search for the entrance angle which exits exactly at the
            // rightmost point.

            result = this.computePath(enterAngle, exitY, tolerance, match);
        }

        // The transients are rebuilt on each compute call and kept until die, so
        // computeUsingAngle and findExitY need a prior compute call that built them.

        return result;
    }

    /**
     * Computes the path for the source position using a specific entrance
     * angle.
     * 
     * @param angle
     *            the transmission angle
     * @param match
     *            true if emitted light should match the indexes on the ends
     *            (MLA)
     */
    public void computeUsingAngle(final double angle, final boolean match) {

        // Exit Y is discarded; the call only refreshes the facet, interface and angle fields for
        // this angle.
        this.findExitY(angle, match);
    }

    /**
     * Uses a stepping search with a shrinking step to find an entrance angle
     * that exits exactly at the rightmost point of the stripe.
     * 
     * @param bestAngle
     *            a good starting entrance angle guess
     * @param bestExitY
     *            the exit Y coordinate associated with that entrance angle,
     *            which must not be NaN
     * @param tolerance
     *            the tolerance in lateral position
     * @param match
     *            true if emitted light should match the indexes on the ends
     *            (MLA)
     * @return true if the search was performed and successful, false
     *         otherwise
     */
    private boolean computePath(final double bestAngle,
            final double bestExitY, final double tolerance,
            final boolean match) {

        boolean result;

        double priorY = bestExitY;
        double enterAngle = bestAngle;
        // The first step is half a degree; each sign change of exitY divides it by ten, converging
        // like a decimal digit search.
        double angleStep = Math.PI / 360.0;

        // Take a first step toward an exit Y of zero
        if (priorY > 0.0) {
            enterAngle -= angleStep;
        } else {
            enterAngle += angleStep;
        }

        double exitY = this.findExitY(enterAngle, match);

        if (Double.isNaN(exitY)) {
            result = false;
        } else {
            result = true;

            // The angles are chained as floats, so exitY moves in steps that may all lie outside
            // tolerance; the search also ends once the step no longer changes the angle.
            while (Math.abs(exitY) > tolerance && enterAngle + angleStep != enterAngle) {

                // Shrink the step whenever the exit point crosses zero
                if (exitY > 0.0) {
                    if (priorY < 0.0) {
                        angleStep /= 10.0;
                    }

                    enterAngle -= angleStep;

                } else if (exitY < 0.0) {
                    if (priorY > 0.0) {
                        angleStep /= 10.0;
                    }

                    enterAngle += angleStep;
                }

                // priorY must be updated before the next trace so the next pass can detect a
                // crossing of zero.
                priorY = exitY;
                exitY = this.findExitY(enterAngle, match);

                if (Double.isNaN(exitY)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Finds the exit Y position if light is launched into the stripe at the
     * specified entrance angle.
     * 
     * @param enterAngle
     *            the entrance angle
     * @param match
     *            true if emitted light should match the indexes on the ends
     *            (MLA)
     * @return the exit Y position (NaN if light does not exit the right facet)
     */
    private double findExitY(final double enterAngle, final boolean match) {

        // Find the last transient before which the left entrance beam is
        // located.

        final StripeModel model = this.derived.getModel();

        // The ray starts at the source point on the left facet, as placed by compute.
        double zPos = this.leftFacet.getPosX();
        double yPos = this.leftFacet.getPosY();
        this.leftFacet.inRegion = 0;

        for (int i = 0; i < this.numLines; ++i) {

            // Z where line i crosses height yPos; the first line lying beyond the source sets the
            // launch region.
            final double testZ = model.getZIntersect(i)
                    + yPos / this.transients[i].tanAngle;

            if (testZ > zPos) {
                this.leftFacet.inRegion = i;
                break;
            }
        }

        // At the left facet, the cavity index is compared to 1.
        this.leftIndex = match ? this.derived.getIndex(this.leftFacet.inRegion)
                : 1.0;
        // Refraction goes from the outside index into the launch region, so n1 is outside and n2
        // is the cavity.
        this.leftTransient.setIndexes(this.leftIndex, this.derived
                .getIndex(this.leftFacet.inRegion));

        this.refractLeft(zPos, yPos, enterAngle);
        double curAngle = this.leftFacet.angleOut;

        // Step through the model

        final double tanFacet = this.rightTransient.tanAngle;
        this.rightFacet.inRegion = this.numLines;

        // Lines left of the launch region are skipped, since the ray starts past them.
        for (int i = this.leftFacet.inRegion; i < this.numLines; ++i) {

            final double cosAngle = Math.cos(curAngle);
            final double sinAngle = Math.sin(curAngle);

            final double alpha = OpticalPath.intersectLine(zPos, yPos,
                    cosAngle, sinAngle, model.getZIntersect(i),
                    this.transients[i].tanAngle);

            // A parallel line or one behind the ray ends the walk; the ray stays in region i up to
            // the right facet.
            if (Double.isNaN(alpha) || alpha < 0.0) {
                this.rightFacet.inRegion = i;
                break;
            }

            final double newZ = zPos + alpha * cosAngle;
            final double testZ = model.getLength() + yPos / tanFacet;

            // If the right facet is reached before line i, the walk stops and the ray exits from
            // region i.
            if (testZ <= newZ) {
                this.rightFacet.inRegion = i;
                break;
            }

            zPos = newZ;
            yPos = yPos + alpha * sinAngle;

            // Later interfaces use the refracted direction, so the angle chains from line to line.
            this.refract(i, zPos, yPos, curAngle);
            curAngle = this.interfaces[i].angleOut;
        }

        // Compare cavity index to 1.
        this.rightIndex = match ? this.derived.getIndex(this.rightFacet.inRegion)
                : 1.0;

        // Step through the right end of the model

        final double cosAngle = Math.cos(curAngle);
        final double sinAngle = Math.sin(curAngle);

        final double alpha = OpticalPath.intersectLine(zPos, yPos, cosAngle,
                sinAngle, model.getLength(), tanFacet);

        double exitY;

        // NaN tells callers the ray never reaches the right facet moving forward.
        if (Double.isNaN(alpha) || alpha < 0.0) {
            exitY = Double.NaN;
        } else {
            final double exitZ = zPos + alpha * cosAngle;
            exitY = yPos + alpha * sinAngle;

            this.rightTransient.setIndexes(this.derived
                    .getIndex(this.rightFacet.inRegion), this.rightIndex);
            this.refractRight(exitZ, exitY, curAngle);
        }

        return exitY;
    }

    /**
     * Computes a refracted ray traveling from infinity to the left facet. The
     * 'zCoord' and 'yCoord' values are the coordinates of the point on the
     * facet at which the ray refracts, and 'inAngle' is the incidence angle
     * measured with respect to the +Z axis (pointed to the right in the
     * diagrams). Values are stored in this facet's angleIn, angleOut, and
     * position variables.
     * 
     * @param zCoord
     *            the Z position of the point of refraction
     * @param yCoord
     *            the Y position of the point of refraction
     * @param inAngle
     *            the angle of the incident ray
     */
    private void refractLeft(final double zCoord, final double yCoord,
            final double inAngle) {

        // The facet normal lies 90 degrees below the facet line angle; the incidence angle is
        // measured from it.
        final double normal = this.leftTransient.angle - HALF_PI;
        final double incident = inAngle - normal;
        final double sinInc = Math.sin(incident);
        // Snell's law; beyond the critical angle asin gets an argument above 1 and returns NaN,
        // which is stored unchanged.
        final double refracted = Math.asin(this.leftTransient.n1OverN2 * sinInc);
        final double outAngle = refracted + normal;

        this.leftFacet.angleIn = (float) inAngle;
        this.leftFacet.angleOut = (float) outAngle;
        this.leftFacet.setPos(zCoord, yCoord);

        this.leftIncAngle = (float) incident;
        this.leftRefrAngle = (float) refracted;
    }

    /**
     * Computes a refracted ray traveling from the right facet to infinity. The
     * 'zCoord' and 'yCoord' values are the coordinates of the point on the
     * facet at which the ray refracts, and 'inAngle' is the incidence angle
     * measured with respect to the +Z axis (pointed to the right in the
     * diagrams). Values are stored in this facet's angleIn, angleOut, and
     * position variables.
     * 
     * @param zCoord
     *            the Z position of the point of refraction
     * @param yCoord
     *            the Y position of the point of refraction
     * @param inAngle
     *            the angle of the incident ray
     */
    private void refractRight(final double zCoord, final double yCoord,
            final double inAngle) {

        final double normal = this.rightTransient.angle - HALF_PI;
        final double incident = inAngle - normal;
        final double sinInc = Math.sin(incident);
        final double refracted = Math.asin(this.rightTransient.n1OverN2
                * sinInc);
        final double outAngle = refracted + normal;

        this.rightFacet.angleIn = (float) inAngle;
        this.rightFacet.angleOut = (float) outAngle;
        this.rightFacet.setPos(zCoord, yCoord);

        this.rightIncAngle = (float) incident;
        this.rightRefrAngle = (float) refracted;
    }

    /**
     * Computes a refracted ray through a model interface. The 'zCoord' and
     * 'yCoord' values are the coordinates of the point on the interface at
     * which the ray refracts, and 'inAngle' is the incidence angle measured
     * with respect to the +Z axis (pointed to the right in the diagrams).
     * Values are stored in the interface's angleOut and position variables.
     * 
     * @param which
     *            which of the interfaces we are hitting
     * @param zCoord
     *            the Z position of the point of refraction
     * @param yCoord
     *            the Y position of the point of refraction
     * @param inAngle
     *            the angle of the incident ray
     */
    private void refract(final int which, final double zCoord,
            final double yCoord, final double inAngle) {

        final OpticalPathTransient trans = this.transients[which];
        final double normal = trans.angle - HALF_PI;
        final double incident = inAngle - normal;
        final double sinInc = Math.sin(incident);
        final double refracted = Math.asin(trans.n1OverN2 * sinInc);
        final double outAngle = refracted + normal;

        this.interfaces[which].angleOut = (float) outAngle;
        this.interfaces[which].setPos(zCoord, yCoord);

        this.incidenceAngles[which] = (float) incident;
        this.refractedAngles[which] = (float) refracted;
    }

    /**
     * Finds the point where two lines intersect. The first line is defined by a
     * point and an angle; the other line is defined by a Z point and the
     * tangent of its angle.
     * 
     * @param pt1Z
     *            the line 1 Z point
     * @param pt1Y
     *            the line 1 Y point
     * @param cosAng1
     *            the cosine of the angle of line 1
     * @param sinAng1
     *            the sine of the angle of line 1
     * @param pt2Z
     *            the line 2 Z point
     * @param tanA2
     *            the tangent of the angle of line 2
     * @return the distance along line 1 at which the intersection occurs (NaN
     *         if the lines are parallel)
     */
    private static double intersectLine(final double pt1Z,
            final double pt1Y, final double cosAng1, final double sinAng1,
            final double pt2Z, final double tanA2) {

        final double alpha;
        // A zero denominator means line 1 runs parallel to line 2, so there is no single crossing.
        final double denom = sinAng1 - cosAng1 * tanA2;

        if (denom == 0.0) {
            alpha = Double.NaN;
        } else {
            // Worked example: from (0,0) at angle 0 toward a vertical-ish line through Z=5 with
            // tanA2=-1: denom=1, alpha=(-5*-1-0)/1=5.
            alpha = ((pt1Z - pt2Z) * tanA2 - pt1Y) / denom;
        }

        return alpha;
    }

    /**
     * Releases all resources and marks the object as unusable.
     */
    public void die() {

        // After die, compute, findExitY and getGain's callers hit null fields; the object must not
        // be reused.
        this.derived = null;
        this.leftFacet = null;
        this.leftTransient = null;
        this.rightFacet = null;
        this.rightTransient = null;

        this.interfaces = null;
        this.incidenceAngles = null;
        this.refractedAngles = null;

        this.transients = null;

        this.gains.clear();
    }
}
