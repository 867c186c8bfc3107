package modeling.em;

/**
 * Optical behavior for an OpticalPath at a particular gain level. Since gain
 * only affects the magnitude (not phase), and we care only about the resulting
 * magnitude of the transmission coefficient, gain variations can be folded in
 * to the optical path calculations by adjusting the index of refraction of the
 * optical medium before performing the transient analysis.
 */
public class OpticalPathGainBehavior {

    /** The gain for which values are stored. */
    public final transient double gain;

    /** The wavefunction on the left facet. */
    public transient OpticalPathWaveState leftFacetWave;

    /** The wavefunction on the right facet. */
    public transient OpticalPathWaveState rightFacetWave;

    /** The wavefunction on each interface. */
    public transient OpticalPathWaveState[] interfaceWaves;

    /**
     * The norm of the first element of the characteristic matrix (the
     * magnitude squared of the transmission coefficient).
     */
    public transient float m11Norm;

    /** The (real component of) incident amplitude. */
    public transient float incidentReal;

    /** The (imaginary component of) incident amplitude. */
    public transient float incidentImag;

    /** The (real component of) reflected amplitude. */
    public transient float reflectedReal;

    /** The (imaginary component of) reflected amplitude. */
    public transient float reflectedImag;

    /**
     * Constructs a new OpticalPathGainBehavior.
     * 
     * @param theGain
     *            the gain
     */
    public OpticalPathGainBehavior(final double theGain) {

        super();

        this.gain = theGain;

        // NaN marks every value as not yet computed until a transient analysis fills it in.
        this.m11Norm = Float.NaN;
        this.incidentReal = Float.NaN;
        this.incidentImag = Float.NaN;
        this.reflectedReal = Float.NaN;
        this.reflectedImag = Float.NaN;
    }
}
