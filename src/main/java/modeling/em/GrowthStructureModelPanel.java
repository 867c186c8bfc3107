package modeling.em;

import com.srbenoit.math.graph.Decoration;
import com.srbenoit.math.graph.EnumPointScale;
import com.srbenoit.math.graph.GraphAreaComponent;
import com.srbenoit.math.graph.GraphPanel;
import com.srbenoit.math.graph.MultiFunction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * A panel used to set or display the properties of a growth structure model,
 * consisting of regions of various index and thickness.
 */
public final class GrowthStructureModelPanel
	extends AbstractModelPanel {

    /**
     * Generated serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /** The maximum number of layers. */
    private static final int MAX_LAYERS = 8;

    /** Constant for "add new layer" code. */
    private static final String NEW_LAYER = "New Layer";

    /** Constant for "delete" code. */
    private static final String DELETE = "Delete";

    /** The actual current number of layers, rather than the GUI elements. */
    private transient int numLayers = 0;

    /** The model being displayed/edited in the panel. */
    private transient GrowthStructureModel model;

    /** Text field for entering the model's name. */
    private final transient JTextField modelName = new JTextField(18);

    /** Input field for the atmosphere real part of index. */
    private transient JTextField realAtmosphere = new JTextField("1", 5);

    /** Input field for the substrate real part of index. */
    private transient JTextField realSubstrate = new JTextField("3", 5);

    /** The index input fields for all layers (not including substrate). */
    private final transient JTextField[] indexes = new JTextField[MAX_LAYERS];

    /** The thickness input fields for all layers (not including substrate). */
    private final transient JTextField[] thicknesses = new JTextField[MAX_LAYERS];

    /** True selects the layer as the "active" one. */
    private final transient JCheckBox[] isActive = new JCheckBox[MAX_LAYERS];

    /** Button allowing creation of a new layer (not including substrate). */
    private final transient JButton[] layerButtons = new JButton[MAX_LAYERS];

    /** Panels holding widgets for n/t (not including substrate). */
    private final transient JPanel[] layerPanels = new JPanel[MAX_LAYERS];

    /** Labels for names (not including substrate). */
    private final transient JLabel[] layerNames = new JLabel[MAX_LAYERS];

    /** Input field for vacuum wavelength. */
    private transient JTextField wavelength = new JTextField("", 5);

    /** Input field for low end of plot domain. */
    private transient JTextField plotDomainMin;

    /** Input field for high end of plot domain. */
    private transient JTextField plotDomainMax;

    /** Input field for low wavelength for dispersion analysis. */
    private transient JTextField minWavelength;

    /** Input field for high wavelength for dispersion analysis. */
    private transient JTextField maxWavelength;

    /** Checkbox to use high-precision computation. */
    private transient JCheckBox hiPrecision;

    /** Label for indicating analysis progress. */
    private transient JLabel status;

    /** Progress bar for analysis process. */
    private transient JProgressBar progressBar;

    /** The multi-function being previewed. */
    private final transient MultiFunction preview;

    /** A pane for viewing the preview. */
    private final transient GraphPanel previewPane;

    /** The size of a list button. */
    private transient Dimension buttonSize;

    /** Background color for odd regions. */
    private static final Color ODD_COLOR = new Color(210, 225, 240);

    /** Background color for even regions. */
    private static final Color EVEN_COLOR = new Color(225, 240, 210);

    /** Background color for atmosphere and substrate. */
    private static final Color FIXED_COLOR = new Color(225, 225, 225);

    /**
     * Constructs a new {@code GrowthStructureModelPanel}.
     *
     * @param modelSet      the model set to which the model being viewed or
     *                          edited belongs
     * @param theListener   the listener
     * @param includeAnalysis true to include analysis panel; false to omit it
     * @param buttonTitles  the titles to provide for buttons; blank for none
     */
    public GrowthStructureModelPanel(final ModelSet modelSet,
		    final ActionListener theListener, final boolean includeAnalysis,
		    final String... buttonTitles) {

	// Layer widgets are created before the editor panel is built, because addEditorPanel places
	// the layer buttons and panels from these arrays.
	super(modelSet, theListener, buttonTitles);

	// Build the widgets for each layer, initially hidden
	for (int i = MAX_LAYERS - 1; i >= 0; --i) {
	    this.layerButtons[i] = new JButton(NEW_LAYER);
	    this.layerButtons[i].setEnabled(false);
	    this.layerButtons[i].setVisible(false);
	    this.layerButtons[i].addActionListener(this);

	    this.layerPanels[i] = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    this.layerPanels[i].setBorder(BorderFactory.createEtchedBorder());
	    // Colors alternate by slot index, so neighbouring layers always differ in color.
	    this.layerPanels[i].setBackground((i % 2 == 0) ? EVEN_COLOR : ODD_COLOR);
	    this.layerPanels[i].setVisible(false);

	    this.layerPanels[i].add(new JLabel("n:"));
	    this.indexes[i] = new JTextField(5);
	    this.layerPanels[i].add(this.indexes[i]);

	    this.layerPanels[i].add(new JLabel(" Active:"));
	    this.isActive[i] = new JCheckBox();
	    this.isActive[i].setBackground((i % 2 == 0) ? EVEN_COLOR : ODD_COLOR);
	    this.isActive[i].addActionListener(this);
	    this.layerPanels[i].add(this.isActive[i]);

	    this.layerPanels[i].add(new JLabel("    Thickness:"));
	    this.thicknesses[i] = new JTextField(5);
	    this.layerPanels[i].add(this.thicknesses[i]);
	    this.layerPanels[i].add(new JLabel("\u03bc"));

	    final JLabel label = new JLabel(" ");
	    label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
	    this.layerPanels[i].add(label);
	    this.layerNames[i] = label;

	    // goodBG comes from the superclass and is the "valid input" background for the layer
	    // fields.
	    this.indexes[i].setBackground(goodBG);
	    this.thicknesses[i].setBackground(goodBG);
	}

	// Main panel on the left and a graph panel on the right

	if (includeAnalysis) {
	    final JPanel west = new JPanel(new BorderLayout());
	    west.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    addEditorPanel(west);

	    add(west, BorderLayout.WEST);

	    // The preview and its pane exist only when analysis is included; with includeAnalysis
	    // false both are null and doPreview must not run.
	    this.preview = new MultiFunction("position", "intensity");
	    this.previewPane= new GraphPanel(500, 300, this.preview);
	    this.previewPane.setBorder(BorderFactory.createCompoundBorder(
			    BorderFactory.createEmptyBorder(5, 5, 5, 5),
			    BorderFactory.createEtchedBorder()));
	    add(this.previewPane, BorderLayout.CENTER);
	} else {
	    // Without the analysis area the editor fills this panel directly.
	    addEditorPanel(this);
	    this.preview = null;
	    this.previewPane= null;
	}
    }

    /**
     * Adds the components required for editing the model.
     *
     * @param panel the panel to which the editor is added
     */
    private void addEditorPanel(final JPanel panel) {
	JPanel tmp;
	JLabel label;

	// Build a panel to go NORTH of the region panels (contains model name)
	final JPanel top = new JPanel(new BorderLayout(5, 5));
	panel.add(top, BorderLayout.NORTH);

	final JPanel p0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
	top.add(p0, BorderLayout.NORTH);
	p0.add(new JLabel("Growth Structure Name: "));
	p0.add(this.modelName);

	// Compute the size of buttons
	final JButton deleteButton = new JButton(DELETE);
	final JButton newButton = new JButton(NEW_LAYER);
	// Every layer button gets the wider of the two label sizes, so the layout stays put when a
	// button switches between "New Layer" and "Delete".
	final int buttonWidth = Math.max(deleteButton.getPreferredSize().width,
		newButton.getPreferredSize().width);
	final int buttonHeight = newButton.getPreferredSize().height;
	this.buttonSize = new Dimension(buttonWidth, buttonHeight);

	// Build the panel for the constraints and regions
	final JPanel p1 = new JPanel(new GridLayout(MAX_LAYERS + 2, 1, 0, 0));
	top.add(p1, BorderLayout.CENTER);

	// Add the atmosphere layer\parameters
	JPanel p2 = new JPanel(new BorderLayout());
	p1.add(p2);

	JPanel north = new JPanel(new BorderLayout());
	north.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	label = new JLabel(" ");
	// The spacer matches the button width, so the atmosphere block lines up with the layer panels,
	// which have a button to their left.
	label.setPreferredSize(new Dimension(buttonWidth, 30));
	north.add(label, BorderLayout.SOUTH);
	p2.add(north, BorderLayout.WEST);

	JPanel block = new JPanel(new BorderLayout());
	p2.add(block, BorderLayout.CENTER);
	block.setBorder(BorderFactory.createEtchedBorder());
	block.setBackground(FIXED_COLOR);

	tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));
	label = new JLabel("Atmosphere");
	label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
	tmp.add(label);
	tmp.setBackground(FIXED_COLOR);
	block.add(tmp, BorderLayout.CENTER);

	tmp.add(new JLabel("n:"));
	tmp.add(this.realAtmosphere);
	tmp.add(new JLabel("    Thickness: (infinite)               "));

	// Add panels for each layer
	for (int i = MAX_LAYERS - 1; i >= 0; --i) {

	    p2 = new JPanel(new BorderLayout());
	    p1.add(p2);

	    this.layerButtons[i].setPreferredSize(this.buttonSize);
	    tmp = new JPanel(new BorderLayout());
	    tmp.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	    tmp.add(this.layerButtons[i], BorderLayout.SOUTH);
	    p2.add(tmp, BorderLayout.WEST);

	    p2.add(this.layerPanels[i], BorderLayout.CENTER);
	}

	// Only the slot-0 button starts enabled and visible; later slots are revealed one at a time as
	// layers are added.
	this.layerButtons[0].setEnabled(true);
	this.layerButtons[0].setVisible(true);

	// Add the substrate layer\parameters
	p2 = new JPanel(new BorderLayout());
	p1.add(p2);

	north = new JPanel(new BorderLayout());
	north.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	label = new JLabel(" ");
	label.setPreferredSize(new Dimension(buttonWidth, 30));
	north.add(label, BorderLayout.SOUTH);
	p2.add(north, BorderLayout.WEST);

	block = new JPanel(new BorderLayout());
	p2.add(block, BorderLayout.CENTER);
	block.setBorder(BorderFactory.createEtchedBorder());
	block.setBackground(FIXED_COLOR);

	tmp = new JPanel(new FlowLayout(FlowLayout.LEFT));
	label = new JLabel("Substrate");
	label.setPreferredSize(new Dimension(100, label.getPreferredSize().height));
	tmp.add(label);
	tmp.setBackground(FIXED_COLOR);
	block.add(tmp, BorderLayout.CENTER);
	tmp.add(new JLabel("n:"));
	tmp.add(this.realSubstrate);
	tmp.add(new JLabel("    Thickness: (infinite)"));

	// numLayers counts the layers actually in use, not the widget slots; the actionPerformed and
	// delete logic rely on it.
	this.numLayers = 0;

	// Build the bottom panel and add the widgets
	final JPanel bottom = new JPanel(new BorderLayout(5, 5));
	JPanel tmp0;
	JPanel tmp1;

	tmp0 = new JPanel(new GridLayout(3, 1, 0, 0));

	tmp1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	tmp1.add(new JLabel("Vacuum Wavelength: "));
	// This replaces the field created at construction, so only this instance is shown and read.
	this.wavelength = new JTextField(5);
	tmp1.add(this.wavelength);
	tmp1.add(new JLabel(" nm."));
	tmp0.add(tmp1);

	tmp1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	tmp1.add(new JLabel("Graph from: "));
	this.plotDomainMin = new JTextField(5);
	tmp1.add(this.plotDomainMin);
	tmp1.add(new JLabel("\u03bc to "));
	this.plotDomainMax = new JTextField(5);
	tmp1.add(this.plotDomainMax);
	tmp1.add(new JLabel("\u03bc (blank for auto-scale)"));
	tmp0.add(tmp1);

	tmp1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	this.hiPrecision = new JCheckBox("High-Precision Math");
	tmp1.add(this.hiPrecision);
	tmp0.add(tmp1);

	bottom.add(tmp0, BorderLayout.NORTH);

	tmp0 = new JPanel(new GridLayout(2, 1));

	tmp1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
	tmp1.add(new JLabel("Analyze wavelengths from: "));
	this.minWavelength = new JTextField(5);
	tmp1.add(this.minWavelength);
	tmp1.add(new JLabel("nm to "));
	this.maxWavelength = new JTextField(5);
	tmp1.add(this.maxWavelength);
	tmp1.add(new JLabel("nm (blank for +/-10 nm)"));
	tmp0.add(tmp1);

	final JButton analyzeBtn = new JButton("Transverse Mode Analysis...");
	analyzeBtn.setActionCommand("analyze");
	analyzeBtn.addActionListener(this);

	tmp1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
	tmp1.add(analyzeBtn);
	tmp0.add(tmp1);

	bottom.add(tmp0, BorderLayout.CENTER);

	tmp0 = new JPanel(new GridLayout(2, 1, 0, 0));

	this.status = new JLabel(" ");
	tmp0.add(this.status);

	this.progressBar = new JProgressBar(0, 100);
	tmp0.add(this.progressBar);

	bottom.add(tmp0, BorderLayout.SOUTH);

	top.add(bottom, BorderLayout.SOUTH);

	// Provide a default wavelength
	this.wavelength.setText("3300");
    }

    /**
     * Gets the model displayed in this panel.
     *
     * @return the model ({@code null} if none is valid)
     */
    @Override
    public GrowthStructureModel getModel() {

	return this.model;
    }

    /**
     * Sets the model associated with the panel.
     *
     * @param theModel the model
     */
    @Override
    public void setModel(final AbstractModel theModel) {

	// Clears the model and all widgets first, so slots left over from a longer earlier model are
	// hidden.
	reset();

	// Now, populate the fields with the values from the model
	final GrowthStructureModel newModel = (GrowthStructureModel) theModel;

	this.modelName.setText(newModel.getName());
	final int count = newModel.getNumRegions();
        // The region count includes the substrate at index 0 and the atmosphere at count - 1; the
        // layers are regions 1 to count - 2. For example, 5 regions give 3 layers.
        this.numLayers = count - 2;

	this.realSubstrate.setText(Double.toString(newModel.getRegion(0).getIndex()));
	this.realAtmosphere.setText(Double.toString(newModel.getRegion(count - 1).getIndex()));

	for (int i = 0; i < this.numLayers; ++i) {
	    final GrowthStructureRegion region = newModel.getRegion(i + 1);

	    // All layer buttons show "Delete" but are disabled, so only the top layer, enabled below,
	    // can be deleted.
	    this.layerButtons[i].setText(DELETE);
	    this.layerButtons[i].setVisible(true);
	    this.layerButtons[i].setEnabled(false);
	    this.layerPanels[i].setVisible(true);
	    this.layerNames[i].setText(region.getName());

	    this.indexes[i].setText(Double.toString(region.getIndex()));
	    this.thicknesses[i].setText(Double.toString(region.getThicknessU()));
	    // The model's active index counts from the substrate, so region k maps to slot k - 1.
	    this.isActive[i].setSelected(i == newModel.getWhichIsActive() - 1);
	}

	// Only the top layer can be deleted.
	if (this.numLayers > 0) {
	    this.layerButtons[this.numLayers - 1].setEnabled(true);
	}

	// When all MAX_LAYERS slots are in use, no "New Layer" button is shown.
	if (this.numLayers < this.layerButtons.length) {
	    this.layerButtons[this.numLayers].setText(NEW_LAYER);
	    this.layerButtons[this.numLayers].setVisible(true);
	    this.layerButtons[this.numLayers].setEnabled(true);
	}

	// Without the analysis area there is no preview to draw.
	if (this.preview != null) {
	    doPreview();
	}
    }

    /**
     * Resets all displayed properties to blank values.
     */
    @Override
    public void reset() {

	// Clears the model, so getModel returns null until validateFields builds a new one.
	this.model = null;
	this.modelName.setText(""); //$NON-NLS-1$
	this.realSubstrate.setText(""); //$NON-NLS-1$
	this.realAtmosphere.setText(""); //$NON-NLS-1$

	for (int i = 0; i < MAX_LAYERS; ++i) {
	    this.indexes[i].setText(""); //$NON-NLS-1$
	    this.thicknesses[i].setText(""); //$NON-NLS-1$

	    this.layerButtons[i].setText(""); //$NON-NLS-1$
	    this.layerNames[i].setText(""); //$NON-NLS-1$
	    this.isActive[i].setSelected(false);

	    this.layerPanels[i].setVisible(false);
	    this.layerButtons[i].setEnabled(false);
	    this.layerButtons[i].setVisible(false);
	}

	// After reset there are no layers, and only the first "New Layer" button can be used.
	this.numLayers = 0;
	this.layerButtons[0].setText(NEW_LAYER);
	this.layerButtons[0].setEnabled(true);
	this.layerButtons[0].setVisible(true);
    }

    /**
     * This method is called when any action is performed on the panel's
     * components.
     *
     * @param evt the event still being processed
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {

	final Object src = evt.getSource();
	final String cmd = evt.getActionCommand();

	if ("analyze".equals(cmd)) { //$NON-NLS-1$
	    doAnalyze();
	} else if ((this.numLayers < MAX_LAYERS) && (src == this.layerButtons[this.numLayers])) {
	    doNewLayer((JButton) src);
	} else if ((this.numLayers > 0) && (src == this.layerButtons[this.numLayers - 1])) {
	    doDeleteLayer((JButton) src);
	} else if (src instanceof JCheckBox) {
	    final JCheckBox box = (JCheckBox) src;

	    if (box.isSelected()) {
		for (int i = 0; i < this.isActive.length; ++i) {
		    if (this.isActive[i] != box) {
			this.isActive[i].setSelected(false);
		    }
		}
	    }
	} else {
	    super.actionPerformed(evt);
	}
    }

    /**
     * Updates the preview image.
     */
    private void doPreview() {

	// validateFields rebuilds this.model from the fields, so the model read below is the one just
	// validated.
	if (validateFields()) {
	    final GrowthStructure structure = new GrowthStructure(this.model);

	    // The total layer stack thickness, taken from the lower bound of the atmosphere minus the
	    // lower bound of the first layer.
	    final double total = this.model.getRegionLowerBound(this.model.getNumRegions() - 1)
		    - this.model.getRegionLowerBound(1);
	    String str = this.plotDomainMin.getText();

	    // With blank bounds the plot shows one stack thickness of substrate below and 10% past the
	    // top. For a 2 µm stack this is -2 to 2.2.
	    final double minDomain = (str.length() == 0) ? -total : Double.parseDouble(str);
	    str = this.plotDomainMax.getText();

	    final double maxDomain = (str.length() == 0) ? total * 1.1 : Double.parseDouble(str);
	    this.preview.clear();

	    // Generate domain values

	    final double[][] points = new double[2][];
	    // The 200 samples here must match the length of the intensity array below.
	    points[0] = EnumPointScale.linear.generatePoints(minDomain, maxDomain, 200);
	    points[1] = new double[200];

	    // Nanometres to microns. For example, 3300 becomes 3.3.
	    final double wlen = Double.parseDouble(this.wavelength.getText()) / 1000.0;
	    final GrowthStructureDerivedData data = structure.derive(wlen, this.hiPrecision.isSelected());

	    // Each mode adds two curves, TE and TM, labelled with the effective index rounded to float
	    // precision.
	    if (this.hiPrecision.isSelected()) {
		for (final HPWaveguideMode bigMode : data.getHPModes()) {
		    String name = "TE n=" + Float.toString(bigMode.getEffectiveIndex().floatValue()); //$NON-NLS-1$
		    this.preview.addFunction(name, false);
		    bigMode.populateFunction(name, this.preview, points, true);

		    name = "TM n=" + Float.toString(bigMode.getEffectiveIndex().floatValue()); //$NON-NLS-1$
		    this.preview.addFunction(name, false);
		    bigMode.populateFunction(name, this.preview, points, false);
		}
	    } else {
		for (final WaveguideMode mode : data.getModes()) {
		    String name = "TE n=" + Float.toString((float) mode.getEffectiveIndex()); //$NON-NLS-1$
		    this.preview.addFunction(name, false);
		    mode.populateFunction(name, this.preview, points, true);

		    name = "TM n=" + Float.toString((float) mode.getEffectiveIndex()); //$NON-NLS-1$
		    this.preview.addFunction(name, false);
		    mode.populateFunction(name, this.preview, points, false);
		}
	    }

	    final GraphAreaComponent area = this.previewPane.getComponent();
	    area.setDomain(minDomain, maxDomain);
	    area.clearDecorations();

	    // The substrate band spans from the plot minimum up to position 0, where the first layer
	    // starts.
	    if (minDomain < 0.0) {
		final Rectangle2D rect = new Rectangle2D.Double(minDomain, 0.0, -minDomain, 10.0);
		area.addDecoration(new Decoration(null, new Color(230, 230, 230), rect, "Substrate", 0.5f, 0.0f));
	    }

	    // Layer bands are laid end to end from position 0 in region order, the first layer next to
	    // the substrate.
	    double layerStart = 0.0;
	    for (int i = 0; i < this.model.getNumRegions() - 2; ++i) {
		final double thick = this.model.getRegion(i + 1).getThicknessU();
		final Rectangle2D rect = new Rectangle2D.Double(layerStart, 0.0, thick, 10.0);
		final Color color = (i % 2 == 1) ? ODD_COLOR : EVEN_COLOR;
		area.addDecoration(new Decoration(null, color, rect, this.model.getRegion(i + 1).getName(), 0.5f, 0.0f));
		layerStart += thick;
	    }

	    this.previewPane.repaint();
	}
    }

    /**
     * Runs the transverse mode analysis.
     */
    private void doAnalyze() {

	if (validateFields()) {
	    final GrowthStructure structure = new GrowthStructure(this.model);
	    final double wlen = Double.parseDouble(this.wavelength.getText()) / 1000.0;

	    String str = this.plotDomainMin.getText();
	    // A blank plot bound is passed as NaN here, unlike doPreview, which picks its own default.
	    final double minDomain = (str.length() == 0) ? Double.NaN : Double.parseDouble(str);

	    str = this.plotDomainMax.getText();
	    final double maxDomain = (str.length() == 0) ? Double.NaN : Double.parseDouble(str);

	    str = this.minWavelength.getText();
	    // A blank analysis bound defaults to ±0.01 µm, which is ±10 nm around the vacuum
	    // wavelength.
	    final double minWlen = (str.length() == 0) ? wlen - 0.01 : Double.parseDouble(str) / 1000.0;

	    str = this.maxWavelength.getText();
	    final double maxWlen = (str.length() == 0) ? wlen + 0.01 : Double.parseDouble(str) / 1000.0;

	    if (this.hiPrecision.isSelected()) {
		final HPModeSolverAnalysis analysis = new HPModeSolverAnalysis(structure, wlen, minDomain, maxDomain,
			this.status, this.progressBar, this, minWlen, maxWlen);
		analysis.execute();
	    } else {
		final ModeSolverAnalysis analysis = new ModeSolverAnalysis(structure, wlen, minDomain, maxDomain,
			this.status, this.progressBar, this, minWlen, maxWlen);
		analysis.execute();
	    }
	}
    }

    /**
     * Creates a new layer.
     *
     * @param btn the button that was pressed to create the layer
     */
    private void doNewLayer(final JButton btn) {

	if (NEW_LAYER.equals(btn.getText())) {
	    String name = JOptionPane.showInputDialog(this, "Enter a name for the new layer");
	    if (name != null) {
		if (name.length() == 0) {
		    // A blank name defaults to "Layer k", where k is the slot index counting from 0.
		    name = "Layer " + Integer.toString(this.numLayers); //$NON-NLS-1$
		}

		this.layerNames[this.numLayers].setText(name);
		this.layerPanels[this.numLayers].setVisible(true);

		// The layer below can no longer be deleted; only the top layer stays deletable.
		if (this.numLayers > 0) {
		    this.layerButtons[this.numLayers - 1].setEnabled(false);
		}
		this.layerButtons[this.numLayers].setText(DELETE);
		this.layerButtons[this.numLayers].setEnabled(true);
		this.layerButtons[this.numLayers].setPreferredSize(this.buttonSize);

		// Shows the next "New Layer" button unless this was the last slot.
		if (this.numLayers < MAX_LAYERS - 1) {
		    this.layerButtons[this.numLayers + 1].setEnabled(true);
		    this.layerButtons[this.numLayers + 1].setVisible(true);
		    this.layerButtons[this.numLayers + 1].setText(NEW_LAYER);
		    this.layerButtons[this.numLayers + 1].setPreferredSize(this.buttonSize);
		}

		++this.numLayers;
	    }
	}
    }

    /**
     * Deletes an existing layer.
     *
     * @param btn  the button that was pressed to delete the layer
     */
    private void doDeleteLayer(final JButton btn) {

	if (DELETE.equals(btn.getText())) {
	    // Clears the top layer's fields, so re-adding it starts blank.
	    this.layerNames[this.numLayers - 1].setText(" "); //$NON-NLS-1$
	    this.indexes[this.numLayers - 1].setText(""); //$NON-NLS-1$
	    this.thicknesses[this.numLayers - 1].setText(""); //$NON-NLS-1$
	    this.isActive[this.numLayers - 1].setSelected(false);
	    this.layerPanels[this.numLayers - 1].setVisible(false);

	    // Hides the "New Layer" button above, because the freed slot's own button now takes over
	    // that role.
	    if (this.numLayers < MAX_LAYERS) {
		this.layerButtons[this.numLayers].setEnabled(false);
		this.layerButtons[this.numLayers].setVisible(false);
	    }

	    this.layerButtons[this.numLayers - 1].setText(NEW_LAYER);
	    this.layerButtons[this.numLayers - 1].setPreferredSize(this.buttonSize);
	    this.layerButtons[this.numLayers - 1].setEnabled(true);
	    this.layerButtons[this.numLayers - 1].setVisible(true);

	    // The layer below becomes the new top, so its "Delete" button is enabled again.
	    if (this.numLayers > 1) {
		this.layerButtons[this.numLayers - 2].setText(DELETE);
		this.layerButtons[this.numLayers - 2].setPreferredSize(this.buttonSize);
		this.layerButtons[this.numLayers - 2].setEnabled(true);
		this.layerButtons[this.numLayers - 2].setVisible(true);
	    }
	    --this.numLayers;
	}
    }

    /**
     * Validates all fields and returns the "isValid" status.
     *
     * @return true if the panel currently holds a valid model
     */
    @Override
    protected boolean validateFields() {

	boolean valid = true;

	// Validate the model name
	final String name = validateString(this.modelName);

	// Validate the substrate index; must be a real number >= 1, as the model requires
	final double substr = validateDouble(this.realSubstrate, 1.0);

	// Validate the atmosphere index; must be a real number >= 1, as the model requires
	final double atmos = validateDouble(this.realAtmosphere, 1.0);

	// Validate the vacuum wavelength, constrain to > 0
	final double wlen = validateDouble(this.wavelength, Double.MIN_VALUE);

	final double[] real = new double[this.numLayers];
	// The clone only gives a second array of the same length, and its values are overwritten
	// below.
	final double[] thick = real.clone();

	for (int i = 0; i < this.numLayers; ++i) {
	    real[i] = validateDouble(this.indexes[i], Double.MIN_VALUE);
	    thick[i] = validateDouble(this.thicknesses[i], Double.MIN_VALUE);
	}

	// Adding the values passes on any NaN, so a single test catches a failed field.
	if ((name == null) || Double.isNaN(substr + atmos + wlen)) {
	    valid = false;
	} else {
	    for (int i = 0; i < this.numLayers; ++i) {
		if (Double.isNaN(real[i] + thick[i])) {
		    valid = false;
		    break;
		}
	    }
	}

	if (valid) {
	    final List<GrowthStructureRegion> layers = new ArrayList<GrowthStructureRegion>(this.numLayers);
	    // -1 means no layer is active; otherwise it is the 1-based region index, matching
	    // setModel.
	    int active = -1;

	    for (int i = 0; i < this.numLayers; ++i) {
		layers.add(new GrowthStructureRegion(this.layerNames[i].getText(), real[i], thick[i]));

		if (this.isActive[i].isSelected()) {
		    active = i + 1;
		}
	    }

	    // this.model is replaced only when the fields are valid; otherwise the previous model is
	    // kept.
	    this.model = new GrowthStructureModel(name, substr, atmos, layers, active);
	}

	// Validate the plot minimum - must be empty or a valid number
	String str = this.plotDomainMin.getText();

	if (str.length() == 0) {
	    this.plotDomainMin.setBackground(goodBG);
	} else {
	    try {
		Double.parseDouble(str);
		this.plotDomainMin.setBackground(goodBG);
	    } catch (final NumberFormatException e) {
		this.plotDomainMin.setBackground(badBG);
		valid = false;
	    }
	}

	// Validate the plot maximum - must be empty or a valid number
	str = this.plotDomainMax.getText();

	if (str.length() == 0) {
	    this.plotDomainMax.setBackground(goodBG);
	} else {
	    try {
		Double.parseDouble(str);
		this.plotDomainMax.setBackground(goodBG);
	    } catch (final NumberFormatException e) {
		this.plotDomainMax.setBackground(badBG);
		valid = false;
	    }
	}

	// Validate the analysis minimum - must be empty or a valid number
	str = this.minWavelength.getText();

	if (str.length() == 0) {
	    this.minWavelength.setBackground(goodBG);
	} else {
	    try {
		Double.parseDouble(str);
		this.minWavelength.setBackground(goodBG);
	    } catch (final NumberFormatException e) {
		this.minWavelength.setBackground(badBG);
		valid = false;
	    }
	}

	// Validate the analysis maximum - must be empty or a valid number
	str = this.maxWavelength.getText();

	if (str.length() == 0) {
	    this.maxWavelength.setBackground(goodBG);
	} else {
	    try {
		Double.parseDouble(str);
		this.maxWavelength.setBackground(goodBG);
	    } catch (final NumberFormatException e) {
		this.maxWavelength.setBackground(badBG);
		valid = false;
	    }
	}

	return valid;
    }
}
