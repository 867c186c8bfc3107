package modeling.em;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * This provides a panel for editing a laser device model.
 */

public final class DeviceModelPanel extends AbstractModelPanel implements
        ItemListener {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;

    /** Field index. */
    private static final int IL_PATTERN = 0;

    /** Field index. */
    private static final int PEAK_GS = 1;

    /** Field index. */
    private static final int VALLEY_GS = 2;

    /** Field index. */
    private static final int DUTY_CYCLE = 3;

    /** Field index. */
    private static final int STRIPE_ANGLE = 4;

    /** Field index. */
    private static final int STRIPE_WIDTH = 5;

    /** Field index. */
    private static final int STRIPE_POS = 6;

    /** The device name field. */
    private final transient JTextField nameField;

    /** The I.L. pattern selector. */
    private final transient JComboBox ilPatternCombo;

    /** The peak growth structure selector. */
    private final transient JComboBox peakGsCombo;

    /** The valley growth structure selector. */
    private final transient JComboBox valleyGsCombo;

    /** All editable text fields in this panel. */
    private final transient JTextField[] fields;

    /** The current model instance being edited. */
    private transient DeviceModel model;

    /** Status indications. */
    private transient JLabel status;

    /** Progress indications. */
    private transient JProgressBar progressBar;

    /** The panel used to illustrate the grating. */
    private final transient GratingPicturePanel gratingPanel;

    /** The panel used to illustrate the effect of the stripe. */
    private final transient StripePositionPanel stripePanel;

    /**
     * Create a new DeviceModelPanel instance.
     * 
     * @param theModelSet
     *            the model set holding various models pertinent to edit
     * @param theListener
     *            the action listener
     * @param includeAnalysis
     *            true to include analysis widgets
     * @param buttons
     *            the button titles
     */
    public DeviceModelPanel(final ModelSet theModelSet,
            final ActionListener theListener, final boolean includeAnalysis,
            final String... buttons) {

        super(theModelSet, theListener, buttons);

        // No model is held until setModel or a successful validateFields stores one, so getModel
        // returns null before then.
        this.model = null;

        this.nameField = new JTextField(17);

        this.ilPatternCombo = new JComboBox<>(theModelSet
                .getModels(EMModelTypeList.IL_PATTERN));
        this.ilPatternCombo.addItemListener(this);

        this.peakGsCombo = new JComboBox<>(theModelSet
                .getModels(EMModelTypeList.GROWTH_STRUCTURE));
        this.peakGsCombo.addItemListener(this);
        this.valleyGsCombo = new JComboBox<>(theModelSet
                .getModels(EMModelTypeList.GROWTH_STRUCTURE));
        this.valleyGsCombo.addItemListener(this);

        // Slots 0 to 2 stay null; those indexes name the three combo boxes, which have no text
        // field, so any loop over this array must start at DUTY_CYCLE.
        this.fields = new JTextField[7];

        this.fields[DUTY_CYCLE] = new JTextField(10);
        this.fields[STRIPE_ANGLE] = new JTextField(10);
        this.fields[STRIPE_WIDTH] = new JTextField(10);
        this.fields[STRIPE_POS] = new JTextField(5);
        // Defaults to the middle of the normalized 0.0 to 1.0 range.
        this.fields[STRIPE_POS].setText("0.5");

        // The analysis layout puts the editor and grating picture on the west and the stripe view
        // in the center; without it, the editor fills this panel and both picture panels stay
        // null, so later code must null-check them.
        if (includeAnalysis) {
            final JPanel west = new JPanel(new BorderLayout());
            addEditorPanel(west, true);
            add(west, BorderLayout.WEST);

            this.gratingPanel = new GratingPicturePanel();
            final JPanel gratingHolder = new JPanel(new BorderLayout());
            gratingHolder.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
            gratingHolder.add(this.gratingPanel, BorderLayout.NORTH);
            west.add(gratingHolder, BorderLayout.CENTER);

            this.stripePanel = new StripePositionPanel();
            add(this.stripePanel, BorderLayout.CENTER);
        } else {
            addEditorPanel(this, false);
            this.gratingPanel = null;
            this.stripePanel = null;
        }
    }

    /**
     * Add the editor panel.
     * 
     * @param panel
     *            the JPanel to which this should be added
     * @param includeAnalysis
     *            true to include analysis panel
     */
    private void addEditorPanel(final JPanel panel,
            final boolean includeAnalysis) {

        final JPanel north = new JPanel(new BorderLayout());
        panel.add(north, BorderLayout.NORTH);

        north.add(makeFlow(new JLabel("Device Name:"), this.nameField),
                BorderLayout.NORTH);

        JLabel[] titles = makeLabelSet("I.L. Pattern:", "Peak Growth Structure:",
                "Valley Growth Structure:");
        final JPanel northC = new JPanel(new BorderLayout(0, 2));
        northC.setBorder(BorderFactory.createTitledBorder("Component Models"));
        JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        flow.add(titles[0]);
        flow.add(this.ilPatternCombo);
        northC.add(flow, BorderLayout.NORTH);

        flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        flow.add(titles[1]);
        flow.add(this.peakGsCombo);
        northC.add(flow, BorderLayout.CENTER);

        flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        flow.add(titles[2]);
        flow.add(this.valleyGsCombo);
        northC.add(flow, BorderLayout.SOUTH);

        north.add(northC, BorderLayout.CENTER);

        titles = makeLabelSet("Grating duty cycle:", "Pump stripe angle:",
                "Pump stripe width:");
        final JPanel northS = new JPanel(new BorderLayout());
        north.add(northS, BorderLayout.SOUTH);

        final JPanel northSN = new JPanel(new GridLayout(3, 1, 0, 2));
        northSN.setBorder(BorderFactory.createTitledBorder("Device Parameters"));
        northSN.add(makeFlow(titles[0], this.fields[DUTY_CYCLE], new JLabel("%")));
        northSN.add(makeFlow(titles[1], this.fields[STRIPE_ANGLE], new JLabel(
                " deg.")));
        northSN.add(makeFlow(titles[2], this.fields[STRIPE_WIDTH], new JLabel(
                " \u03bc")));

        northS.add(northSN, BorderLayout.NORTH);

        if (includeAnalysis) {
            final JPanel northSS = new JPanel(new BorderLayout());
            northSS.setBorder(BorderFactory.createTitledBorder("Analysis"));

            northSS.add(makeFlow(new JLabel(
                    "Normalized Stripe Position (0.0-1.0):"),
                    this.fields[STRIPE_POS]), BorderLayout.NORTH);

            final JButton button = new JButton(
                    "Analyze behavior at this stripe position");
            button.setActionCommand("analyze");
            button.addActionListener(this);

            flow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            flow.add(button);
            northSS.add(flow, BorderLayout.CENTER);

            northS.add(northSS, BorderLayout.CENTER);

            final JPanel grid = new JPanel(new GridLayout(2, 1, 0, 0));
            this.status = new JLabel(" ");
            grid.add(this.status);
            this.progressBar = new JProgressBar(0, 100);
            grid.add(this.progressBar);
            northS.add(grid, BorderLayout.SOUTH);
        }
    }

    /**
     * Get the edited model instance.
     *
     * @return the model
     */
    @Override
    public DeviceModel getModel() {
        DeviceModel retval;

        synchronized (this.synch) {
            retval = this.model;
        }

        return retval;
    }

    /**
     * Sets the model. All relevant panel fields are updated to reflect the
     * retrieved model.
     *
     * @param theModel
     *            the model to set
     */
    @Override
    public void setModel(final AbstractModel theModel) {

        // Clears the held model first; it is not restored here, so getModel stays null until
        // validateFields builds a new one from the fields.
        reset();

        final DeviceModel newModel = (DeviceModel) theModel;
        final ILModel ilModel = newModel.getILModel();
        final GrowthStructureModel peakModel = newModel.getPeakGrowthStructure();
        final GrowthStructureModel valleyModel = newModel
                .getValleyGrowthStructure();

        this.nameField.setText(newModel.getName());
        this.ilPatternCombo.setSelectedItem(ilModel);
        this.peakGsCombo.setSelectedItem(peakModel);
        this.valleyGsCombo.setSelectedItem(valleyModel);

        // The model keeps the duty cycle as a fraction while the field shows a percentage, so 0.35
        // is shown as 35.0.
        this.fields[DUTY_CYCLE].setText(Float.toString((float) newModel
                .getDutyCycle() * 100.0f));
        this.fields[STRIPE_ANGLE].setText(Float.toString((float) newModel
                .getStripeAngleDeg()));
        this.fields[STRIPE_WIDTH].setText(Float.toString((float) newModel
                .getStripeWidthU()));
        this.fields[STRIPE_POS].setText(Float.toString((float) newModel
                .getStripePos()));

        if (this.gratingPanel != null) {
            this.gratingPanel.setStructures(newModel.getPeakGrowthStructure(),
                    newModel.getValleyGrowthStructure(), newModel.getDutyCycle(),
                    newModel.getILModel().getCenterPeriodU());
        }

        if (this.stripePanel != null) {
            this.stripePanel.setModel(newModel);
            // The stripe panel takes the width in thousandths of the model's unit, so a 50 micron
            // width is passed as 0.05.
            this.stripePanel.setStripe(newModel.getStripeWidthU() / 1000.0,
                    newModel.getStripePos(), newModel.getStripeAngleDeg());

            // Only marks the field as bad; the model is still loaded and nothing here clears the
            // mark.
            if (!this.stripePanel.isStripeValid()) {
                this.fields[STRIPE_POS].setBackground(badBG);
            }
        }
    }

    /**
     * Clears the fields in this panel and the model being edited.
     */
    @Override
    public void reset() {
        this.model = null;
        this.nameField.setText("");
        this.ilPatternCombo.setSelectedIndex(0);
        this.peakGsCombo.setSelectedIndex(0);
        this.valleyGsCombo.setSelectedIndex(0);

        // The upper bound is exclusive, so the stripe position field keeps its text across a
        // reset.
        for (int i = DUTY_CYCLE; i < STRIPE_POS; ++i) {
            this.fields[i].setText("");
        }
    }

    /**
     * Validate the fields. Derived fields will be updated based on this.
     *
     * @return true if valid; false if not
     */
    @Override
    protected boolean validateFields() {

        // Sized to match the field array so the field indexes can be used directly; slots below
        // DUTY_CYCLE are never written and stay 0.0.
        final double[] values = new double[this.fields.length];
        boolean valid;

        // Holds the shared lock so a reader of getModel never sees a model from a half-finished
        // validation.
        synchronized (this.synch) {
            final String name = validateString(this.nameField);
            final ILModel ilPattern = (ILModel) this.ilPatternCombo
                    .getSelectedItem();
            final GrowthStructureModel peakGs = (GrowthStructureModel)
                    this.peakGsCombo.getSelectedItem();
            final GrowthStructureModel valleyGs = (GrowthStructureModel)
                    this.valleyGsCombo.getSelectedItem();

            values[DUTY_CYCLE] = validateDouble(this.fields[DUTY_CYCLE], 0.0, 100.0);
            values[STRIPE_ANGLE] = validateDouble(this.fields[STRIPE_ANGLE], -90.0, 90.0);
            // A lower bound of Double.MIN_VALUE only rejects zero and negative widths.
            values[STRIPE_WIDTH] = validateDouble(this.fields[STRIPE_WIDTH], Double.MIN_VALUE);
            values[STRIPE_POS] = validateDouble(this.fields[STRIPE_POS], 0.0, 1.0);
            // Converts the 0 to 100 percent entry to the 0.0 to 1.0 fraction the model and grating
            // panel expect, e.g. 35 becomes 0.35.
            values[DUTY_CYCLE] /= 100.0;

            if (name == null) {
                valid = false;
            } else {
                valid = true;
                // Starting at DUTY_CYCLE skips the unused leading slots; a NaN is taken as a value
                // that failed its check.
                for (int i = DUTY_CYCLE; i < values.length; ++i) {
                    if (Double.isNaN(values[i])) {
                        valid = false;
                        break;
                    }
                }

                if (valid) {
                    // The model constructor or the grating panel may reject the values; either way
                    // validation fails, but a model built before the picture throws has already
                    // been stored.
                    try {
                        this.model = new DeviceModel(name, ilPattern, peakGs,
                                valleyGs, values[DUTY_CYCLE], values[STRIPE_ANGLE],
                                values[STRIPE_WIDTH], values[STRIPE_POS]);

                        if (this.gratingPanel != null) {
                            this.gratingPanel.setStructures(peakGs, valleyGs,
                                    values[DUTY_CYCLE],
                                    ilPattern.getCenterPeriodU());
                        }

                        if (this.stripePanel != null) {
                            this.stripePanel.setModel(this.model);
                            this.stripePanel.setStripe(
                                    this.model.getStripeWidthU() / 1000.0,
                                    values[STRIPE_POS],
                                    this.model.getStripeAngleDeg());
                        }
                    } catch (final IllegalArgumentException ex) {
                        LOG.warning(ex);
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Respond to a selection change in a combo box. No action is taken.
     *
     * @param evt
     *            the event to process
     */
    @Override
    public void itemStateChanged(final ItemEvent evt) {
    }

    /**
     * Respond to button press event by handling according to the action command
     * of the source.
     * 
     * @param evt
     *            the event to process
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {

        if ("analyze".equals(evt.getActionCommand())) {
            doAnalyze();
        } else {
            super.actionPerformed(evt);
        }
    }

    /**
     * Perform analysis of stripe behavior.
     */
    private void doAnalyze() {

        // Analysis runs only on freshly validated input with a stripe that fits the device, so
        // this.model is current when the task starts.
        if (validateFields() && this.stripePanel.isStripeValid()) {
            new DeviceAnalysis(this.model, this.stripePanel, this.status,
                    this.progressBar).execute();
        }
    }
}
