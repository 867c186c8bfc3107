package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/** Superclass for panels used to display or edit models.
 */
public abstract class AbstractModelPanel extends LoggedPanel implements ActionListener {

    /** A generated serial version UID for object serialization. */
    private static final long serialVersionUID = -2298960986601389897L;

    /** Zero. */
    public static final Double ZERO = Double.valueOf(0.0);

    /** The string used to indicate millimeters. */
    public static final String MM = " mm";

    /** The string used to indicate microns. */
    public static final String MICRONS = " \u03bc";

    /** The string used to indicate nanometers. */
    public static final String NM = " nm";

    /** The generic string used to indicate angle. */
    public static final String DEG = " deg.";

    /** A synchronization object. */
    protected final transient Object synch = new Object();

    /** The set of models. */
    protected final transient ModelSet models;

    /** The listener to notify when update events occur. */
    private final transient ActionListener listener;

    /** The "good" background color for a text field. */
    protected final transient Color goodBG;

    /** The "bad" background color for a text field. */
    protected final transient Color badBG;

    /** The buttons that appear along the panel bottom (may be {@code null}). */
    protected final transient JButton[] buttons;

    /**
     * Constructs a new {@code AbstractModelPanel}.
     *
     * @param theModels the set of models
     * @param theListener the listener to notify when a button action occurs
     * @param buttonText optional text to apply to buttons (null for no buttons)
     */
    public AbstractModelPanel(final ModelSet theModels, final ActionListener theListener,
            final String... buttonText) {

        super(new BorderLayout());

        this.models = theModels;
        this.listener = theListener;

        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JTextField trial = new JTextField();
        this.goodBG = trial.getBackground();
        // The "bad" colour shifts the normal field background toward red by 20 per channel,
        // clamped to 0 to 255. For example, white (255,255,255) becomes (255,235,235).
        final int red = Math.min(this.goodBG.getRed() + 20, 255);
        final int green = Math.max(this.goodBG.getGreen() - 20, 0);
        final int blue = Math.max(this.goodBG.getBlue() - 20, 0);
        this.badBG = new Color(red, green, blue);

        JPanel south;
        JPanel flow;
        // With no button text, buttons stays null and no south panel is added; setButtonsEnabled
        // copes with that.
        if (buttonText != null && buttonText.length > 0) {
            this.buttons = new JButton[buttonText.length];

            // Add some buttons along the bottom
            south = new JPanel(new BorderLayout(3, 3));
            south.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            add(south, BorderLayout.SOUTH);
            south.add(new JSeparator(), BorderLayout.NORTH);

            flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            for (int i = 0; i < buttonText.length; ++i) {
                this.buttons[i] = new JButton(buttonText[i]);
                // Button clicks go through this panel's actionPerformed first, so the fields are
                // validated before the outer listener sees the event.
                this.buttons[i].addActionListener(this);
                flow.add(this.buttons[i]);
            }
            south.add(flow, BorderLayout.SOUTH);
        } else {
            this.buttons = null;
        }
    }

    /**
     * Resets the panel.
     */
    public abstract void reset();

    /**
     * Extracts a model from the values in the panel.
     *
     * @return the model, or {@code null} if there is no valid model to return
     */
    public abstract AbstractModel getModel();

    /**
     * Stuffs relevant values into the UI elements based on the stored state of a model.
     *
     * @param model the model to edit
     */
    public abstract void setModel(final AbstractModel model);

