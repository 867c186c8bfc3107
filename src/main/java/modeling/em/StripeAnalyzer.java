package modeling.em;

import com.srbenoit.log.LoggedObject;
import com.srbenoit.math.graph.Decoration;
import com.srbenoit.math.graph.DiscreteFunction;
import com.srbenoit.math.graph.GraphAreaComponent;
import com.srbenoit.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import type.Complex;

/***************************************************************
 * Utility to analyze behavior of stripes.
 * 
 ***************************************************************/

public class StripeAnalyzer extends LoggedObject implements ChangeListener,
		Runnable {
	/** The number of interior wavelengths to test. */
	public static final int NUM_PTS = 512;

	/** The number of domain units to test. */
	private static final double DOMAIN_SIZE = 0.01;

	/** Initial gain. */
	public static final float INITIAL_GAIN = -0.0002f;

	/** Whether the laser mode is TE. */
	public static final boolean TE = true;

	/** Whether to match the imaginary part of the active layer index. */
	public static final boolean MATCH = true;

	/** The lock used to pause while we wait for initialization. */
	private final transient Object synch = new Object();

	/** The stripe under test. */
	private transient Stripe stripe;

	/** The matrix data for the stripe space. */
	private transient OpticalPathMatrices matrices;

	/** An initial guess at the Bragg wavelength. */
	private transient double bragg;

	/** A frame for display. */
	private transient JFrame frame;

	/** Label to display Bragg wavelength. */
	private transient JLabel wlenLabel;

	/** Panel to show results. */
	private transient StripeAnalysisPanel analysis;

	/** The set of wavelengths to analyze. */
	private transient double[] wavelengths;

	/** The slider used to select wavelength to analyze. */
	private transient JSlider wlenSlider;

	/** Flag to indicate that we are ready to start (initialization complete). */
	private transient volatile boolean readyToStart = false;

	/** The label updater use to show status. */
	private transient LabelUpdater statusUpdater;

	/***************************************************************
	 * Constructs a StripeAnalyzer.
	 ***************************************************************/

	public StripeAnalyzer() {
		wavelengths = null;
	}

	/***************************************************************
	 * Run visually.
	 ***************************************************************/

	public void run() {
		// Create a frame and show it
		frame = new JFrame("Stripe Analyzer");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		final JPanel content = new JPanel(new BorderLayout());
		frame.setContentPane(content);

		analysis = new StripeAnalysisPanel();
		content.add(analysis, BorderLayout.CENTER);

		wlenSlider = new JSlider(JSlider.HORIZONTAL, -500, 500, 0);
		wlenSlider.setMajorTickSpacing(1);
		wlenSlider.setSnapToTicks(true);

		final JPanel bottom = new JPanel(new BorderLayout());
		bottom.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		wlenLabel = new JLabel("Selected wavelength: " + bragg);
		bottom.add(wlenLabel, BorderLayout.NORTH);

		bottom.add(wlenSlider, BorderLayout.CENTER);

		final JLabel status = new JLabel(" ");
		status.setFont(new Font("Dialog", Font.PLAIN, 12));
		status.setForeground(Color.GRAY);
		bottom.add(status, BorderLayout.SOUTH);

		content.add(bottom, BorderLayout.SOUTH);

		UIUtilities.packAndShow(frame, 0.5, 0.2);

		statusUpdater = new LabelUpdater(status);

		// Must be the last step: setStripe and the analysis methods use analysis, wlenSlider and
		// statusUpdater, which are only non-null once everything above has run.
		readyToStart = true;
	}

	/***************************************************************
	 * Sets up and starts the analysis.
	 * 
	 * @param model
	 *            the stripe model
	 ***************************************************************/

	public void setStripe(final StripeModel model) {
		// Spins until run() has built the UI, re-checking every 500 ms; the flag is volatile, so
		// the update from the other thread is seen. Interrupts are swallowed, so this call cannot
		// be cancelled and never returns if run() is never invoked.
		while (!readyToStart) {
			synchronized (synch) {
				try {
					synch.wait(500L);
				} catch (InterruptedException e) {
					// Ignored
				}
			}
		}

		bragg = model.estimateBraggWavelength();

		// A zero estimate is taken to mean no Bragg wavelength was found; stripe and matrices then
		// stay unset, and the analyze and report methods cannot be used.
		if (bragg != 0.0) {
			stripe = new Stripe(model, true);
			analysis.setStripe(stripe);
			analysis.setWavelength(bragg);

			// Precompute O matrices as needed.
			matrices = new OpticalPathMatrices(model);
		}
	}

	/***************************************************************
	 * Finds properties of cold cavity as a function of wavelength.
	 * 
	 * @param stream
	 *            the stream for HTML report
	 * @param outputDir
	 *            the output directory
	 * @param prefix
	 *            a unique prefix to use to avoid file name collisions
	 * @throws IOException
	 *             if writing the file fails
	 ***************************************************************/

	public void analyzeNoGain(final PrintStream stream, final File outputDir,
			final String prefix) throws IOException {

		// Set up wavelengths in domain (-DOMAIN_SIZE/2 to +DOMAIN_SIZE/2
		// around bragg wavelength, inclusive).
		final int mid = NUM_PTS / 2;
		// NUM_PTS + 1 entries so the grid is symmetric with bragg exactly at index mid. With
		// NUM_PTS = 512 and DOMAIN_SIZE = 0.01 the step is about 1.95e-5, and index 0 and 512 sit
		// at bragg - 0.005 and bragg + 0.005.
		wavelengths = new double[NUM_PTS + 1];

		final double step = DOMAIN_SIZE / NUM_PTS;
		wavelengths[mid] = bragg;
		for (int i = 1; i <= mid; i++) {
			wavelengths[mid - i] = bragg - (i * step);
			wavelengths[mid + i] = bragg + (i * step);
		}

		LOG.fine("Setting wavelengths around ", Double.toString(bragg * 1000.0),
				" nm");
		analysis.setWavelengths(wavelengths);

		// Set slider limits to match wavelengths.
		wlenSlider.setMinimum(0);
		// Slider positions map one to one onto wavelength indexes; stateChanged relies on this to
		// index wavelengths directly.
		wlenSlider.setMaximum(wavelengths.length - 1);
		wlenSlider.setValue(mid);
		// The listener is added only after the range and value are set, so those two calls do not
		// fire stateChanged.
		wlenSlider.addChangeListener(this);

		// Do the bragg wavelength
		double[] list = new double[] { wavelengths[mid] };
		final double gain = 0.0;
		// Bragg point first, then the two ends, then ever finer pairs, so the display fills in
		// coarse to fine.
		analyzeSet(list, gain);

		// Do the outer boundaries
		list = new double[] { wavelengths[0], wavelengths[NUM_PTS] };
		analyzeSet(list, gain);

		// Do other powers of two up to mid
		for (int num = 2; num <= mid; num *= 2) {
			list = new double[num];
			for (int i = 0; i < num / 2; i++) {
				// For num = 2 the pair is mid - 128 and mid + 128; for num = 4 it is mid - 64, mid
				// - 192 and mid + 64, mid + 192; for num = 256 every odd offset up to 255 is
				// covered. Together with the centre and the ends, each index 0 to 512 is analyzed
				// exactly once.
				list[2 * i] = wavelengths[mid - (mid / num) - ((NUM_PTS / num) * i)];
				list[(2 * i) + 1] = wavelengths[mid + (mid / num)
						+ ((NUM_PTS / num) * i)];
			}
			analyzeSet(list, gain);
		}

		reportColdCavity(stream, outputDir, prefix);
	}

	/***************************************************************
	 * Generates a report for all cold cavity data.
	 * 
	 * @param stream
	 *            the stream for HTML report
	 * @param outputDir
	 *            the output directory
	 * @param prefix
	 *            a unique prefix to use to avoid file name collisions
	 * @throws IOException
	 *             if writing the file fails
	 ***************************************************************/

	private void reportColdCavity(final PrintStream stream,
			final File outputDir, final String prefix) throws IOException {

		stream.println("<h2>Cold Cavity Characteristics</h2>");

		// Report on transmittance and reflectance vs. wavelength

		final String csvName1 = prefix + " cold cavity trans refl.csv";
		// The CSV stream is closed in finally even if a derived lookup throws; the PNG and HTML
		// below are written only once the loop completes.
		PrintStream csv = new PrintStream(new File(outputDir, csvName1));

		DiscreteFunction function;
		try {
			csv.println("Wavelength (nm), Reflectance, Transmittance");

			function = new DiscreteFunction("Wavelength (nm)", " ",
					wavelengths.length, new String[] { "Reflectance",
							"Transmittance" });

			final Complex value = new Complex();
			for (int i = 0; i < wavelengths.length; i++) {
				function.getDomain()[i] = wavelengths[i] * 1000.0;

				final StripeDerivedData derived = stripe.getDerived(
						wavelengths[i], true);

				// Points with no optical path are left out of the CSV, and their graph values keep
				// whatever default the DiscreteFunction holds.
				if (derived.isPathFound()) {
					final OpticalPath path = derived.getOpticalPath();
					// A gain of 0.0 selects the cold-cavity result that analyzeNoGain computed
					// with gain 0.0.
					final OpticalPathGainBehavior gain = path.getGain(0.0);
					csv.print(wavelengths[i] * 1000.0);
					csv.print(',');

					value.set(gain.reflectedReal, gain.reflectedImag);
					// normSquared of the complex amplitude gives power: an amplitude of 0.6 + 0.8i
					// gives 1.0.
					function.getValues(0)[i] = value.normSquared();
					csv.print(value.normSquared());
					csv.print(',');

					value.set(gain.rightFacetWave.rWaveReal,
							gain.rightFacetWave.rWaveImag);
					function.getValues(1)[i] = value.normSquared();
					csv.println(value.normSquared());
				}
			}
		} finally {
			csv.close();
		}

		GraphAreaComponent comp = new GraphAreaComponent(function);
		comp.setDomain(wavelengths[0] * 1000.0, wavelengths[wavelengths.length - 1] * 1000.0);
		comp.setMarkerSize(1);

		BufferedImage img = new BufferedImage(800, 300, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 300.0) );

		String name = prefix + " cold cavity trans refl.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Variation of transmittance and reflectance vs. wavelength (with no gain):</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");
		stream.print("<p><a href='");
		stream.print(csvName1);
		stream.println("'>Open transmittance/reflectance data as CSV file (compatible with Excel)</a></p>");

		// Report on variation of relative phase of forward and backward
		// waves at the first grating line vs. wavelength

		String csvName2 = prefix + " cold cavity phase.csv";
		csv = new PrintStream(new File(outputDir, csvName2));
		try {
			csv.println("Wavelength (nm), Phase Difference (radians)");

			function = new DiscreteFunction("Wavelength (nm)", " ",
					wavelengths.length, new String[] { "Phase Difference" });

			final Complex left = new Complex();
			final Complex right = new Complex();
			for (int i = 0; i < wavelengths.length; i++) {
				function.getDomain()[i] = wavelengths[i] * 1000.0;

				final StripeDerivedData derived = stripe.getDerived(
						wavelengths[i], true);

				if (derived.isPathFound()) {
					final OpticalPath path = derived.getOpticalPath();
					final OpticalPathGainBehavior gain = path.getGain(0.0);

					// A NaN reflected field marks a result with no usable waves, so the point is
					// skipped.
					if (!Float.isNaN(gain.reflectedReal)) {
						csv.print(wavelengths[i] * 1000.0);
						csv.print(',');

						// The interface at the left facet's region index is the one reported as
						// the first grating line.
						final int line = path.leftFacet.inRegion;
						left.set(gain.interfaceWaves[line].lWaveReal,
								gain.interfaceWaves[line].lWaveImag);
						right.set(gain.interfaceWaves[line].rWaveReal,
								gain.interfaceWaves[line].rWaveImag);

						// The difference of two args lies in (-2pi, 2pi); the loops below fold it
						// into [-pi, pi], so for example 3pi/2 becomes -pi/2.
						double value = right.arg() - left.arg();
						while (value < -Math.PI) {
							value += Math.PI * 2.0;
						}
						while (value > Math.PI) {
							value -= Math.PI * 2.0;
						}
						function.getValues(0)[i] = value;
						csv.println(value);
					}
				}
			}
		} finally {
			csv.close();
		}

		comp = new GraphAreaComponent(function);
		comp.setDomain(wavelengths[0] * 1000.0, wavelengths[wavelengths.length - 1] * 1000.0);
		comp.setMarkerSize(1);

		img = new BufferedImage(800, 300, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 300.0) );

		name = prefix + " cold cavity phase.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Variation of relative phase of forward and backward wave at first grating line vs. wavelength (with no gain):</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");
		stream.print("<p><a href='");
		stream.print(csvName2);
		stream.println("'>Open phase data as CSV file (compatible with Excel)</a></p>");

	}

	/***************************************************************
	 * Analyzes a set of wavelengths.
	 * 
	 * @param wlens
	 *            the wavelengths to analyze
	 * @param gain
	 *            the gain coefficient, g, such that the index has an imaginary
	 *            part of +gM/4pi, where M is the wavelength
	 ***************************************************************/

	private void analyzeSet(final double[] wlens, final double gain) {
		for (final double wlen : wlens) {
			// Each status step queues the same LabelUpdater; the text is overwritten before the
			// EDT may run it, so intermediate messages can be skipped and only the latest is
			// guaranteed to show.
			statusUpdater.setText("Computing effective indexes");
			SwingUtilities.invokeLater(statusUpdater);

			final StripeDerivedData derived = stripe.getDerived(wlen, true);

			statusUpdater.setText("Computing optical paths");
			SwingUtilities.invokeLater(statusUpdater);
			// Matrices and wave propagation depend on the optical path, so they run only when a
			// path was found; the display is updated either way.
			derived.computeOpticalPath(true);

			if (derived.isPathFound()) {
				statusUpdater.setText("Computing transfer matrices");
				SwingUtilities.invokeLater(statusUpdater);
				// Propagation uses the matrices just built for this gain, so this order must be
				// kept.
				derived.computeMatrices(matrices, gain);

				statusUpdater.setText("Propagating waves");
				SwingUtilities.invokeLater(statusUpdater);
				derived.propagateWaves(matrices, gain);
			}

			analysis.update(wlen);
		}
	}

	/***************************************************************
	 * Finds lasing modes.
	 * 
	 * @param stream
	 *            the stream for HTML report
	 * @param outputDir
	 *            the output directory
	 * @param prefix
	 *            a unique prefix to use to avoid file name collisions
	 * @throws IOException
	 *             if writing the file fails
	 ***************************************************************/

	public void findLasingModes(final PrintStream stream, final File outputDir,
			final String prefix) throws IOException {

		// Find local minimums of [11] matrix element norm

		final float[] norms = new float[wavelengths.length];
		// Requires analyzeNoGain to have run first: it allocates wavelengths and computes the
		// optical paths read here.
		final boolean[] mins = new boolean[wavelengths.length];
		for (int i = 0; i < wavelengths.length; i++) {
			final StripeDerivedData derived = stripe.getDerived(wavelengths[i],
					true);
			derived.computeMatrices(matrices, INITIAL_GAIN);

			final OpticalPathGainBehavior gain = derived.getOpticalPath()
					.getGain(INITIAL_GAIN);

			norms[i] = gain.m11Norm;
		}

		// The norms found in analyzeGain are treated as lying below 1.0, and this value feeds its
		// gain scaling, so the starting value is 1.0.
		float smallest = 1.0f;

		// End points have only one neighbour and are never counted as minima.
		mins[0] = false;
		mins[wavelengths.length - 1] = false;
		int count = 0;

		for (int i = 1; i < wavelengths.length - 1; i++) {
			// Only strict local minima count; a flat run of equal norms gives none. Plateaus and
			// the endpoints can therefore produce count = 0, which leaves the search in
			// analyzeGain without wavelengths.
			mins[i] = (norms[i] < norms[i - 1]) && (norms[i] < norms[i + 1]);
			if (mins[i]) {
				++count;
				if (norms[i] < smallest) {
					smallest = norms[i];
				}
			}
		}

		final double[] wlens = new double[count];
		final float[] thresholds = new float[count];
		count = 0;

		for (int i = 1; i < wavelengths.length - 1; i++) {
			if (mins[i]) {
				wlens[count] = wavelengths[i];
				// NaN marks a wavelength with no threshold yet; analyzeGain skips entries that
				// already have a value.
				thresholds[count] = Float.NaN;
				++count;
			}
		}

		final double threshGain = analyzeGain(wlens, smallest, thresholds);

		stream.println("<h2>Characteristics at Threshold</h2>");
		// With no strict minima, or with every wavelength retired, analyzeGain finds no gain and
		// sets no threshold, so there is nothing to report at threshold.
		if (threshGain == 0.0) {
			stream.println("<p>No wavelength reached the lasing threshold.</p>");
		} else {
			stream.println("<p>");
			stream.print("Lasing threshold first reached when active layer had imaginary part "
					+ "of index ");
			stream.print(stripe.getThresholdGain());
			stream.println("<br/>");
			stream.print("This occurred at wavelength ");
			stream.print(stripe.getThresholdWavelength() * 1000.0);
			stream.println(" nm");
			stream.println("</p>");

			// The gain found by analyzeGain is rerun over the full grid, so the threshold reports
			// that follow read results at that gain.
			analyzeAtGain(stripe.getThresholdGain());
			analysis.setWavelength(stripe.getThresholdWavelength());

			reportThreshold(stream, outputDir, prefix);

			reportThresholdWavelength(stream, outputDir, prefix);
		}

		analysis.finished();

		statusUpdater.setText("Finished");
		SwingUtilities.invokeLater(statusUpdater);
	}

	/***************************************************************
	 * Generates a report for threshold data.
	 * 
	 * @param stream
	 *            the stream for HTML report
	 * @param outputDir
	 *            the output directory
	 * @param prefix
	 *            a unique prefix to use to avoid file name collisions
	 * @throws IOException
	 *             if writing the file fails
	 ***************************************************************/

	private void reportThreshold(final PrintStream stream, final File outputDir,
			final String prefix) throws IOException {

		// Report on threshold phase vs. wavelength

		String csvName = prefix + " threshold phase.csv";
		PrintStream csv = new PrintStream(new File(outputDir, csvName));

		DiscreteFunction function;
		try {
			csv.println("Wavelength (nm), Phase Difference (radians)");

			function = new DiscreteFunction("Wavelength (nm)", " ",
					wavelengths.length, new String[] { "Phase Difference" });

			final Complex left = new Complex();
			final Complex right = new Complex();
			for (int i = 0; i < wavelengths.length; i++) {
				function.getDomain()[i] = wavelengths[i] * 1000.0;

				final StripeDerivedData derived = stripe.getDerived(
						wavelengths[i], true);

				if (derived.isPathFound()) {
					final OpticalPath path = derived.getOpticalPath();
					final OpticalPathGainBehavior gain = path.getGain(stripe
							.getThresholdGain());

					if (!Float.isNaN(gain.reflectedReal)) {
						csv.print(wavelengths[i] * 1000.0);
						csv.print(',');

						final int line = path.leftFacet.inRegion;
						left.set(gain.interfaceWaves[line].lWaveReal,
								gain.interfaceWaves[line].lWaveImag);
						right.set(gain.interfaceWaves[line].rWaveReal,
								gain.interfaceWaves[line].rWaveImag);

						double value = right.arg() - left.arg();
						while (value < -Math.PI) {
							value += Math.PI * 2.0;
						}
						while (value > Math.PI) {
							value -= Math.PI * 2.0;
						}
						function.getValues(0)[i] = value;
						csv.println(value);
					}
				}
			}
		} finally {
			csv.close();
		}

		GraphAreaComponent comp = new GraphAreaComponent(function);
		comp.setDomain(wavelengths[0] * 1000.0, wavelengths[wavelengths.length - 1] * 1000.0);
		comp.setMarkerSize(1);

		Line2D line = new Line2D.Double(stripe.getThresholdWavelength() * 1000.0,
				-Math.PI, stripe.getThresholdWavelength() * 1000.0, Math.PI);
		comp.addDecoration(new Decoration(Color.LIGHT_GRAY, null, line, null,
				0.0f, 0.0f));

		BufferedImage img = new BufferedImage(800, 300, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 300.0) );

		String name = prefix + " threshold phase.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Variation of relative phase of forward and backward wave at first grating line vs. wavelength (threshold gain):</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");
		stream.print("<p><a href='");
		stream.print(csvName);
		stream.println("'>Open phase data as CSV file (compatible with Excel)</a></p>");

		// Report on m11 norms vs. wavelength

		csvName = prefix + " m11 norm.csv";
		csv = new PrintStream(new File(outputDir, csvName));
		try {
			csv.println("Wavelength (nm), Norm of [11] matrix element (no gain), "
					+ "Norm of [11] matrix element (threshold gain)");

			function = new DiscreteFunction("Wavelength (nm)", " ",
					wavelengths.length, new String[] { "[11] Norm (No gain)",
							"[11] Norm (threshold gain)" });

			for (int i = 0; i < wavelengths.length; i++) {
				function.getDomain()[i] = wavelengths[i] * 1000.0;

				final StripeDerivedData derived = stripe.getDerived(
						wavelengths[i], true);

				if (derived.isPathFound()) {
					final OpticalPath path = derived.getOpticalPath();
					csv.print(wavelengths[i] * 1000.0);
					csv.print(',');

					OpticalPathGainBehavior gain = path.getGain(0.0);
					function.getValues(0)[i] = gain.m11Norm;
					csv.print(gain.m11Norm);
					csv.print(',');

					gain = path.getGain(stripe.getThresholdGain());
					function.getValues(1)[i] = gain.m11Norm;
					csv.println(gain.m11Norm);
				}
			}
		} finally {
			csv.close();
		}

		comp = new GraphAreaComponent(function);
		comp.setDomain(wavelengths[0] * 1000.0, wavelengths[wavelengths.length - 1] * 1000.0);
		comp.setMarkerSize(1);

		line = new Line2D.Double(stripe.getThresholdWavelength() * 1000.0, 0.0,
				stripe.getThresholdWavelength() * 1000.0, 10.0);
		comp.addDecoration(new Decoration(Color.LIGHT_GRAY, null, line, null,
				0.0f, 0.0f));

		img = new BufferedImage(800, 400, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 400.0) );

		name = prefix + " m11 norm.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Magnitude of the [11] transfer matrix element vs. wavelength:</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");
		stream.print("<p><a href='");
		stream.print(csvName);
		stream.println("'>Open [11] norm data as CSV file (compatible with Excel)</a></p>");
	}

	/***************************************************************
	 * Generates a report for threshold wavelength data.
	 * 
	 * @param stream
	 *            the stream for HTML report
	 * @param outputDir
	 *            the output directory
	 * @param prefix
	 *            a unique prefix to use to avoid file name collisions
	 * @throws IOException
	 *             if writing the file fails
	 ***************************************************************/

	private void reportThresholdWavelength(final PrintStream stream, final File outputDir,
			final String prefix) throws IOException {

		// Report on zero gain and threshold gain wave amplitudes vs. position

		final String csvName = prefix + " wave vs position.csv";
		final PrintStream csv = new PrintStream(new File(outputDir, csvName));

		DiscreteFunction intensity;
		DiscreteFunction phase;
		double[] dom1;

		try {
			csv.println("Position (microns), Rightbound amplitude (no gain), "
					+ "Leftbound amplitude (no gain), "
					+ "Phase difference (no gain), "
					+ "Phase difference (threshold gain)");

			final int numLines = stripe.getModel().getNumLines();
			intensity = new DiscreteFunction("Position (mm)", "Intensity", numLines,
					new String[] { "Rightbound", "Leftbound" });
			phase = new DiscreteFunction("Position (mm)", "Phase Difference", numLines,
					new String[] { "No Gain", "Threshold Gain" });
			dom1 = intensity.getDomain();
			final double[] dom2 = phase.getDomain();

			for (int i = 0; i < numLines; i++) {
				dom1[i] = stripe.getModel().getZIntersect(i) / 1000.0;
				dom2[i] = dom1[i];
			}

			final Complex value = new Complex();
			final StripeDerivedData derived = stripe.getDerived(
					stripe.getThresholdWavelength(), true);
			final OpticalPath path = derived.getOpticalPath();
			final OpticalPathGainBehavior gain1 = path.getGain(0.0);
			final OpticalPathGainBehavior gain2 = path.getGain(stripe
					.getThresholdGain());

			// Lines outside the region between the facets are set to NaN so that no point is
			// plotted there.
			for (int i = 0; i < path.leftFacet.inRegion; i++) {
				intensity.setPointByIndex(0, i, Double.NaN);
				intensity.setPointByIndex(1, i, Double.NaN);
				phase.setPointByIndex(0, i, Double.NaN);
				phase.setPointByIndex(1, i, Double.NaN);
			}

			for (int i = path.rightFacet.inRegion; i < dom1.length; i++) {
				intensity.setPointByIndex(0, i, Double.NaN);
				intensity.setPointByIndex(1, i, Double.NaN);
				phase.setPointByIndex(0, i, Double.NaN);
				phase.setPointByIndex(1, i, Double.NaN);
			}

			for (int i = path.leftFacet.inRegion; i < path.rightFacet.inRegion; i++) {
				// Only even offsets from the left facet are reported, so every other interface is
				// written.
				if ((i - path.leftFacet.inRegion) % 2 == 1) {
					// Report only every other line, starting at the left facet
					continue;
				}

				value.set(gain1.interfaceWaves[i].rWaveReal,
						gain1.interfaceWaves[i].rWaveImag);

				final double rightI = value.normSquared();
				double rightA = value.arg();

				value.set(gain1.interfaceWaves[i].lWaveReal,
						gain1.interfaceWaves[i].lWaveImag);

				final double leftI = value.normSquared();
				double leftA = value.arg();

				csv.print(stripe.getModel().getZIntersect(i));
				csv.print(", ");

				intensity.setPointByIndex(0, i, rightI);
				intensity.setPointByIndex(1, i, leftI);
				csv.print(rightI);
				csv.print(", ");
				csv.print(leftI);
				csv.print(", ");

				// Here the sign is left minus right, the reverse of the cold-cavity and threshold
				// phase reports.
				double diff = leftA - rightA;
				while (diff > Math.PI) {
					diff -= Math.PI * 2.0;
				}
				while (diff < -Math.PI) {
					diff += Math.PI * 2.0;
				}

				phase.setPointByIndex(0, i, diff);

				csv.print(diff);
				csv.print(", ");

				value.set(gain2.interfaceWaves[i].rWaveReal,
						gain2.interfaceWaves[i].rWaveImag);

				rightA = value.arg();

				value.set(gain2.interfaceWaves[i].lWaveReal,
						gain2.interfaceWaves[i].lWaveImag);

				leftA = value.arg();

				diff = leftA - rightA;
				while (diff > Math.PI) {
					diff -= Math.PI * 2.0;
				}
				while (diff < -Math.PI) {
					diff += Math.PI * 2.0;
				}

				phase.setPointByIndex(1, i, diff);

				csv.println(diff);

			}
		} finally {
			csv.close();
		}

		GraphAreaComponent comp = new GraphAreaComponent(intensity);
		comp.setDomain(dom1[0], dom1[dom1.length - 1]);
		comp.setMarkerSize(1);

		BufferedImage img = new BufferedImage(800, 400, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 400.0) );

		String name = prefix + " intensity vs position.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Intensity of right and left traveling waves "
				+ "within stripe at threshold wavelength (no gain):</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");

		comp = new GraphAreaComponent(phase);
		comp.setDomain(dom1[0], dom1[dom1.length - 1]);
		comp.setMarkerSize(1);

		img = new BufferedImage(800, 400, BufferedImage.TYPE_INT_ARGB);
		comp.render((Graphics2D) img.getGraphics(), new Rectangle2D.Double(0.0, 0.0, 800.0, 400.0) );

		name = prefix + " phase vs position.png";
		ImageIO.write(img, "png", new File(outputDir, name));

		stream.println("<h3>Phase difference between right and left "
				+ "traveling waves within stripe at grating edges at threshold wavelength:</h3>");
		stream.print("<img src='");
		stream.print(name);
		stream.println("'>");

		stream.print("<p><a href='");
		stream.print(csvName);
		stream.println("'>Open intensity and phase vs. position data "
				+ "as CSV file (compatible with Excel)</a></p>");
	}

	/***************************************************************
	 * Analyzes the stripe at a given gain for the full range of wavelengths.
	 * 
	 * @param gain
	 *            the gain coefficient, g, such that the index has an imaginary
	 *            part of +gM/4pi, where M is the wavelength
	 ***************************************************************/

	private void analyzeAtGain(final double gain) {

		analysis.setWavelengths(wavelengths);

		// Do the threshold wavelength at no gain
		double[] list = new double[] { stripe.getThresholdWavelength() };
		analyzeSet(list, 0.0);

		// Do the bragg wavelength at gain
		final int mid = NUM_PTS / 2;
		list = new double[] { wavelengths[mid] };
		analyzeSet(list, gain);

		// Do the outer boundaries
		list = new double[] { wavelengths[0], wavelengths[NUM_PTS] };
		analyzeSet(list, gain);

		// Do other powers of two
		for (int num = 2; num <= mid; num *= 2) {
			list = new double[num];
			for (int i = 0; i < num / 2; i++) {
				list[2 * i] = wavelengths[mid - (mid / num) - ((NUM_PTS / num) * i)];
				list[(2 * i) + 1] = wavelengths[mid + (mid / num)
						+ ((NUM_PTS / num) * i)];
			}
			analyzeSet(list, gain);
		}
	}

	/***************************************************************
	 * Iterates to find the lowest gain at which the [11] transfer matrix element
	 * is zero.
	 * 
	 * @param wlens
	 *            the wavelengths to analyze
	 * @param smallestInitial
	 *            the smallest computed norm found initially
	 * @param thresholds
	 *            an array in which to fill in threshold values
	 * @return the smallest threshold gain found, or 0.0 if no wavelength reached threshold
	 ***************************************************************/

	private double analyzeGain(final double[] wlens, float smallestInitial,
			final float[] thresholds) {
		// Number of probe wavelengths: the centre plus four on each side.
		final int NUM_TO_USE = 9;

		int numUseless = 0;
		float curGain = INITIAL_GAIN;
		final double[] nHood = new double[NUM_TO_USE];
		final float[] norms = new float[NUM_TO_USE];
		// The first pass halves this to DOMAIN_SIZE / 1026, which is about half a grid step. The
		// spacing halves again on every pass, so the neighbourhood shrinks as the gain grows.
		double delta = DOMAIN_SIZE / (NUM_PTS + 1);
		double threshGain = 0.0;
		double threshWlen;
		final StringBuilder statusText = new StringBuilder(80);
		threshWlen = 0.0;
		final float[] bestNorms = new float[wlens.length];

		for (int i = 0; i < wlens.length; i++) {
			bestNorms[i] = 1.0f;
		}

		float smallestSoFar = smallestInitial;

		// Stops as soon as any wavelength reaches threshold
		search: while (numUseless < wlens.length) {
			// INITIAL_GAIN is negative, and a smallest norm below 1 makes the divisor lie between
			// 0 and 1, so each pass makes the gain more negative. A small norm gives a small
			// change: from -0.0002 with a norm of 0.5, the gain goes to -0.0004. A norm at or
			// above 1 would stall the step or flip its sign.
			curGain /= (1.0f - smallestSoFar);

			// Shows the text gathered on the previous pass, then clears the buffer. Nothing is
			// ever appended, so the label is set to empty.
			statusUpdater.setText(statusText.toString());
			SwingUtilities.invokeLater(statusUpdater);
			statusText.setLength(0);

			delta /= 2.0;

			for (int i = 0; i < wlens.length; i++) {
				// Skips wavelengths already given up on (NaN) or already at threshold.
				if (Double.isNaN(wlens[i]) || !Float.isNaN(thresholds[i])) {
					continue;
				}

				nHood[NUM_TO_USE / 2] = wlens[i];
				nHood[NUM_TO_USE / 2 - 1] = nHood[NUM_TO_USE / 2] - delta;
				nHood[NUM_TO_USE / 2 - 2] = nHood[NUM_TO_USE / 2 - 1] - delta;
				nHood[NUM_TO_USE / 2 - 3] = nHood[NUM_TO_USE / 2 - 2] - delta;
				nHood[NUM_TO_USE / 2 - 4] = nHood[NUM_TO_USE / 2 - 3] - delta;
				nHood[NUM_TO_USE / 2 + 1] = nHood[NUM_TO_USE / 2] + delta;
				nHood[NUM_TO_USE / 2 + 2] = nHood[NUM_TO_USE / 2 + 1] + delta;
				nHood[NUM_TO_USE / 2 + 3] = nHood[NUM_TO_USE / 2 + 2] + delta;
				nHood[NUM_TO_USE / 2 + 4] = nHood[NUM_TO_USE / 2 + 3] + delta;

				for (int j = 0; j < nHood.length; j++) {
					final StripeDerivedData derived = stripe.getDerived(
							nHood[j], false);

					if (!derived.isPathFound()) {
						derived.computeOpticalPath(true);
					}

					derived.computeMatrices(matrices, curGain);
					final OpticalPathGainBehavior gain = derived
							.getOpticalPath().getGain(curGain);
					norms[j] = gain.m11Norm;

					if (!derived.isStored()) {
						derived.path.die();
						derived.die();
					}
				}

				// Find lowest value of m11 norm

				int smallest = 0;
				for (int j = 1; j < nHood.length; j++) {
					if (norms[j] < norms[smallest]) {
						smallest = j;
					}
				}

				// Each centre moves to its best probe, so the next, finer neighbourhood is centred
				// on the best point found so far.
				wlens[i] = nHood[smallest];

				// If this is greater than the previous, then we must have
				// missed the threshold wavelength
				if (norms[smallest] > bestNorms[i]) {
					// But if this is close to zero...
					if (norms[smallest] < 0.01) {
						LOG.fine("*** Threshold reached for wavelength ",
								Double.toString(wlens[i]), " at gain ",
								Float.toString(curGain));
						threshGain = curGain;
						threshWlen = wlens[i];
						thresholds[i] = curGain;
						break search;
					}

					LOG.fine("Wavelength ", Double.toString(wlens[i]),
							" norm is increasing from ",
							Float.toString(bestNorms[i]),
							" -  missed the zero?");
					// The wavelength is retired as NaN; the loop ends once every wavelength is
					// retired or one reaches threshold.
					wlens[i] = Double.NaN;
					numUseless++;

				} else {
					if (norms[smallest] < smallestSoFar) {
						smallestSoFar = norms[smallest];
					}
					bestNorms[i] = norms[smallest];

					// Is it below threshold?
					if (norms[smallest] < 1e-3) {
						LOG.fine("*** Threshold reached for wavelength ",
								Double.toString(wlens[i]), " at gain ",
								Float.toString(curGain));
						threshGain = curGain;
						threshWlen = wlens[i];
						thresholds[i] = curGain;
						break search;
					}
				}
			}
		}

		if (threshWlen != 0.0) {
			stripe.setThreshold(threshGain, threshWlen);

			// The found wavelength replaces whichever neighbouring grid point is closer, so the
			// reports and the slider can land on it exactly. Ties go to the upper point. Values at
			// or below wavelengths[0] are never matched.
			for (int i = 1; i < wavelengths.length; i++) {

				if (threshWlen > wavelengths[i - 1]
						&& threshWlen <= wavelengths[i]) {
					if ((threshWlen - wavelengths[i - 1]) < (wavelengths[i] - threshWlen)) {
						wavelengths[i - 1] = threshWlen;
						wlenSlider.setValue(i - 1);
					} else {
						wavelengths[i] = threshWlen;
						wlenSlider.setValue(i);
					}
					break;
				}
			}
		}

		return threshGain;
	}

	/***************************************************************
	 * Handles a change in the position of the slider that selects the
	 * wavelength to display.
	 * 
	 * @param evt
	 *            the change event
	 ***************************************************************/

	public void stateChanged(final ChangeEvent evt) {
		// Depends on the slider range set in analyzeNoGain covering exactly the indexes of
		// wavelengths.
		final double wlen = wavelengths[wlenSlider.getValue()];
		wlenLabel.setText("Selected wavelength: " + wlen);
		analysis.setWavelength(wlen);
	}

	/***************************************************************
	 * Updates a JLabel. This is used so status updates can be done via a call to
	 * SwingUtilities.invokeLater.
	 ***************************************************************/

	private static class LabelUpdater implements Runnable {

		/** The label to update. */
		private final transient JLabel lbl;

		/** The text to put into the label. */
		private transient String text;

		/***************************************************************
		 * Creates a new LabelUpdater.
		 * 
		 * @param theLabel
		 *            the <code>JLabel</code> to update
		 ***************************************************************/

		protected LabelUpdater(final JLabel theLabel) {
			this.lbl = theLabel;
		}

		/***************************************************************
		 * Sets the text for the label.
		 * 
		 * @param theText
		 *            the text to put into the label
		 ***************************************************************/

		public void setText(final String theText) {
			// The text is not synchronized with run(); the label shows whatever was set last when
			// the EDT gets to it.
			this.text = theText;
		}

		/***************************************************************
		 * Updates the label.
		 ***************************************************************/

		public void run() {
			lbl.setText(text);
		}
	}
}
