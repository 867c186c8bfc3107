package modeling.em;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeling.TextViewer;

/**
 * A panel used to edit the details of an IL pattern model.
 */
public final class ILModelPanel //
        extends AbstractModelPanel //
        implements ItemListener {

   /** The serial version UID. */
   private static final long serialVersionUID = 1L;

   /** The number of steps in each angle search pass. */
   private static final int NUM_STEPS = 500;

   /** A constant refering to the "lens name" field type. */
   private static final int LENS_NAME = 0;

   /** A constant refering to the "lens type" field type. */
   private static final int LENS_TYPE = 1;

   /** A constant refering to the "lens diameter" field type. */
   private static final int LENS_DIAMETER = 2;

   /** A constant refering to the "lens front radius" field type. */
   private static final int LENS_FRONT_RADIUS = 3;

   /** A constant refering to the "lens back radius" field type. */
   private static final int LENS_BACK_RADIUS = 4;

   /** A constant refering to the "lens thickness" field type. */
   private static final int LENS_THICKNESS = 5;

   /** A constant refering to the "lens refractive index" field type. */
   private static final int LENS_INDEX = 6;

   /** A constant refering to the "wavelength" field type. */
   private static final int WAVELEN = 7;

   /** A constant refering to the "PSI" field type. */
   private static final int PSI = 8;

   /** A constant refering to the "back focal length" field type. */
   private static final int FOCAL_DIST = 9;

   /** A constant refering to the "focus offset" field type. */
   private static final int FOCI_OFFSET = 10;

   /** A constant refering to the "limit angle" field type. */
   private static final int LIMIT_ANGLE = 11;

   /** A constant refering to the "z center" field type. */
   private static final int ZCENTER = 12;

   /** A constant refering to the "THETA" field type. */
   private static final int THETA = 13;

   /** A constant refering to the "test width" field type. */
   private static final int TEST_WIDTH = 14;

   /** A constant refering to the "test length" field type. */
   private static final int TEST_LENGTH = 15;

   /** A constant refering to the "test X" field type. */
   private static final int TEST_X = 16;

   /** A constant refering to the "test Y" field type. */
   private static final int TEST_Y = 17;

   /** A constant refering to the "test angle" field type. */
   private static final int TEST_ANGLE = 18;

   /** A constant refering to the "center period" field type. */
   private static final int CENTER_PERIOD = 19;

   /** A constant refering to the "lateral chirp" field type. */
   private static final int LATERAL_CHIRP = 20;

   /** A constant refering to the "longitudinal chirp" field type. */
   private static final int LONGITUDINAL_CHIRP = 21;

   /** A constant refering to the "target period" field type. */
   private static final int TARGET_PERIOD = 22;

   /** A constant refering to the "target lateral chirp" field type. */
   private static final int TARGET_CHIRP = 23;

   /** The name of the grating. */
   private final transient JTextField nameField;

   /** The lens model. */
   private final transient JComboBox lensCombo;

   /** The GUI fields for editing a grating's various properties. */
   private final transient JTextField[] fields;

   /** The grating model. */
   private transient ILModel model = null;

   /** The panel that paints the grating. */
   private final transient ILPicturePanel picPanel;

   /** The panel that paints the grating. */
   private final transient ILPatternPanel picPatternPanel;

   /**
    * Creates a new grating model panel.
    * @param modelSet the ModelSet to be used
    * @param theListener the ActionListener to notify of button presses
    * @param includeAnalysis true to include grating analysis
    * @param buttonTitles the titles of the buttons to create
    */
   public ILModelPanel(final ModelSet modelSet, final ActionListener theListener,
         final boolean includeAnalysis, final String... buttonTitles) {

      super(modelSet, theListener, buttonTitles);

      this.nameField = new JTextField(17);

      this.lensCombo = new JComboBox(modelSet.getModels(EMModelTypeList.LENS));
      lensCombo.addItemListener(this);
      // The array size is one more than the highest field constant (23). Slot LENS_NAME stays null
      // because the lens is chosen from the combo box.
      this.fields = new JTextField[24];

      fields[WAVELEN] = new JTextField(10);
      fields[PSI] = new JTextField(10);

      fields[ZCENTER] = new JTextField(10);
      fields[THETA] = new JTextField(10);
      fields[TEST_WIDTH] = new JTextField(10);
      fields[TEST_LENGTH] = new JTextField(10);
      fields[TEST_X] = new JTextField(10);
      fields[TEST_Y] = new JTextField(10);
      fields[TEST_ANGLE] = new JTextField(10);

      fields[TARGET_PERIOD] = new JTextField(10);
      fields[TARGET_CHIRP] = new JTextField(10);

      // Read-only fields show values from the lens or results from the model; only the other
      // fields feed validateFields.
      fields[LENS_TYPE] = new JTextField(20);
      fields[LENS_TYPE].setEditable(false);
      fields[LENS_DIAMETER] = new JTextField(10);
      fields[LENS_DIAMETER].setEditable(false);
      fields[LENS_FRONT_RADIUS] = new JTextField(10);
      fields[LENS_FRONT_RADIUS].setEditable(false);
      fields[LENS_BACK_RADIUS] = new JTextField(10);
      fields[LENS_BACK_RADIUS].setEditable(false);
      fields[LENS_THICKNESS] = new JTextField(10);
      fields[LENS_THICKNESS].setEditable(false);
      fields[LENS_INDEX] = new JTextField(10);
      fields[LENS_INDEX].setEditable(false);

      fields[FOCAL_DIST] = new JTextField(10);
      fields[FOCAL_DIST].setEditable(false);
      fields[FOCI_OFFSET] = new JTextField(10);
      fields[FOCI_OFFSET].setEditable(false);
      fields[LIMIT_ANGLE] = new JTextField(10);
      fields[LIMIT_ANGLE].setEditable(false);

      fields[CENTER_PERIOD] = new JTextField(10);
      fields[CENTER_PERIOD].setEditable(false);
      fields[LATERAL_CHIRP] = new JTextField(10);
      fields[LATERAL_CHIRP].setEditable(false);
      fields[LONGITUDINAL_CHIRP] = new JTextField(10);
      fields[LONGITUDINAL_CHIRP].setEditable(false);
      // The combo selects its first lens before it has a listener, so its fields are filled here.
      if (this.lensCombo.getItemCount() > 0) {
         populateLensFields();
      }

      // Without analysis, the editor fills this panel and both picture panels stay null, so every
      // use must check for null first.
      if (includeAnalysis) {
         final JPanel west = new JPanel(new BorderLayout());
         addEditorPanel(west);
         add(west, "West");
         this.picPanel = new ILPicturePanel(null);
         this.add(picPanel, "East");
         this.picPatternPanel = new ILPatternPanel(null);
         this.add(picPatternPanel, "Center");
      } else {
         addEditorPanel(this);
         this.picPanel = null;
         this.picPatternPanel = null;
      }
   }

   /**
    * Called to add the grating editor panel to a panel.
    * @param panel the panel to which to add the grating editor panel
    */
   private void addEditorPanel(final JPanel panel) {

      // Build the GUI

      final JPanel north = new JPanel(new BorderLayout());
      panel.add(north, "North");

      north.add(makeFlow(new JLabel("IL Pattern Name:"), this.nameField),
            "North");

      final JLabel[] titles = makeLabelSet("Lens:", "Type:", "Diameter (d):",
            "Front radius (R1):", "Back radius (R2):", "Thickness (t):",
            "Refractive Index:", "Light wavelength (λ):",
            "Light incident angle (ψ):", "Back Focal Length (F):",
            "Focus Offset (H):", "Maximum tilt angle:", "Center Z coordinate:",
            "Tilt angle (θ):", "Region width:", "Region length:",
            "Center U coordinate:", "Center V coordinate:", "Rotation angle:",
            "Center period:", "Lateral chirp:", "Longitudinal chirp:",
            "Target center period:", "Target lateral chirp:");

      // Lens name and type labels are replaced by fresh JLabels, so titles made by makeLabelSet
      // for these two slots are not used.
      titles[LENS_NAME] = new JLabel("Lens:");
      titles[LENS_TYPE] = new JLabel("Type:");
      titles[LENS_TYPE].setForeground(Color.GRAY);
      titles[LENS_DIAMETER].setForeground(Color.GRAY);
      titles[LENS_FRONT_RADIUS].setForeground(Color.GRAY);
      titles[LENS_BACK_RADIUS].setForeground(Color.GRAY);
      titles[LENS_THICKNESS].setForeground(Color.GRAY);
      titles[LENS_INDEX].setForeground(Color.GRAY);
      titles[CENTER_PERIOD].setForeground(Color.GRAY);
      titles[LATERAL_CHIRP].setForeground(Color.GRAY);
      titles[LONGITUDINAL_CHIRP].setForeground(Color.GRAY);

      JPanel northC = new JPanel(new BorderLayout(0, 2));
      northC.setBorder(BorderFactory.createTitledBorder("Optical setup"));
      JPanel flow = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
      flow.add(titles[LENS_NAME]);
      flow.add(this.lensCombo);
      northC.add(flow, "North");

      flow = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
      flow.add(titles[LENS_TYPE]);
      flow.add(this.fields[LENS_TYPE]);
      northC.add(flow, "Center");

      JPanel northCS = new JPanel(new GridLayout(10, 1, 0, 2));
      northCS.add(makeFlow(titles[LENS_DIAMETER], this.fields[LENS_DIAMETER],
            new JLabel(" mm")));
      northCS.add(makeFlow(titles[LENS_FRONT_RADIUS],
            this.fields[LENS_FRONT_RADIUS], new JLabel(" mm")));
      northCS.add(makeFlow(titles[LENS_BACK_RADIUS], this.fields[LENS_BACK_RADIUS],
            new JLabel(" mm")));
      northCS.add(makeFlow(titles[LENS_THICKNESS], this.fields[LENS_THICKNESS],
            new JLabel(" mm")));
      northCS.add(makeFlow(titles[LENS_INDEX], this.fields[LENS_INDEX]));
      northCS.add(makeFlow(titles[WAVELEN], this.fields[WAVELEN],
            new JLabel(" nm")));
      northCS.add(makeFlow(titles[PSI], this.fields[PSI], new JLabel(" deg.")));
      northCS.add(makeFlow(titles[FOCAL_DIST], this.fields[FOCAL_DIST],
            new JLabel(" mm")));
      northCS.add(makeFlow(titles[FOCI_OFFSET], this.fields[FOCI_OFFSET],
            new JLabel(" mm")));
      northCS.add(makeFlow(titles[LIMIT_ANGLE], this.fields[LIMIT_ANGLE],
            new JLabel(" deg.")));
      northC.add(northCS, "South");
      north.add(northC, "Center");

      JPanel northS = new JPanel(new BorderLayout());
      north.add(northS, "South");

      JPanel northSN = new JPanel(new GridLayout(2, 1, 0, 2));
      northSN.setBorder(BorderFactory.createTitledBorder("Projection Plane"));
      northSN.add(makeFlow(titles[ZCENTER], this.fields[ZCENTER], new JLabel(
            " mm")));
      northSN.add(makeFlow(titles[THETA], this.fields[THETA], new JLabel(
            " deg.")));
      northS.add(northSN, "North");

      JPanel northSC = new JPanel(new GridLayout(8, 1, 0, 2));
      northSC.setBorder(BorderFactory.createTitledBorder("Test Region"));
      northSC.add(makeFlow(titles[TEST_WIDTH], this.fields[TEST_WIDTH],
            new JLabel(" mm")));
      northSC.add(makeFlow(titles[TEST_LENGTH], this.fields[TEST_LENGTH],
            new JLabel(" mm")));
      northSC.add(makeFlow(titles[TEST_X], this.fields[TEST_X],
            new JLabel(" mm")));
      northSC.add(makeFlow(titles[TEST_Y], this.fields[TEST_Y],
            new JLabel(" mm")));
      northSC.add(makeFlow(titles[TEST_ANGLE], this.fields[TEST_ANGLE],
            new JLabel(" deg.")));
      northSC.add(makeFlow(titles[CENTER_PERIOD], this.fields[CENTER_PERIOD],
            new JLabel(" nm")));
      northSC.add(makeFlow(titles[LATERAL_CHIRP], this.fields[LATERAL_CHIRP],
            new JLabel(" nm")));
      northSC.add(makeFlow(titles[LONGITUDINAL_CHIRP],
            this.fields[LONGITUDINAL_CHIRP], new JLabel(" nm")));
      northS.add(northSC, "Center");

      JPanel northSS = new JPanel(new BorderLayout());
      northSS.setBorder(BorderFactory.createTitledBorder("Calculations"));
      JPanel grid = new JPanel(new GridLayout(2, 1, 0, 2));
      grid.add(makeFlow(titles[TARGET_PERIOD], this.fields[TARGET_PERIOD],
            new JLabel(" nm")), "North");
      grid.add(makeFlow(titles[TARGET_CHIRP], this.fields[TARGET_CHIRP],
            new JLabel(" nm")), "Center");
      northSS.add(grid, "North");

      grid = new JPanel(new GridLayout(2, 1, 0, 2));
      JButton button = new JButton("Compute ψ and θ to meet targets");
      button.setActionCommand("compute");
      button.addActionListener(this);
      flow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      flow.add(button);
      grid.add(flow);
      button = new JButton("Analyze chirp in test region");
      button.setActionCommand("analyze");
      button.addActionListener(this);
      flow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      flow.add(button);
      grid.add(flow);
      northSS.add(grid, "South");
      northS.add(northSS, "South");
   }

   /**
    * Get the model for this panel.
    * @return the model stored in this panel as an ILModel
    */
   @Override
   public ILModel getModel() {

      final ILModel model;
      // Read under the same lock validateFields uses, so a caller never sees a half-built model.
      synchronized (this.synch) {
         model = this.model;
      }

      return model;
   }

   /**
    * Set the model and initialize all components to reflect current values.
    * @param theModel the new model
    */
   @Override
   public void setModel(final AbstractModel theModel) {

      reset();

      final ILModel newModel = (ILModel) theModel;
      final LensModel lensModel = newModel.getLens();

      this.nameField.setText(newModel.getName());
      // By name, since Apply on a lens replaces it with a new instance.
      for (int i = 0; i < this.lensCombo.getItemCount(); i++) {
         if (this.lensCombo.getItemAt(i).toString().equals(lensModel.getName())) {
            this.lensCombo.setSelectedIndex(i);
         }
      }
      // Called directly as well, because the combo fires no item event when the selected lens is
      // already shown.
      populateLensFields();

      // The model stores micrometres while the fields show nm, so each length value is multiplied
      // by 1000 for display.
      this.fields[WAVELEN].setText(Float.toString(
            (float) newModel.getWavelengthU() * 1000.0f));
      this.fields[PSI].setText(Float.toString((float) newModel.getPsiDeg()));
      this.fields[FOCAL_DIST].setText(Float.toString(
            (float) newModel.getBackFocalLengthMM()));
      this.fields[FOCI_OFFSET].setText(Float.toString(
            (float) newModel.getFociOffsetMM()));
      this.fields[LIMIT_ANGLE].setText(Float.toString(
            (float) newModel.getLimitAngleDeg()));
      this.fields[ZCENTER].setText(Float.toString(
            (float) newModel.getZCenterMM()));
      this.fields[THETA].setText(Float.toString((float) newModel.getThetaDeg()));
      this.fields[TEST_WIDTH].setText(Float.toString(
            (float) newModel.getTestRegion().getWidthMM()));
      this.fields[TEST_LENGTH].setText(Float.toString(
            (float) newModel.getTestRegion().getLengthMM()));
      this.fields[TEST_X].setText(Float.toString(
            (float) newModel.getTestRegion().getCenterXMM()));
      this.fields[TEST_Y].setText(Float.toString(
            (float) newModel.getTestRegion().getCenterYMM()));
      this.fields[TEST_ANGLE].setText(Float.toString(
            (float) newModel.getTestRegion().getAngleDeg()));

      this.fields[CENTER_PERIOD].setText(Float.toString(
            (float) (newModel.getCenterPeriodU() * 1000.0)));
      this.fields[LATERAL_CHIRP].setText(
            Float.toString((float) (newModel.getLateralChirpU() * 1000.0)));
      this.fields[LONGITUDINAL_CHIRP].setText(
            Float.toString(
                  (float) (newModel.getLongitudinalChirpU() * 1000.0)));

      if (this.picPanel != null) {
         this.picPanel.setModel(newModel);
      }

      if (this.picPatternPanel != null) {
         this.picPatternPanel.getPicPanel().setModel(newModel);
      }
   }

   /**
    * Called when the user selects a particular lens, which populates the lens
    * fields.
    */
   private void populateLensFields() {

      final LensModel lensModel = (LensModel) this.lensCombo.getSelectedItem();

      this.fields[LENS_TYPE].setText(lensModel.getType().getLabel());
      this.fields[LENS_DIAMETER].setText(Float.toString((float)
            lensModel.getDiameterMM()));
      double rad = lensModel.getFrontRadiusMM();
      // A flat surface has an infinite radius, shown as "infinity" rather than Float's "Infinity"
      // text.
      this.fields[LENS_FRONT_RADIUS].setText(Double.isInfinite(rad) ? "infinity"
            : Float.toString((float) rad));
      rad = lensModel.getBackRadiusMM();
      this.fields[LENS_BACK_RADIUS].setText(Double.isInfinite(rad) ? "infinity"
            : Float.toString((float) rad));
      this.fields[LENS_THICKNESS].setText(Float.toString(
            (float) lensModel.getThicknessMM()));
      this.fields[LENS_INDEX].setText(Float.toString((float)
            lensModel.getRefrIndex()));
   }

   /**
    * Reset all components.
    */
   @Override
   public void reset() {

      this.model = null;
      this.nameField.setText("");
      // Selecting index 0 fires itemStateChanged, which fills the lens fields, so this needs at
      // least one lens in the combo box.
      this.lensCombo.setSelectedIndex(0);

      // Index 0 (LENS_NAME) has no text field in the array, so clearing starts at 1 to avoid a
      // null entry.
      for (int i = 1; i < this.fields.length; i++) {
         this.fields[i].setText("");
      }
   }

   /**
    * Check the data in all fields for validity, and, if so, prepare a new model
    * and store it with this panel.
    * @return true if data was validated and model was stored
    */
   @Override
   protected boolean validateFields() {

      final double[] values = new double[this.fields.length];

      boolean valid;
      synchronized (this.synch) {

         final String name = validateString(this.nameField);
         final LensModel lens = (LensModel) this.lensCombo.getSelectedItem();

         values[WAVELEN] = validateDouble(this.fields[WAVELEN], Double.MIN_VALUE);
         values[PSI] = validateDouble(this.fields[PSI], Double.MIN_VALUE);

         values[ZCENTER] = validateDouble(this.fields[ZCENTER]);
         values[THETA] = validateDouble(this.fields[THETA]);
         values[TEST_WIDTH] = validateDouble(this.fields[TEST_WIDTH]);
         values[TEST_LENGTH] = validateDouble(this.fields[TEST_LENGTH]);
         values[TEST_X] = validateDouble(this.fields[TEST_X]);
         values[TEST_Y] = validateDouble(this.fields[TEST_Y]);
         values[TEST_ANGLE] = validateDouble(this.fields[TEST_ANGLE]);

         // The wavelength is typed in nm and the model stores micrometres, so 633 becomes 0.633.
         values[WAVELEN] /= 1000.0;

         if (name != null) {
            boolean allValid = true;
            // Index 0 is LENS_NAME, which has no numeric field, so the scan starts at 1. Values
            // never parsed stay 0.0, so only the parsed fields can turn out NaN.
            for (int i = 1; i < values.length; i++) {
               if (Double.isNaN(values[i])) {
                  allValid = false;
                  break;
               }
            }
            valid = allValid;

            if (valid) {
               try {
                  final OrientedRectangle test = new OrientedRectangle(
                        values[TEST_WIDTH], values[TEST_LENGTH], values[TEST_X],
                        values[TEST_Y], values[TEST_ANGLE]);

                  // Store the new model
                  this.model = new ILModel(name, lens, values[WAVELEN],
                        values[PSI], values[ZCENTER], values[THETA], test);
                  if (this.picPanel != null) {
                     this.picPanel.setModel(this.model);
                  }
                  if (this.picPatternPanel != null) {
                     this.picPatternPanel.getPicPanel().setModel(this.model);
                  }
               }
               catch (final IllegalArgumentException ex) {
                  // The model constructor may reject values that parse but are out of range; the
                  // old model is kept and false is returned.
                  LOG.warning(ex);
                  valid = false;
               }
            }
         }

         else {
            valid = false;
         }
      }

      return valid;
   }

   /**
    * This is called when the lens combo box changes selection.
    * @param evt the item event
    */
   @Override
   public void itemStateChanged(final ItemEvent evt) {
      populateLensFields();
   }

   /**
    * Called when a button is pressed.
    * @param evt the ActionEvent generated
    */
   @Override
   public void actionPerformed(final ActionEvent evt) {

      // The analyze branch below revalidates first, so the analysis uses the values currently
      // shown rather than the last stored model.
      if ("compute".equals(evt.getActionCommand())) {
         doCompute(evt);
      }

      else if ("analyze".equals(evt.getActionCommand())) {

         // To be sure the model is current, validate the fields
         validateFields();

         // If validation fails, this.model may still hold the previous model or be null after
         // reset; analysis runs only when it is not null.
         if (this.model != null) {

            final String str = this.model.doAnalyze();

            new TextViewer("Analysis of Test Region", str, "Close", null, null).create();
         }
      }

      else {
         super.actionPerformed(evt);
      }
   }

   /**
    * Compute the incident angle and tilt angle to obtain a specified center
    * grating period and lateral chirp.
    * @param evt the action event
    */
   private void doCompute(final ActionEvent evt) {

      if (validateFields()) {
         final ILModel origModel;

         double period;
         double chirp;
         synchronized (this.synch) {
            origModel = this.model;
            period = validateDouble(this.fields[TARGET_PERIOD]);
            chirp = validateDouble(this.fields[TARGET_CHIRP]);
         }

         if (!Double.isNaN(period) && !Double.isNaN(chirp)) {
            // The model read here is the one just validated; later fits replace this.model but
            // keep the same test region.
            final double centerU = this.model.getTestRegion().getCenterXMM();
            final double centerV = this.model.getTestRegion().getCenterYMM();
            // Targets are entered in nm but the model works in micrometres, so dividing by 1000
            // turns 500 nm into 0.5.
            period /= 1000.0;
            chirp /= 1000.0;
            double bestDelta = Double.MAX_VALUE;

            // Alternately adjust the two angles until the center period
            // residual stops improving

            double psi = origModel.getPsiDeg();
            double theta = origModel.getThetaDeg();

            // Theta is fitted once before the loop, so the first psi search runs on a model that
            // already has the target chirp.
            theta = determineTheta(chirp);
            if (!Double.isNaN(theta)) {
               // Each fit changes the model the other fit reads, so the two searches alternate;
               // the loop ends when either fails or the center period residual stops strictly
               // decreasing.
               while (true) {

                  psi = determinePsi(period);

                  if (Double.isNaN(psi)) {
                     break;
                  }

                  theta = determineTheta(chirp);

                  if (Double.isNaN(theta)) {
                     break;
                  }

                  final double residual = Math.abs(
                        this.model.gratingPeriodU(centerU, centerV) - period);

                  if (residual >= bestDelta) {
                     break;
                  }

                  bestDelta = residual;
               }
            }

            // On failure the original model is restored, because the searches left trial angles in
            // the fields and this.model.
            if (Double.isNaN(psi) || Double.isNaN(theta)) {

               synchronized (this.synch) {
                  setModel(origModel);
               }

               JOptionPane.showMessageDialog(null, "Unable to determine "
                     + "incident and tilt angles to obtain the target "
                     + "period and chirp.", "Compute ψ and θ to meet targets",
                     JOptionPane.WARNING_MESSAGE);
            } else {
               // On success the parent handles the event as a normal button press, with the angles
               // the searches left in the fields and model.
               super.actionPerformed(evt);
            }
         }
      }
   }

   /**
    * Attempts to find the PSI value that produces a desired center grating
    * period.
    * @param wantCenterPeriod the desired center grating period
    * @return the PSI value that was found
    */
   private double determinePsi(final double wantCenterPeriod) {

      // The tolerance scales with the target, so a target of 0.5 µm must be matched within 5e-7
      // µm; a zero or negative target gives a tolerance no delta can beat, so the result is NaN.
      final double tolerance = wantCenterPeriod * 0.000001;

      // The range starts just above zero and the search only covers 0 to 80 degrees; an angle
      // outside this range is never found.
      double min = 0.00001;
      double max = 80.00001;
      double stepSize = (max - min) / NUM_STEPS;

      double bestAngleDeg = 0.0;
      double bestDelta = Double.MAX_VALUE;
      final double centerU = this.model.getTestRegion().getCenterXMM();
      final double centerV = this.model.getTestRegion().getCenterYMM();

      // Each pass scans NUM_STEPS angles, then narrows to two steps around the best angle, so the
      // step shrinks by a factor of 250 per pass; the loop stops when a pass brings no strict
      // improvement.
      while (true) {
         boolean improved = false;

         // Check the angles across the current search range
         for (int step = 0; step < NUM_STEPS; step++) {
            final double angle = min + (step * stepSize);

            // Each trial angle is written into the field and revalidated, so this.model is rebuilt
            // for every step; the field and model keep the last trial angle unless the final
            // branch below resets them.
            this.fields[PSI].setText(Float.toString((float) angle));
            // If validation fails here, this.model keeps its previous value, and the period is
            // read from that older model.
            validateFields();

            final double period = this.model.gratingPeriodU(centerU, centerV);

            final double delta = Math.abs(period - wantCenterPeriod);
            if (delta < bestDelta) {
               bestAngleDeg = angle;
               bestDelta = delta;
               improved = true;
            }
         }

         if (improved) {
            min = bestAngleDeg - stepSize;
            max = bestAngleDeg + stepSize;
            stepSize = (max - min) / NUM_STEPS;
         } else {
            break;
         }
      }

      final double result;
      // On failure the field keeps the last angle tried, not the best one, and the caller must
      // restore the original model.
      if (bestDelta < tolerance) {
         result = bestAngleDeg;
         this.fields[PSI].setText(Float.toString((float) bestAngleDeg));
         validateFields();
      } else {
         result = Double.NaN;
      }

      return result;
   }

   /**
    * Attempts to find the THETA value that produces a desired lateral chirp
    * difference.
    * @param wantLateralChirp the desired lateral chirp difference
    * @return the THETA value that was found
    */
   private double determineTheta(final double wantLateralChirp) {

      // A wanted chirp above 1.0 is rejected as a failure, which doCompute handles.
      if (wantLateralChirp > 1.0) {
         return Double.NaN;
      }

      // The tolerance is relative to the target chirp, so a target chirp of zero can never be met
      // and yields NaN.
      final double tolerance = wantLateralChirp * 0.000001;

      double min = 0.00001;
      double max = 80.00001;
      double stepSize = (max - min) / NUM_STEPS;

      double bestAngleDeg = 0.0;
      double bestDelta = Double.MAX_VALUE;

      final OrientedRectangle region = this.model.getTestRegion();
      double angle = Math.toRadians(region.getAngleDeg());
      // The top and bottom points lie half the region length from its center, along the region's
      // rotated length axis; with angle 0 and length 10 they are (u, v±5).
      final double topU = region.getCenterXMM() - (region.getLengthMM() / 2.0)
            * Math.sin(angle);
      final double topV = region.getCenterYMM() + (region.getLengthMM() / 2.0)
            * Math.cos(angle);
      final double bottomU = region.getCenterXMM() + (region.getLengthMM() / 2.0)
            * Math.sin(angle);
      final double bottomV = region.getCenterYMM() - (region.getLengthMM() / 2.0)
            * Math.cos(angle);

      while (true) {
         boolean improved = false;

         // Check the angles across the current search range
         for (int step = 0; step < NUM_STEPS; step++) {
            // The angle variable is reused here, and from this point it holds degrees for theta,
            // not the region rotation in radians.
            angle = min + (step * stepSize);

            this.fields[THETA].setText(Float.toString((float) angle));
            validateFields();

            final double topPer = this.model.gratingPeriodU(topU, topV);
            final double bottomPer = this.model.gratingPeriodU(bottomU, bottomV);
            // The chirp is measured as an absolute difference, so the search cannot tell which end
            // has the larger period.
            final double chirp = Math.abs(bottomPer - topPer);

            final double delta = Math.abs(chirp - wantLateralChirp);
            if (delta < bestDelta) {
               bestAngleDeg = angle;
               bestDelta = delta;
               improved = true;
            }
         }

         if (improved) {
            min = bestAngleDeg - stepSize;
            max = bestAngleDeg + stepSize;
            stepSize = (max - min) / NUM_STEPS;
         } else {
            break;
         }
      }

      final double result;
      if (bestDelta < tolerance) {
         result = bestAngleDeg;
         this.fields[THETA].setText(Float.toString((float) bestAngleDeg));
         validateFields();
      } else {
         result = Double.NaN;
      }

      return result;
   }

}