    /**
     * Sets the enable state of panel buttons.
     *
     * @param enabled true to enable buttons
     */
    public void setButtonsEnabled(final boolean enabled) {

        if (this.buttons == null) {
            return;
        }

        for (int i = 0; i < this.buttons.length; ++i) {
            this.buttons[i].setEnabled(enabled);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {

        // The validation result is ignored here; the event is always forwarded, and the listener
        // must check the panel's model itself.
        validateFields();

        // Finally, send the event to the listener
        if (this.listener != null) {
            this.listener.actionPerformed(evt);
        }
    }

    /**
     * Validates the fields stored in this panel.  For invalid fields, this method is
     * responsible for setting an appropriate color for the background of the text field to
     * indicate the problem to the user.
     *
     * @return true if all fields are valid; false if one or more invalid fields exist
     */
    protected abstract boolean validateFields();

    /**
     * Generates a set of right-aligned, equal-size JLabels corresponding to the arguments.
     *
     * @param labels the labels to create
     * @return a JLabel array
     */
    protected static JLabel[] makeLabelSet(final String... labels) {

        final JLabel[] result = new JLabel[labels.length];

        for (int i = 0; i < labels.length; ++i) {
            result[i] = new JLabel(labels[i]);
        }

        // At least one label is required: an empty argument list throws here.
        Dimension pref = result[0].getPreferredSize();
        int maxWidth = pref.width;
        for (int i = 1; i < labels.length; ++i) {
            maxWidth = Math.max(maxWidth, result[i].getPreferredSize().width);
        }

        // All labels take the widest width but the first label's height.
        pref = new Dimension(maxWidth, pref.height);
        for (int i = 0; i < labels.length; ++i) {
            result[i].setPreferredSize(pref);
            result[i].setHorizontalAlignment(JLabel.RIGHT);
        }

        return result;
    }

    /**
     * Generates a {@code JPanel} that has a {@code FlowLayout} and contains the specified
     * components.
     *
     * @param components the list of components
     * @return the constructed {@code JPanel}
     */
    protected static JPanel makeFlow(final JComponent... components) {

        final JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

        for (final JComponent comp : components) {
            flow.add(comp);
        }

        return flow;
    }

    /**
     * Validates the data in a JTextField. This method checks whether the text field contains a
     * string of length 0; if so the field will be marked as invalid with its background set to the
     * invalid color. Otherwise, the background is set to the valid color. If the field contains
     * a valid string value, it is returned, otherwise {@code null} is returned.
     *
     * @param field the text field
     * @return the string value of the field (null if null or length 0)
     */
    protected String validateString(final JTextField field) {

        String result;
        final String str = field.getText();

        if (str == null || str.length() == 0) {
            result = null;
            field.setBackground(this.badBG);
        } else {
            result = str;
            field.setBackground(this.goodBG);
        }

        return result;
    }

    /**
     * Validates the data in a JTextField, where the text must convert to a floating-point number.
     * If valid, the value is returned; if not, NaN is returned and the field's background is set
     * to the "invalid" color.
     *
     * @param field the text field
     * @return the double value of the field (NaN if invalid)
     */
    protected double validateDouble(final JTextField field) {

        return validateDouble(field, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * Validates the data in a JTextField, where the text must convert to a floating-point number
     * that is &gt;= min. If valid, the value is returned; if not, NaN is returned and the field's
     * background is set to the "invalid" color.
     *
     * @param field the text field
     * @param min the minimum allowed value
     * @return the double value of the field (may be NaN if out of range)
     */
    protected double validateDouble(final JTextField field, final double min) {

        return validateDouble(field, min, Double.POSITIVE_INFINITY);
    }

    /**
     * Validates the data in a JTextField, where the text must convert to a floating-point number
     * that is &gt;= min and &lt;= max. If valid, the value is returned; if not, NaN is returned and
     * the field's background is set to the "invalid" color.
     *
     * @param field the text field
     * @param min the minimum allowed value
     * @param max the maximum allowed value
     * @return the double value of the field (or NaN if out of range)
     */
    protected double validateDouble(final JTextField field, final double min, final double max) {

        double result;
        final String str = field.getText();

        try {
            // A null field text throws a NullPointerException, not a NumberFormatException, and so
            // is not caught here.
            final double value = Double.parseDouble(str);

            // A NaN entry passes both comparisons and is returned as NaN with the good background.
            if (value < min) {
                result = Double.NaN;
                field.setBackground(this.badBG);
            } else if (value > max) {
                result = Double.NaN;
                field.setBackground(this.badBG);
            } else {
                result = value;
                field.setBackground(this.goodBG);
            }
        } catch (final NumberFormatException e) {
            result = Double.NaN;
            field.setBackground(this.badBG);
        }

        return result;
    }
}
