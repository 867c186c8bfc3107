package type;

import com.srbenoit.log.ObjLogger;
import com.srbenoit.type.RationalNumber;
import com.srbenoit.type.RationalNumberFormatter;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Caret;

/**
 * A component that can be used as an editor for a specific JSpinner (the one passed to the ctor). The editor itself is
 * a JFormattedTextField that performs auto-correction on entered values.
 */
public class RationalNumberSpinnerEditor extends JFormattedTextField
        implements ChangeListener, PropertyChangeListener, FocusListener {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 7950345300994080220L;

    /** Preferred editor width. */
    private static final int PREF_WIDTH = 70;

    /** Preferred editor height. */
    private static final int PREF_HEIGHT = 26;

    /** Spinner to edit. */
    private final transient RationalNumberSpinner spinner;

    /** The current value (added to avoid unnecessary changes). */
    private transient RationalNumber curValue;

    /** A logger for messages. */
    protected static final ObjLogger LOG = new ObjLogger();

    /**
     * Constructs a new {@code RationalNumberSpinnerEditor}.
     *
     * @param theSpinner      the spinner to configure
     * @param displayAsDecimal true to display decimal fractions; false to enable display of vulgar fractions
     * @param displayVulgar    based on {@code displayAsDecimal}, true to display vulgar fractions or false for mixed
     *                         fractions
     */
    RationalNumberSpinnerEditor(final RationalNumberSpinner theSpinner, final boolean displayAsDecimal,
                                final boolean displayVulgar) {

        // The formatter passed here decides both how values are shown and how typed text is
        // parsed; every valueToString and stringToValue call below goes through it.
        super(new RationalNumberFormatter(displayAsDecimal, displayVulgar));

        // On focus loss, valid text is committed and invalid text reverts to the last committed
        // value, so the field never keeps unparseable text.
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

        this.spinner = theSpinner;
        setPreferredSize(new Dimension(PREF_WIDTH, PREF_HEIGHT));
        // Shows the spinner's starting value and records it in curValue before any listener is
        // attached, so the first change event is compared against it.
        update(theSpinner.getValue());
        theSpinner.addChangeListener(this);

        addPropertyChangeListener(this);
        addFocusListener(this);
    }

    /**
     * When the spinner value changes, we update display.
     *
     * @param evt the event
     */
    @Override
    public void stateChanged(final ChangeEvent evt) {

        final JSpinner theSpinner = (JSpinner) evt.getSource();
        final Object value = theSpinner.getValue();
        update(value);
    }

    /**
     * {@inheritDoc}. We override to only accept text that matches the spinner's current value.
     */
    @Override
    public void setText(final String text) {

        // All text writes, including those from Swing internals, are routed through the filter so
        // the field cannot show text that disagrees with the spinner.
        setTextValue(text);
    }

    /**
     * Sets the text, but only if it matches the formatted value of the spinner (or the spinner has no value).
     *
     * @param text the text to set
     */
    private void setTextValue(final String text) {

        String shouldBe;

        try {
            // With no spinner or no spinner value there is nothing to compare against, so any text
            // is accepted.
            if ((spinner == null) || (spinner.getValue() == null)) {
                shouldBe = text;
            } else {
                shouldBe = this.getFormatter().valueToString(spinner.getValue());
            }
        } catch (final ParseException e) {
            // If the spinner value cannot be formatted, the requested text is accepted as is
            // rather than blocking every update.
            shouldBe = text;
        }

        // Text that differs from the formatted spinner value is silently dropped; callers must
        // update the spinner first, then set the text.
        if (text.equals(shouldBe)) {
            super.setText(text);
        }
    }

    /**
     * Updates the displayed text if the value has changed.
     *
     * @param value the new value
     */
    private void update(final Object value) {

        if (value instanceof RationalNumber) {
            final RationalNumber newValue = (RationalNumber) value;

            // Skips the reformat when the value is unchanged, avoiding a redundant setText and the
            // events it would trigger.
            if (!newValue.equals(this.curValue)) {
                try {
                    final String text = this.getFormatter().valueToString(value);
                    setTextValue(text);
                } catch (final ParseException e) {
                    // Falls back to the value's own string form; setTextValue accepts it only if
                    // it matches the spinner, and curValue is updated either way.
                    setTextValue(value.toString());
                }

                this.curValue = (RationalNumber) value;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        String text;
        RationalNumber value;

        if ("value".equals(evt.getPropertyName())) {
            try {
                // Re-parses the visible text rather than using the event's value, then pushes it
                // into the spinner model, which may round or reject it.
                value = (RationalNumber) this.getFormatter().stringToValue(getText());
                this.spinner.setValue(value);
            } catch (final ParseException | IllegalArgumentException e) {
                LOG.warning("Failed to parse rational number from ", getText(), e);
            }
            // Reads back from the spinner because the model may have adjusted the denominator or
            // refused the value, so the field holds and shows what the model actually holds.
            value = (RationalNumber) this.spinner.getValue();
            this.setValue(value);

            try {
                text = this.getFormatter().valueToString(value);
                this.setText(text);
            } catch (final ParseException e) {
                LOG.warning("Failed to format string: ", value, e);
            }

        } else if ("editValid".equals(evt.getPropertyName()) && Boolean.FALSE.equals(evt.getNewValue())) {
            // Commit is failing so reset the value in editor to match the last valid one
            value = (RationalNumber) this.spinner.getValue();
            // Restores the text of the last valid spinner value once the edit becomes invalid.
            try {
                text = this.getFormatter().valueToString(value);
                this.setText(text);

                try {
                    // The parse result is discarded; parsing the restored text marks the edit
                    // valid again, so the next failing commit reverts too, and logs if it fails.
                    this.getFormatter().stringToValue(this.getText());
                } catch (final ParseException e) {
                    LOG.warning("Failed to format string: ", this.getText(), e);
                }
            } catch (final ParseException e) {
                LOG.warning("Failed to format string: ", value, e);
            }
        }
    }

    /**
     * On focus gained, highlights the value.
     *
     * @param evt the focus event
     */
    @Override
    public void focusGained(final FocusEvent evt) {

        final String text = getText();
        final Caret caret = getCaret();

        // Placing the dot at the end and moving it to 0 selects the whole text, so typing replaces
        // the value.
        caret.setDot(text.length());
        caret.moveDot(0);
    }

    /**
     * On focus lost, do nothing.
     *
     * @param evt the focus event
     */
    @Override
    public void focusLost(final FocusEvent evt) {

        // Do nothing
    }
}
