package math.optimizers;

/**
 * The value of an {@code IOptimizable} at some parameters.
 */
public class OutputValue {

    /** The value, 0.0 until set. */
    private double value;

    /** True if the parameters are outside the allowed range. */
    private boolean outOfRange;

    /**
     * Constructs a new {@code OutputValue} of 0.0, in range.
     */
    public OutputValue() {

        // The fields keep their defaults: value 0.0 and in range.
        super();
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public double getValue() {

        return this.value;
    }

    /**
     * Sets the value.
     *
     * @param theValue the value
     */
    public void setValue(final double theValue) {

        this.value = theValue;
    }

    /**
     * Tests whether the parameters are outside the allowed range.
     *
     * @return true if out of range
     */
    public boolean isOutOfRange() {

        return this.outOfRange;
    }

    /**
     * Sets whether the parameters are outside the allowed range.
     *
     * @param isOut true if out of range
     */
    public void setOutOfRange(final boolean isOut) {

        // When this is true, the optimizer ignores the value and uses +infinity.
        this.outOfRange = isOut;
    }
}
