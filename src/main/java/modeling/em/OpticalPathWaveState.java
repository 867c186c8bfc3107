package modeling.em;

/**
 * Wave state modeled for optical calculations.
 */
public class OpticalPathWaveState {

    /** The real part (in diagram) One of the components of wave traveling to the right. */
    public transient float rWaveReal = 0.0f;

    /** The imaginary part. (in diagram) One of the components of wave traveling to the right. */
    public transient float rWaveImag = 0.0f;

    /** The real part (in diagram) One of the components of wave traveling to the left. */
    public transient float lWaveReal = 0.0f;

    /** The imaginary part (in diagram) One of the components of wave traveling to the left. */
    public transient float lWaveImag = 0.0f;

    /** Resets all wave components to zero. */
    public void clear() {

        // Sets all four components to zero, matching the values at construction.
        this.rWaveReal = 0.0F;
        this.rWaveImag = 0.0F;
        this.lWaveReal = 0.0F;
        this.lWaveImag = 0.0F;
    }
}
