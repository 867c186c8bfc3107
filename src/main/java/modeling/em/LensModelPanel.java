package modeling.em;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a panel that allows {@code LensModel} objects to be viewed or edited.
 */
public final class LensModelPanel extends AbstractModelPanel implements ItemListener {

    /** A version number for this class. */
    private static final long serialVersionUID = 1L;

    /** The text to put for an unavailable field. */
    private static final String NOT_APPL = "N/A";

    /** Index of the lens type. */
    private static final int TYPE = 0;

    /** Index of the lens diameter. */
    private static final int DIAMETER = 1;

    /** Index of the front radius of curvature. */
    private static final int FRONT_RADIUS = 2;

    /** Index of the back radius of curvature. */
    private static final int BACK_RADIUS = 3;

    /** Index of the lens thickness. */
    private static final int THICKNESS = 4;

    /** Index of the refractive index. */
    private static final int REFR_INDEX = 5;

    /** The lens name input field. */
    private final transient JTextField nameField;

    /** The type input combo box. */
    private final transient JComboBox typeCombo;

    /** The array of data entry fields. */
    private final transient JTextField[] fields;

    /** The model. */
    private transient LensModel model = null;

    /** The lens picture panel. */
    private final transient LensPicturePanel picPanel;

    /**
     * Constructs a new {@code LensModelPanel}.
     *
     * @param modelSet        the model set with which this panel is associated
     * @param theListener     the button listener
     * @param includeAnalysis {@code true} to include the graphical part of the panel with the lens drawing
     * @param buttonTitles    the names to put on the buttons
     */
    public LensModelPanel(final ModelSet modelSet, final ActionListener theListener, final boolean includeAnalysis,
                   final String... buttonTitles) {

        super(modelSet, theListener, buttonTitles);

        this.nameField = new JTextField(17);

        this.typeCombo = new JComboBox(LensType.values());
        this.typeCombo.setSelectedItem(LensType.none);
        this.typeCombo.setEditable(false);
        this.typeCombo.addItemListener(this);

        // Slot TYPE is never filled; the type lives in typeCombo, so every loop over fields starts
        // at DIAMETER to skip the null slot.
        this.fields = new JTextField[6];
        this.fields[DIAMETER] = new JTextField(7);
        this.fields[FRONT_RADIUS] = new JTextField(7);
        this.fields[BACK_RADIUS] = new JTextField(7);
        this.fields[THICKNESS] = new JTextField(7);
        this.fields[REFR_INDEX] = new JTextField(7);

        // Start in the state itemStateChanged gives for LensType.none, the combo's initial
        // selection: only the diameter is editable.
        this.fields[FRONT_RADIUS].setText(NOT_APPL);
        this.fields[FRONT_RADIUS].setEnabled(false);
        this.fields[BACK_RADIUS].setText(NOT_APPL);
        this.fields[BACK_RADIUS].setEnabled(false);
        this.fields[THICKNESS].setText(NOT_APPL);
        this.fields[THICKNESS].setEnabled(false);
        this.fields[REFR_INDEX].setText(NOT_APPL);
        this.fields[REFR_INDEX].setEnabled(false);

        // With analysis the editor goes WEST and the picture CENTER; without it the editor fills
        // this panel and picPanel stays null, which setModel checks for.
        if (includeAnalysis) {
            final JPanel west = new JPanel(new BorderLayout());
            addEditorPanel(west);
            add(west, BorderLayout.WEST);

            final JPanel center = new JPanel(new BorderLayout());
            this.picPanel = new LensPicturePanel(null);
            center.add(this.picPanel, BorderLayout.NORTH);
            add(center, BorderLayout.CENTER);
        } else {
            addEditorPanel(this);
            this.picPanel = null;
        }

    }

