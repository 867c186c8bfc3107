package type;

import com.srbenoit.type.RationalNumber;

import javax.swing.JSpinner;

/**
 * A spinner control based on rational numbers.
 */

public class RationalNumberSpinner extends JSpinner {

    /** UID for serializable class. */
    private static final long serialVersionUID = 2568272505507017929L;

    /**
     * Construct a new <code>RationalNumberSpinner</code> with a step size and initial value.
     *
     * @param stepSize         the step size
     * @param initialValue     the initial value for the spinner
     * @param displayAsDecimal true to display the value as a decimal
     * @param displayVulgar    true to display vulgar fractions
     */

    public RationalNumberSpinner(final RationalNumber stepSize, final RationalNumber initialValue,
                                 final boolean displayAsDecimal, final boolean displayVulgar) {

        // The model holds the value and step. The editor is set afterwards because it is built
        // from this spinner, which needs its model by then.
        super(new RationalNumberSpinnerModel(stepSize, initialValue));
        setEditor(new RationalNumberSpinnerEditor(this, displayAsDecimal, displayVulgar));
    }

    /**
     * Construct a new <code>RationalNumberSpinner</code>.
     *
     * @param minimumValue     the minimum value
     * @param maximumValue     the maximum value
     * @param stepSize         the step size
     * @param initialValue     the initial value for the spinner
     * @param displayAsDecimal true to display the value as a decimal
     * @param displayVulgar    true to display vulgar fractions
     */

    public RationalNumberSpinner(final RationalNumber minimumValue, final RationalNumber maximumValue,
                                 final RationalNumber stepSize, final RationalNumber initialValue,
                                 final boolean displayAsDecimal, final boolean displayVulgar) {

        // Here the model also holds the bounds the value is kept between. The editor again follows
        // once the model is in place.
        super(new RationalNumberSpinnerModel(minimumValue, maximumValue, stepSize, initialValue));
        setEditor(new RationalNumberSpinnerEditor(this, displayAsDecimal, displayVulgar));
    }
}