    /**
     * Adds the editor panel.
     *
     * @param panel the panel to which to add the editor panel (must have a {@code BorderLayout})
     */
    private void addEditorPanel(final JPanel panel) {

        final JPanel north = new JPanel(new BorderLayout());
        panel.add(north, BorderLayout.NORTH);
        north.add(makeFlow(new JLabel("Lens Name:"), this.nameField), BorderLayout.NORTH);

        // makeLabelSet's type label is replaced by a fresh one; makeFlow places it beside the
        // combo instead of in the five-row grid.
        final JLabel[] titles = makeLabelSet("Lens Type:", "Diameter (d):", "Front radius (R1):", "Back radius (R2):",
                "Thickness (t):", "Refractive index (n):");
        titles[TYPE] = new JLabel("Lens Type:");

        final JPanel northC = new JPanel(new BorderLayout(0, 2));
        northC.setBorder(BorderFactory.createTitledBorder("Lens Parameters"));
        north.add(northC, BorderLayout.CENTER);

        final JPanel northCN = makeFlow(titles[TYPE], this.typeCombo);
        northC.add(northCN, BorderLayout.NORTH);

        // Five rows, one per numeric field from DIAMETER to REFR_INDEX; the refractive index has
        // no unit label.
        final JPanel northCC = new JPanel(new GridLayout(5, 1));
        northCC.add(makeFlow(titles[DIAMETER], this.fields[DIAMETER], new JLabel(" mm")));
        northCC.add(makeFlow(titles[FRONT_RADIUS], this.fields[FRONT_RADIUS], new JLabel(" mm")));
        northCC.add(makeFlow(titles[BACK_RADIUS], this.fields[BACK_RADIUS], new JLabel(" mm")));
        northCC.add(makeFlow(titles[THICKNESS], this.fields[THICKNESS], new JLabel(" mm")));
        northCC.add(makeFlow(titles[REFR_INDEX], this.fields[REFR_INDEX]));
        northC.add(northCC, BorderLayout.CENTER);
    }

    /**
     * Returns the model being edited.
     *
     * @return the model being edited
     */
    @Override
    public LensModel getModel() {
        // Shares synch with validateFields, so a reader never sees the model while validation
        // replaces it.
        synchronized (this.synch) {
            return this.model;
        }
    }

    /**
     * Loads a model into this panel.
     *
     * @param theModel the model to load (should be an instance of {@code LensModel})
     */
    @Override
    public void setModel(final AbstractModel theModel) {

        // reset() sets model to null, and this method does not store newModel, so getModel() keeps
        // returning null until validateFields succeeds.
        reset();

        // A model of any other subclass throws ClassCastException here, after the fields have
        // already been cleared.
        final LensModel newModel = (LensModel) theModel;

        this.nameField.setText(newModel.getName());
        // Changing the selection fires itemStateChanged, which may fill fields with "N/A"; the
        // setText calls below then overwrite every numeric field.
        this.typeCombo.setSelectedItem(newModel.getType());
        this.fields[DIAMETER].setText(Double.toString(newModel.getDiameterMM()));
        this.fields[FRONT_RADIUS].setText(Double.toString(newModel.getFrontRadiusMM()));
        this.fields[BACK_RADIUS].setText(Double.toString(newModel.getBackRadiusMM()));
        this.fields[THICKNESS].setText(Double.toString(newModel.getThicknessMM()));
        // Values are shown as Double.toString, so an infinite back radius appears as "Infinity".
        this.fields[REFR_INDEX].setText(Double.toString(newModel.getRefrIndex()));

        if (this.picPanel != null) {
            this.picPanel.setModel(newModel);
        }
    }

    /** Resets the panel for reuse, clearing the model and all fields. */
    @Override
    public void reset() {

        this.model = null;

        this.nameField.setText("");
        // Selecting none fires itemStateChanged, which fills the dependent fields with "N/A"
        // before the loop blanks all of them.
        this.typeCombo.setSelectedItem(LensType.none);
        for (int i = DIAMETER; i < this.fields.length; ++i) {
            this.fields[i].setText("");
        }
    }

    /**
     * Validates the fields in the data entry panel, constructs a model from those fields, and places those fields'
     * contents into the current model being edited.
     *
     * @return true if all fields validate and the model was successfully constructed; false if not
     */
    @Override
    protected boolean validateFields() {

        // Index TYPE stays 0.0 and the NaN check skips it.
        final double[] values = new double[this.fields.length];

        synchronized (this.synch) {
            final String name = validateString(this.nameField);
            final LensType type = (LensType) this.typeCombo.getSelectedItem();
            // Double.MIN_VALUE is the smallest positive double, so a diameter of zero or below is
            // refused.
            values[DIAMETER] = validateDouble(this.fields[DIAMETER], Double.MIN_VALUE);

            // Plano-convex types need a front radius, thickness and index; the flat back always
            // gets an infinite radius. Other types ignore their fields and take fixed values.
            switch (type) {
                case spherical_plano_convex_square:
                case spherical_plano_convex_round:
                case cylindrical_plano_convex_square:
                case cylindrical_plano_convex_round:
                    values[FRONT_RADIUS] = validateDouble(this.fields[FRONT_RADIUS], Double.MIN_VALUE);
                    values[BACK_RADIUS] = Double.POSITIVE_INFINITY;
                    values[THICKNESS] = validateDouble(this.fields[THICKNESS], Double.MIN_VALUE);
                    // The refractive index lower bound is 1.0, one less than the other fields,
                    // which must be above zero.
                    values[REFR_INDEX] = validateDouble(this.fields[REFR_INDEX], 1.0);
                    break;

                default:
                    values[FRONT_RADIUS] = Double.POSITIVE_INFINITY;
                    values[BACK_RADIUS] = Double.POSITIVE_INFINITY;
                    values[THICKNESS] = 0.0;
                    values[REFR_INDEX] = 1.0;
                    break;
            }

            // Any NaN from a validateDouble call marks the form invalid. The model is only
            // replaced when the name and every value pass and the constructor accepts them.
            boolean valid;
            if (name == null) {
                valid = false;
            } else {
                valid = true;
                for (int i = DIAMETER; i < values.length; ++i) {
                    if (Double.isNaN(values[i])) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    try {
                        this.model = new LensModel(name, type, values[DIAMETER], values[FRONT_RADIUS],
                                values[BACK_RADIUS], values[THICKNESS], values[REFR_INDEX]);
                    } catch (final IllegalArgumentException ex) {
                        LOG.warning(ex);
                        valid = false;
                    }
                }
            }
            return valid;
        }
    }

    /**
     * Handles events from the type combo box.
     *
     * @param evt the event
     */
    @Override
    public void itemStateChanged(final ItemEvent evt) {

        // The event is not inspected, so both the deselect and the select event of one change
        // apply the same state; the work is repeatable.
        final LensType type = (LensType) this.typeCombo.getSelectedItem();

        switch (type) {
            case spherical_plano_convex_square:
            case spherical_plano_convex_round:
            case cylindrical_plano_convex_square:
            case cylindrical_plano_convex_round:
                // Only the "N/A" placeholder is cleared, so numbers typed before switching away
                // and back are kept when still shown.
                if (NOT_APPL.equals(this.fields[FRONT_RADIUS].getText())) {
                    this.fields[FRONT_RADIUS].setText("");
                }
                if (NOT_APPL.equals(this.fields[THICKNESS].getText())) {
                    this.fields[THICKNESS].setText("");
                }
                if (NOT_APPL.equals(this.fields[REFR_INDEX].getText())) {
                    this.fields[REFR_INDEX].setText("");
                }

                this.fields[FRONT_RADIUS].setEnabled(true);
                this.fields[THICKNESS].setEnabled(true);
                this.fields[REFR_INDEX].setEnabled(true);
                // A plano-convex back surface is flat, so its radius is never editable;
                // validateFields uses infinity.
                this.fields[BACK_RADIUS].setText(NOT_APPL);
                this.fields[BACK_RADIUS].setEnabled(false);
                break;

            default:
                this.fields[FRONT_RADIUS].setText(NOT_APPL);
                this.fields[FRONT_RADIUS].setEnabled(false);

                this.fields[BACK_RADIUS].setText(NOT_APPL);
                this.fields[BACK_RADIUS].setEnabled(false);

                this.fields[THICKNESS].setText(NOT_APPL);
                this.fields[THICKNESS].setEnabled(false);

                this.fields[REFR_INDEX].setText(NOT_APPL);
                this.fields[REFR_INDEX].setEnabled(false);
                break;
        }
    }
}
